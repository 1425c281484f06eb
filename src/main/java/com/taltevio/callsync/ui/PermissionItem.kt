/*
 * Holds the permission-request callback and, when invoked in a lazy list item, shows a
 * PermissionCard wired to it.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PermissionItem(
    private val onRequestPermission: () -> Unit,
) {
    @Composable operator fun invoke(scope: LazyItemScope) { PermissionCard(onRequest = onRequestPermission) }
}
