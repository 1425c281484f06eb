/*
 * Hosts the Compose UI and turns a non-blank lead id extra, from the launching or any later
 * intent, into a process-wide pending value in a companion state flow. The UI observes that flow
 * and clears it with leadOpened once the lead is handled.
 */
package com.taltevio.callsync.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeLead(intent)
        setContent { AppTheme { Root() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the first.
        setIntent(intent)
        takeLead(intent)
    }

    private fun takeLead(i: Intent?) {
        val id = i?.getStringExtra(EXTRA_LEAD_ID)?.takeIf(String::isNotBlank) ?: return
        _openLead.value = id
        // Dropping the extra stops a recreated activity, which reads the same intent object, from
        // posting the lead again.
        i.removeExtra(EXTRA_LEAD_ID)
    }

    companion object {
        const val EXTRA_LEAD_ID = "leadId"
        /**
         * Kept in the companion, so it outlives any one activity instance and is shared by all of
         * them.
         */
        private val _openLead = MutableStateFlow<String?>(null)
        val openLead: StateFlow<String?> = _openLead
        fun leadOpened() { _openLead.value = null }
    }
}
