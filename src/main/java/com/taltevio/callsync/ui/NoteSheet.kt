package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Note and follow-up for a recent call's lead. [onSave] gets the text and the chosen follow-up
 * time (null for none); the sheet closes once the state says saved.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NoteSheet(
    state: NoteState,
    onDismiss: () -> Unit,
    onSave: (String, Long?) -> Unit,
) {
    LaunchedEffect(state.saved) {
        if (state.saved) onDismiss()
    }
    var text by rememberSaveable { mutableStateOf("") }
    var followUp by rememberSaveable { mutableStateOf<FollowUp?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(state.call?.lead?.name ?: "Note") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text("Note") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("Follow up", style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping the chosen one again clears the follow-up.
                    FollowUp.entries.forEach { f ->
                        FilterChip(
                            selected = followUp == f,
                            onClick = { followUp = if (followUp == f) null else f },
                            label = { Text(f.label) },
                        )
                    }
                }
                state.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            // The follow-up time is counted from the moment of saving.
            TextButton(onClick = { onSave(text, followUp?.at()) }, enabled = !state.busy) {
                if (state.busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { cancelLabel() }
        },
    )
}
