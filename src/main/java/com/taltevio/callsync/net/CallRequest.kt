/*
 * Immutable value pairing a request id and phone number with a lead's id and name.
 */
package com.taltevio.callsync.net

data class CallRequest(val id: String, val phone: String, val leadId: String, val leadName: String)
