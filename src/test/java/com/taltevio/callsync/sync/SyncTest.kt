/*
 * Drives a call-log sync end to end: SyncScheduler enqueues unique one-time work, the test waits
 * for WorkManager to finish it, then checks what the stub received and the status stored in Prefs.
 * The first test also launches MainActivity to check that the Calls tab renders that status. The
 * empty compose rule attaches to whichever activity ActivityScenario starts.
 */
package com.taltevio.callsync.sync

import android.Manifest
import android.provider.CallLog
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.taltevio.callsync.TestEnv
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.stubs.CallLogProvider
import com.taltevio.callsync.ui.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 4: the call log reaches the CRM through SyncScheduler's worker. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    /**
     * The empty rule launches nothing itself; it finds the activity launched later in the test.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.reset()

    @Test fun callLogSyncSendsOnlyNewerCallsAndShowsStatus() {
        val stub = TestEnv.startStub()
        TestEnv.signIn(stub)
        TestEnv.grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
        CallLogProvider.install()
        // Calls placed 60 s and 30 s before now keep a known order and let the stored status be
        // compared exactly.
        val now = System.currentTimeMillis()
        CallLogProvider.addCall("+91 98765 43210", CallLog.Calls.INCOMING_TYPE, now - 60_000, 42)
        CallLogProvider.addCall("+91 90000 00001", CallLog.Calls.MISSED_TYPE, now - 30_000, 0)
        val prefs = Prefs(TestEnv.app)

        syncNow()
        // Both calls are sent, oldest first.
        assertEquals(listOf("+91 98765 43210", "+91 90000 00001"), stub.callsReceived.map { it.getString("phone") })
        var status = runBlocking { prefs.status.first() }
        // lastCallAt is the start of the newest synced call, now - 30000, and the total counts
        // two.
        assertEquals(listOf(now - 30_000, 2L), listOf(status.lastCallAt, status.syncedTotal))
        assertEquals("Synced 2 new calls", status.message)

        // Only the call after the last synced one goes out; with none left nothing is posted.
        CallLogProvider.addCall("+91 97000 33445", CallLog.Calls.OUTGOING_TYPE, now - 10_000, 5)
        // The third call at now - 10000 is newer than the stored mark, so it alone is sent.
        syncNow()
        assertEquals("+91 97000 33445", stub.callsReceived.drop(2).single().getString("phone"))
        // This third sync has nothing new: the total stays 3 and only two sync POSTs appear, so an
        // empty sync posts nothing.
        syncNow()
        status = runBlocking { prefs.status.first() }
        assertEquals(listOf(now - 10_000, 3L), listOf(status.lastCallAt, status.syncedTotal))
        assertEquals(2, stub.requests.count { it.startsWith("POST /api/mobile/sync") })

        // The Calls tab shows the recorded status.
        ActivityScenario.launch(MainActivity::class.java)
        // Waits for the bottom navigation to render before tapping.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Calls").fetchSemanticsNodes().isNotEmpty() }
        // hasClickAction picks the tab itself rather than other "Calls" text.
        rule.onNode(hasText("Calls") and hasClickAction()).performClick()
        // "No new calls" is the message the last, empty sync recorded.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("No new calls").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("3 calls synced from this phone", substring = true).assertExists()
    }

    /**
     * No signIn here: a login with a token the stub never issued is saved directly, so the sync is
     * refused.
     */
    @Test fun unauthorisedSyncClearsLogin() {
        val stub = TestEnv.startStub()
        TestEnv.grant(Manifest.permission.READ_CALL_LOG)
        CallLogProvider.install()
        CallLogProvider.addCall("+91 98765 43210", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 42)
        runBlocking { Prefs(TestEnv.app).saveLogin(stub.baseUrl, "revoked", "Asha", "Org") }
        syncNow()
        assertFalse(runBlocking { Prefs(TestEnv.app).currentSession().isLoggedIn })
        // The refused sync left nothing recorded as received.
        assertEquals(emptyList<Any>(), stub.callsReceived)
    }

    /** "Sync now", then waits (at most 10 s) until the one-time work has finished. */
    private fun syncNow() {
        SyncScheduler.syncNow(TestEnv.app)
        val work = WorkManager.getInstance(TestEnv.app)
        val deadline = System.currentTimeMillis() + 10_000
        // The loop also ends at the deadline without failing, leaving the assertions that follow
        // to report a stalled sync.
        while (work.getWorkInfosForUniqueWork("call-sync-now").get().any { !it.state.isFinished } &&
            System.currentTimeMillis() < deadline) Thread.sleep(20)
    }
}
