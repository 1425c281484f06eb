/*
 * Draws a tonal filter icon button. Tapping it sets the shared filtering flag to true, and
 * whatever reads that state reacts to the change.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LeadsFilterButton(
    private val filtering: MutableState<Boolean>,
) {
    @Composable
    fun BoxScope.Content() {
        // The remember call has no keys, so this lambda is kept across recompositions and writes
        // to the state object captured on first composition.
        FilledTonalIconButton(onClick = remember { { filtering.value = true } }) {
            Icon(Icons.Default.Tune, contentDescription = "Filter leads")
        }
    }
}
