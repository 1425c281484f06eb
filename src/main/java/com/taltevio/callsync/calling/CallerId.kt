package com.taltevio.callsync.calling

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.taltevio.callsync.R
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.net.Api

/** Shows which lead is calling before the call is answered. */
object CallerId {
    private const val CHANNEL = "taltevio-caller"
    private const val CALLER_ID = 44

    fun canOverlay(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    fun requestOverlay(ctx: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    /** When signed in and caller ID is on, looks [number] up and shows the lead it belongs to. */
    suspend fun show(ctx: Context, number: String) {
        val prefs = Prefs(ctx)
        val session = prefs.currentSession()
        if (!session.isLoggedIn || !prefs.callerIdEnabled()) return
        val lead = Api(session.baseUrl, session.token).lookup(number) ?: return
        CallBridgeService.ensureChannels(ctx)
        val details = listOfNotNull(lead.code, lead.stage, lead.owner?.let { "Owner: $it" })
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(lead.name.ifBlank { number })
            .setContentText(details)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(Notices.openLead(ctx, lead.id, CALLER_ID))
            .build()
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(CALLER_ID, notification)
    }
}
