package com.taltevio.callsync.net

/** A GPS fix with its accuracy. */
data class GeoFix(val lat: Double, val lng: Double, val accuracy: Float)
