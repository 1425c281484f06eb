/*
 * Immutable pair of a busy flag and optional error text.
 */
package com.taltevio.callsync.ui

data class LoginState(val busy: Boolean = false, val error: String? = null)
