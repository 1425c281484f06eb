/*
 * Renders a form for entering a lead by hand, driven entirely by the quick-add state that the view
 * model exposes. Until a form config is present it shows a spinner or a message. Once the config
 * is present it lays out one input per configured field, then the source chips, any error, and the
 * submit button. Every edit goes back through setQuickField, setQuickSource or submitQuickAdd, and
 * every value is read back from state.values keyed by field key. The screen keeps no local state.
 * Values travel as strings: booleans as "true" or "false", and multi-selects as comma-joined
 * option ids.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.taltevio.callsync.net.Choice
import com.taltevio.callsync.net.QuickAddField

/**
 * The quick-add form for leads entered by hand.
 *
 * The fields it shows and the sources offered as chips come from the CRM's
 * quick-add form config.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun QuickAddScreen(crm: CrmViewModel, onBack: () -> Unit) {
    // Collecting the flow recomposes the screen on each new state, so the form always mirrors the
    // view model.
    val state by crm.quickAdd.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Quick add") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                        )
                    }
                },
            )
        },
    ) { padding ->
        val form = state.form

        // A null form covers both loading and failure; loading is checked first, so a stale error
        // stays hidden while a load is running.
        if (form == null) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                if (state.loading) {
                    CircularProgressIndicator()
                } else {
                    // With no error set, this fallback reads as an empty config rather than a
                    // failure.
                    Text(
                        state.error ?: "This CRM has no quick add form.",
                        modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // This returns only from the Scaffold content lambda, so the top bar still shows while
            // the form column is skipped.
            return@Scaffold
        }

        // The scroll, keyboard and navigation-bar modifiers come after the scaffold padding, so
        // the whole form scrolls inside the area below the top bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp),
        ) {
            form.fields.forEach { field ->
                Spacer(Modifier.height(12.dp))
                // A key missing from values becomes an empty string, which each widget shows as
                // unset: an unchecked switch, no chip picked, or a blank text field.
                Field(
                    field = field,
                    value = state.values[field.key].orEmpty(),
                    onChange = { crm.setQuickField(field.key, it) },
                )
            }

            // The source section appears only when the config lists sources, and sourceRequired
            // here adds only the asterisk.
            if (form.sources.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Label("Source", required = form.sourceRequired)
                Spacer(Modifier.height(6.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is selected when its id equals state.sourceId, so at most one source
                    // shows as picked.
                    form.sources.forEach { source ->
                        FilterChip(
                            selected = state.sourceId == source.id,
                            onClick = { crm.setQuickSource(source.id) },
                            label = { ChipLabel(source) },
                        )
                    }
                }
            }

            // The error is shown here as well as on the empty-form screen, so errors raised after
            // the form loads, such as on submit, stay visible.
            state.error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(20.dp))
            // Disabling the button while saving stops a second tap from calling submitQuickAdd
            // again before the first save ends.
            Button(
                onClick = { crm.submitQuickAdd() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.saving,
            ) {
                QuickAddSubmitLabel(state)
            }

            Spacer(Modifier.height(4.dp))
            Text(
                "The lead is yours, and is not sent through the distribution rules.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )

            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun Field(field: QuickAddField, value: String, onChange: (String) -> Unit) {
    // A boolean is a switch.
    if (field.type == "BOOLEAN") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the exact string "true" counts as checked, so an empty or any other value shows
            // unchecked; a toggle writes the literal "true" or "false".
            Switch(checked = value == "true", onCheckedChange = { onChange(if (it) "true" else "false") })
            Spacer(Modifier.size(12.dp))
            Text(field.label, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }

    // A non-empty option list turns any non-boolean field into chips, whatever its declared type.
    if (field.options.isNotEmpty()) {
        val multi = field.type == "MULTISELECT"
        Column {
            Label(field.label, required = field.required)
            Spacer(Modifier.height(6.dp))
            // For multi-select, a value of "a, b,,c" parses to [a, b, c]; tapping b writes "a,c"
            // and tapping d writes "a,b,c,d". For single select, a value of "x" marks x; tapping x
            // again writes "" and tapping y writes "y".
            if (multi) {
                // Multi-select values are stored comma-separated.
                val picked = value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                Chips(
                    options = field.options,
                    picked = picked,
                    onToggle = { option ->
                        onChange(
                            (if (option.id in picked) (picked - option.id) else (picked + option.id))
                                .joinToString(","),
                        )
                    },
                )
            } else {
                // Single select: tapping the picked option clears it.
                Chips(
                    options = field.options,
                    picked = listOfNotNull(value.takeIf { it.isNotBlank() }),
                    onToggle = { option -> onChange(if (value == option.id) "" else option.id) },
                )
            }
        }
        return
    }

    // TEXTAREA is the only multi-line type, opening at three lines; every other type is a
    // single-line field.
    val isMultiLine = field.type == "TEXTAREA"
    // The placeholder shows only for DATE and DATETIME, since hintFor returns null for every other
    // type. Each keystroke is passed straight to onChange, so the view model holds the text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (field.required) "${field.label} *" else field.label) },
        placeholder = hintFor(field.type)?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardFor(field.type),
            imeAction = ImeAction.Next,
        ),
        singleLine = !isMultiLine,
        minLines = if (isMultiLine) 3 else 1,
    )
}

/**
 * The chip row does not track a selection itself: a chip is shown as selected when its id is in
 * picked, and a tap passes the whole Choice to onToggle.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Chips(options: List<Choice>, picked: List<String>, onToggle: (Choice) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { choice ->
            FilterChip(
                selected = choice.id in picked,
                onClick = { onToggle(choice) },
                label = { ChipLabel(choice) },
            )
        }
    }
}

/**
 * The trailing asterisk follows the same required-field convention as the text field label.
 */
@Composable
private fun Label(text: String, required: Boolean) {
    Text(
        if (required) "$text *" else text,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Placeholder showing the expected format for date and date-time fields. */
private fun hintFor(type: String): String? = when (type) {
    "DATE" -> "YYYY-MM-DD"
    "DATETIME" -> "YYYY-MM-DD HH:MM"
    else -> null
}

/**
 * Type names must match exactly, so an unknown or lower-case type falls back to the plain text
 * keyboard; DECIMAL and CURRENCY share the decimal keyboard.
 */
private fun keyboardFor(type: String): KeyboardType = when (type) {
    "EMAIL" -> KeyboardType.Email
    "PHONE" -> KeyboardType.Phone
    "NUMBER" -> KeyboardType.Number
    "DECIMAL", "CURRENCY" -> KeyboardType.Decimal
    "URL" -> KeyboardType.Uri
    else -> KeyboardType.Text
}

/** Chip text for one choice: its name. */
@Composable
private fun ChipLabel(choice: Choice) {
    Text(choice.name)
}

/** Submit button content: a spinner while saving, otherwise "Add lead". */
@Composable
private fun QuickAddSubmitLabel(state: CrmViewModel.QuickAddState) {
    // The small spinner with a thin stroke sits inside the button in place of the label text.
    if (state.saving) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text("Add lead")
    }
}
