/*
 * Defines five tabs, each pairing a display label with an icon from the Material filled icon set.
 */
package com.taltevio.callsync.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each tab's ordinal and its position in entries and values().
 */
internal enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * HOME is declared first, so its ordinal is 0 and it heads entries.
     */
    HOME("Home", Icons.Default.Home),
    LEADS("Leads", Icons.Default.People),
    TASKS("Tasks", Icons.Default.TaskAlt),
    CALLS("Calls", Icons.Default.History),
    /**
     * PROFILE is declared last, with ordinal 4 of five.
     */
    PROFILE("Profile", Icons.Default.Person),
}
