/*
 * Renders one navigation bar item per Tab entry in the caller's RowScope, highlighting the item
 * equal to the shared MutableState.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NavigationTabItems(private val tabState: MutableState<Tab>) {
    @Composable
    operator fun invoke(navigationBar: RowScope) {
        Tab.entries.forEach { tab ->
            val selected = tabState.value == tab

            navigationBar.NavigationBarItem(
                selected = selected,
                onClick = { tabState.value = tab },
                icon = { TabIcon(tab = tab) },
                label = { TabLabel(tab = tab) },
            )
        }
    }
}
