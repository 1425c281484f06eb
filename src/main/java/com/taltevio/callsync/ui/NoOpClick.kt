/*
 * Click handler that does nothing, for callers that need a non-null action.
 */
package com.taltevio.callsync.ui

private object NoOpClick : Function0<Unit> {
    override fun invoke() = Unit
}
