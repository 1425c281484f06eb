package com.taltevio.callsync.data

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.taltevio.callsync.BuildConfig
import java.util.Date

/** Crash capture and the phone checks behind the "Phone check" card. */
object Diagnostics {
    /** One check: what is needed, and whether this phone allows it. */
    data class Item(val label: String, val ok: Boolean)

    private const val FILE = "diagnostics"
    private const val KEY_CRASH = "last_crash"

    /**
     * Keeps the text of an uncaught exception, then hands it on to the previous handler. The
     * write is synchronous because the process dies right after.
     */
    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            app.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString(KEY_CRASH, "${Date()} [${thread.name}]\n${error.stackTraceToString()}")
                .commit()
            previous?.uncaughtException(thread, error)
        }
    }

    fun items(ctx: Context): List<Item> {
        fun granted(permission: String) =
            ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
        val power = ctx.getSystemService(PowerManager::class.java)
        return listOf(
            Item("Call log access", granted(Manifest.permission.READ_CALL_LOG)),
            Item("Phone state (caller ID)", granted(Manifest.permission.READ_PHONE_STATE)),
            Item("Place calls", granted(Manifest.permission.CALL_PHONE)),
            Item("Notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled()),
            Item("Location (attendance)", Locator.hasPermission(ctx)),
            Item("Battery optimisation off", power?.isIgnoringBatteryOptimizations(ctx.packageName) == true),
        )
    }

    fun lastCrash(ctx: Context): String? =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_CRASH, null)

    fun clearCrash(ctx: Context) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove(KEY_CRASH).apply()
    }

    /** Plain text for the user to paste to an admin. */
    fun report(ctx: Context, syncMessage: String): String = buildString {
        appendLine("Taltevio CallSync ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        items(ctx).forEach { appendLine("${if (it.ok) "[ok]" else "[missing]"} ${it.label}") }
        appendLine("Sync: $syncMessage")
        CallReader.lastError?.let { appendLine("Call log: $it") }
        appendLine("Last crash: ${lastCrash(ctx) ?: "none"}")
    }
}
