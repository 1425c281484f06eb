package com.taltevio.callsync.calling

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

/** Places calls straight from the app. */
object Dialer {
    fun hasCallPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    /** Dials [number]; null when the call was placed, otherwise the message to show. */
    fun call(ctx: Context, number: String): String? {
        val clean = clean(number)
        if (clean.isEmpty()) return "This lead has no phone number."
        if (!hasCallPermission(ctx)) return "Allow the Phone permission to place calls."
        val intent = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", clean, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            ctx.startActivity(intent)
            null
        } catch (_: ActivityNotFoundException) {
            "No app on this phone can place calls."
        }
    }

    /** Digits only, keeping a leading +: "+31 (6) 12-34" -> "+3161234". */
    fun clean(number: String): String {
        val digits = number.filter { it.isDigit() }
        return if (number.trim().startsWith("+")) "+$digits" else digits
    }
}
