/*
 * Installs diagnostics when the process starts, then reads the stored session off the main thread
 * and schedules sync only if the user is logged in.
 */
package com.taltevio.callsync

import android.app.Application
import androidx.work.Configuration
import com.taltevio.callsync.data.Diagnostics
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.sync.SyncScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TaltevioApp : Application(), Configuration.Provider {
    // WorkManager starts on first use with this configuration (no androidx.startup provider).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Diagnostics.install(this)

        // The session is read on the IO dispatcher so preference reads stay off the main thread;
        // the scope is never stored, so nothing cancels this job.
        CoroutineScope(Dispatchers.IO).launch {
            val session = Prefs(this@TaltevioApp).currentSession()
            if (session.isLoggedIn) SyncScheduler.schedule(this@TaltevioApp)
        }
    }
}
