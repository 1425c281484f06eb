/*
 * Lays out four equal-width action tiles for a lead detail screen. Call and WhatsApp go straight
 * to the CrmViewModel with the lead id. Stage and Note only set the shared MutableState flags
 * changingStage and writingNote, so whoever owns those flags opens the matching editor. Enablement
 * is read from the home and detail State values during composition, so a change in busy or in the
 * current user recomposes the tiles.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.taltevio.callsync.net.LeadDetail

/** Quick-action row: Call, WhatsApp, Stage, Note.
    Stage-change is gated on me.canChangeStage. */
internal class LeadActionsItem(
    val lead: LeadDetail,
    val crm: CrmViewModel,
    val home: State<CrmViewModel.HomeState>,
    val detailState: State<CrmViewModel.DetailState>,
    val changingStage: MutableState<Boolean>,
    val writingNote: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = scope.run {
        // With four weight(1f) tiles and 8dp spacing, each tile gets a quarter of the width left
        // after the 32dp of padding and three 8dp gaps.
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Call and WhatsApp both depend on lead.phone, so a null phone disables both tiles.
            ActionTile(
                modifier = Modifier.weight(1f),
                icon = Icons.Filled.Call, label = "Call",
                enabled = lead.phone != null,
                onClick = { crm.callLead(lead.id, "phone") },
            )
            ActionTile(
                modifier = Modifier.weight(1f),
                icon = Icons.AutoMirrored.Filled.Chat, label = "WhatsApp",
                enabled = lead.phone != null,
                color = Color(0xFF16A34A),
                onClick = { crm.whatsappLead(lead.id) },
            )
            // Stage-change gate; me == null → enabled.
            val me = home.value.me
            // Busy overrides permission: canChangeStage true with busy true still gives false.
            val stageEnabled = (me == null || me.canChangeStage) && !detailState.value.busy
            ActionTile(
                modifier = Modifier.weight(1f),
                icon = Icons.Filled.SwapHoriz, label = "Stage",
                enabled = stageEnabled,
                color = Color(0xFF7C3AED),
                onClick = { changingStage.value = true },
            )
            // Note is gated only on busy and not on any user permission, so it stays enabled when
            // the user cannot change stage.
            ActionTile(
                modifier = Modifier.weight(1f),
                icon = Icons.Filled.EditNote, label = "Note",
                enabled = !detailState.value.busy,
                color = Color(0xFFF59E0B),
                onClick = { writingNote.value = true },
            )
        }
    }
}
