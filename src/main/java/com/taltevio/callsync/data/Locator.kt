package com.taltevio.callsync.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.taltevio.callsync.net.GeoFix

/** Location for attendance, from the phone's own providers (no Play services). */
object Locator {
    fun hasPermission(ctx: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }

    /** The newest last-known location of the GPS, network and fused providers, or null. */
    @SuppressLint("MissingPermission")
    suspend fun currentFix(ctx: Context): GeoFix? {
        if (!hasPermission(ctx)) return null
        val manager = ctx.getSystemService(LocationManager::class.java) ?: return null
        val best = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return null
        return GeoFix(best.latitude, best.longitude, best.accuracy)
    }
}
