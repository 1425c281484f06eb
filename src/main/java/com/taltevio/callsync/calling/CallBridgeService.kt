/*
 * Runs a foreground service that repeatedly polls the CRM through Api for call requests while a
 * signed-in session exists and web calls are enabled. onStartCommand promotes the service to the
 * foreground and launches a single pollLoop coroutine, which dials each request through Dialer,
 * reports the outcome and triggers a sync. The loop also pulls notices at most every thirty
 * seconds and backs off after failures. The companion's running flow lets other code observe
 * whether the loop is active, and ensureChannels creates all four notification channels the app
 * posts to.
 */
package com.taltevio.callsync.calling

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.taltevio.callsync.R
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.net.Api
import com.taltevio.callsync.sync.SyncScheduler
import com.taltevio.callsync.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that polls the CRM for call requests and dials them, while the user is
 * signed in and web calls are enabled.
 */
class CallBridgeService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels the whole
     * scope, which ends pollLoop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannels(this)
        val notification = statusNotification("Ready for calls from the CRM")

        // startForeground must succeed for a service started with startForegroundService; if it
        // throws, the service stops and asks not to be restarted.
        try {
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, notification,
                if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
            )
        } catch (_: Exception) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Repeated start commands reuse a live loop, so only one pollLoop ever runs per service
        // instance.
        if (loop?.isActive != true) loop = scope.launch { pollLoop() }
        return START_STICKY
    }

    override fun onDestroy() {
        _running.value = false
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Re-reads the session and settings on every pass, so signing out or disabling web calls stops
     * the service within one wait interval.
     */
    private suspend fun pollLoop() {
        val prefs = Prefs(applicationContext)
        _running.value = true
        var failures = 0
        var lastNotice = 0L

        while (scope.isActive) {
            val session = prefs.currentSession()
            val token = session.token
            if (token == null) { stopSelf(); break }
            if (!prefs.webCallsEnabled()) { stopSelf(); break }

            try {
                val api = Api(session.baseUrl, token)
                val request = api.pollCallRequest()
                // Any successful poll, even one that returns no request, resets the backoff.
                failures = 0

                val now = System.currentTimeMillis()
                // lastNotice starts at 0, so notices are pulled on the first successful poll and
                // then at most once every NOTICE_MS; a failure in Notices.pull is swallowed and
                // still updates the timestamp.
                if (now - lastNotice >= NOTICE_MS) {
                    runCatching { Notices.pull(applicationContext, api) }
                    lastNotice = now
                }

                if (request != null) {
                    // A non-null result from Dialer.call triggers a tap-to-call notification and
                    // is sent back as the third argument, with opened == null as the second; a
                    // failed report is ignored, and a sync is requested in every case.
                    val opened = Dialer.call(applicationContext, request.phone)
                    if (opened != null) showTapToCall(request.leadName, request.phone)
                    runCatching { api.finishCallRequest(request.id, opened == null, opened) }
                    SyncScheduler.syncNow(applicationContext)
                }
            } catch (error: Api.ApiException) {
                // HTTP 401 clears the stored login and ends the service, while any other API or
                // general error only increases the failure count.
                if (error.status == 401) { prefs.clearLogin(); stopSelf(); break }
                failures++
            } catch (_: Exception) {
                failures++
            }

            // Failures extend the wait linearly and cap it at one minute: 0 failures wait 4000 ms,
            // 1 waits 8000 ms, 2 wait 12000 ms, and 14 or more wait 60000 ms.
            val wait = if (failures == 0) POLL_MS else minOf(60_000L, POLL_MS * (failures + 1))
            delay(wait)
        }
    }

    /**
     * Builds the silent, ongoing, minimum-priority status notification, which opens MainActivity
     * when tapped.
     */
    private fun statusNotification(text: String): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Taltevio")
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    /**
     * Using number.hashCode() as the request code gives different numbers separate PendingIntents,
     * but every notification shares TAP_TO_CALL_ID, so a newer request replaces the one still
     * shown. A blank name shows as "lead".
     */
    private fun showTapToCall(name: String, number: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", Dialer.clean(number), null))
        val pending = PendingIntent.getActivity(
            this, number.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Call ${name.ifBlank { "lead" }}")
            .setContentText("Tap to call from your phone")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(TAP_TO_CALL_ID, notification)
    }

    companion object {
        private const val NOTIFICATION_ID = 41
        private const val TAP_TO_CALL_ID = 42
        private const val POLL_MS = 4000L
        private const val NOTICE_MS = 30_000L
        private const val CHANNEL_STATUS = "taltevio-status"
        private const val CHANNEL_CALLS = "taltevio-calls"
        /**
         * Process-wide flag set when pollLoop begins and cleared only in onDestroy, so it can stay
         * true after the loop exits until the service is destroyed.
         */
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running

        /**
         * Exceptions from starting the service are swallowed, so the caller gets no signal if the
         * start is refused.
         */
        fun start(context: Context) {
            try { ContextCompat.startForegroundService(context, Intent(context, CallBridgeService::class.java)) }
            catch (_: Exception) {}
        }
        fun stop(context: Context) {
            context.stopService(Intent(context, CallBridgeService::class.java))
        }
        /**
         * Called on every start command; creating a channel that already exists does not duplicate
         * it, so repeated calls are harmless.
         */
        fun ensureChannels(context: Context) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val status = NotificationChannel(CHANNEL_STATUS, "Ready for CRM calls", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Shown while the app can receive calls clicked in the CRM."
            }
            val calls = NotificationChannel(CHANNEL_CALLS, "Calls from the CRM", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Asks you to tap when the phone could not dial on its own."
            }
            val crm = NotificationChannel("taltevio-alerts", "CRM updates", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Leads assigned to you, and leads moved away from you."
            }
            val caller = NotificationChannel("taltevio-caller", "Who is calling", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Shows the lead behind an incoming call before you pick up."
            }
            manager.createNotificationChannel(status)
            manager.createNotificationChannel(calls)
            manager.createNotificationChannel(crm)
            manager.createNotificationChannel(caller)
        }
    }
}
