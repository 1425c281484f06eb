/*
 * Exercises the call bridge service and caller ID under Robolectric against a signed-in stub CRM.
 * Each test starts from TestEnv.reset, starts and signs in to a stub, then queues work on the stub
 * before starting the service or sending a phone-state broadcast. It then polls in real time until
 * the stub or the shadow notification manager records the outcome. Posted notifications are told
 * apart by channel id through posted. Dialled numbers and tap targets are read back from
 * Robolectric shadows of the app and of pending intents.
 */
package com.taltevio.callsync.calling

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taltevio.callsync.TestEnv
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 13-15: call requests from the CRM, CRM notices and caller ID. */
@RunWith(AndroidJUnit4::class)
class CallingTest {
    private val app get() = TestEnv.app

    /**
     * Runs before every test, so WorkManager, the saved login, the toggles and stubs from an
     * earlier test do not carry over.
     */
    @Before fun setUp() = TestEnv.reset()

    @Test fun bridgeDialsRequestAndPostsNotices() {
        val stub = TestEnv.startStub()
        TestEnv.signIn(stub)
        // With CALL_PHONE granted the request is dialled straight away; the next test leaves it
        // out to reach the tap-to-call path.
        TestEnv.grant(Manifest.permission.CALL_PHONE)
        val request = stub.queueCallRequest("lead-1")
        val notice = stub.assignLead("lead-3")
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1; the service's work
        // then runs off the main thread, hence the polling wait below.
        val service = Robolectric.buildService(CallBridgeService::class.java).create().startCommand(0, 1)
        // Both lists are awaited because the finished call request and the delivered notice reach
        // the stub as separate reports.
        waitFor { stub.finishedCallRequests.isNotEmpty() && stub.deliveredNoticeIds.isNotEmpty() }
        service.destroy()

        val done = stub.finishedCallRequests.single()
        // Comparing both fields as one list shows the id and the ok flag together in a single
        // failure message.
        assertEquals(listOf(request, true), listOf(done.getString("id"), done.getBoolean("ok")))
        // nextStartedActivity takes the earliest recorded activity start, here the ACTION_CALL
        // intent.
        val dialled = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dialled.action)
        assertEquals("+919876543210", dialled.data!!.schemeSpecificPart)

        assertEquals(listOf(notice), stub.deliveredNoticeIds)
        // single() also asserts that exactly one notification was posted on the alerts channel.
        val posted = posted("taltevio-alerts").single()
        assertEquals("New lead assigned", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("lead-3", shadowOf(posted.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_LEAD_ID))
    }

    /**
     * Without CALL_PHONE the request is finished with ok false and the permission text, and a
     * notification on the calls channel offers dialling instead.
     */
    @Test fun withoutCallPermissionOffersTapToCallAndStopsOn401() {
        val stub = TestEnv.startStub()
        TestEnv.signIn(stub)
        stub.queueCallRequest("lead-1")
        val service = Robolectric.buildService(CallBridgeService::class.java).create().startCommand(0, 1)
        waitFor { stub.finishedCallRequests.isNotEmpty() }

        val done = stub.finishedCallRequests.single()
        assertFalse(done.getBoolean("ok"))
        assertEquals("Allow the Phone permission to place calls.", done.getString("error"))
        val tap = shadowOf(posted("taltevio-calls").single().contentIntent).savedIntent
        // ACTION_DIAL only opens the dialler with the number filled in, which needs no permission.
        assertEquals(Intent.ACTION_DIAL to "+919876543210", tap.action to tap.data!!.schemeSpecificPart)

        // The next poll is refused: the login is dropped and the service stops itself.
        stub.failNext(401)
        // isStoppedBySelf becomes true once the service calls stopSelf.
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        // After the refused poll the saved session no longer reports a login.
        assertFalse(runBlocking { Prefs(app).currentSession().isLoggedIn })
    }

    @Test fun callerIdShowsLeadOnlyWhenOn() {
        val stub = TestEnv.startStub()
        TestEnv.signIn(stub)
        // The broadcast mimics the system's ringing notice with a spaced number, which the stub
        // matches to lead-1.
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+91 98765 43210"),
        )
        // Idling the main looper lets the receiver for the sticky broadcast run before the wait
        // starts.
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { posted("taltevio-caller").isNotEmpty() }
        val shown = posted("taltevio-caller").single()
        assertEquals("Priya Sharma", shown.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith("LD-1001 · Interested"))
        assertEquals("lead-1", shadowOf(shown.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_LEAD_ID))

        // Clearing the first popup lets the empty-list check below see only what is posted after
        // caller ID is turned off.
        manager().cancelAll()
        runBlocking {
            Prefs(app).setCallerId(false)
            CallerId.show(app, "+91 98765 43210")
        }
        assertEquals(emptyList<Notification>(), posted("taltevio-caller"))
        // A single lookup request in total: the second show, with caller ID off, never queried the
        // stub.
        assertEquals(1, stub.requests.count { it.contains("/lookup") })
    }

    private fun manager() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun posted(channel: String) = shadowOf(manager()).allNotifications.filter { it.channelId == channel }

    /** Polls in real time (the service loop runs on Dispatchers.IO), at most 10 s. */
    private fun waitFor(condition: () -> Boolean) {
        // Ten seconds of wall-clock time from now.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // check throws IllegalStateException with "timed out" once the deadline has passed.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }
}
