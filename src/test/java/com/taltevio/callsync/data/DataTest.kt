/*
 * Covers the data layer: Prefs storage of login, sync progress and toggles, CallReader's mapping
 * of call log rows, and Diagnostics' crash capture. Every test starts from TestEnv.reset. The call
 * log test installs the CallLogProvider stub and fills it before reading. The crash test swaps the
 * process-wide default uncaught-exception handler and restores it in finally so later tests keep
 * the original.
 */
package com.taltevio.callsync.data

import android.Manifest
import android.provider.CallLog
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taltevio.callsync.TestEnv
import com.taltevio.callsync.stubs.CallLogProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataTest {
    @Before fun setUp() = TestEnv.reset()

    @Test fun prefsKeepProgressForwardAndLogoutKeepsAddressAndToggles() = runBlocking {
        val prefs = Prefs(TestEnv.app)
        prefs.saveLogin("http://127.0.0.1:1", "tok", "Asha", "Org")
        // The later records with an older time (900) and a negative count (-3) must not move
        // progress back: after all three, lastCallAt stays 1000 and syncedTotal 2, while message
        // and ok follow the last record.
        prefs.recordSync(1000, 2, "Synced 2 new calls", true)
        prefs.recordSync(900, 0, "No new calls", true)
        prefs.recordSync(0, -3, "Offline", false)
        val status = prefs.status.first()
        assertEquals(listOf(1000L, 2L), listOf(status.lastCallAt, status.syncedTotal))
        assertEquals("Offline" to false, status.message to status.ok)

        prefs.setWebCalls(false)
        prefs.setCallerId(false)
        prefs.clearLogin()
        val session = prefs.currentSession()
        // Logout keeps the CRM address, leaves the token null and empties both names.
        assertEquals(Session("http://127.0.0.1:1", null, "", ""), session)
        // The toggles set before logout survive clearLogin.
        assertEquals(listOf(false, false), listOf(prefs.webCallsEnabled(), prefs.callerIdEnabled()))
        // clearLogin resets the progress counters to zero.
        assertEquals(listOf(0L, 0L), prefs.status.first().let { listOf(it.lastCallAt, it.syncedTotal) })
    }

    @Test fun callReaderMapsTypesAfterSinceWithLimit() {
        TestEnv.grant(Manifest.permission.READ_CALL_LOG)
        CallLogProvider.install()
        // Index i gives each call a distinct number suffix and a start of 1000 + i, so row 0
        // starts at 1000 and row 4 at 1004.
        listOf(
            CallLog.Calls.INCOMING_TYPE to 30, CallLog.Calls.OUTGOING_TYPE to 12, CallLog.Calls.OUTGOING_TYPE to 0,
            CallLog.Calls.MISSED_TYPE to 0, CallLog.Calls.REJECTED_TYPE to 0,
        ).forEachIndexed { i, (type, seconds) -> CallLogProvider.addCall("+91 90000 0000$i", type, 1000L + i, seconds) }

        // Since 0 excludes no row, and limit 10 exceeds the five rows, so all of them come back.
        val all = CallReader.read(TestEnv.app, 0, limit = 10)
        // An outgoing call of 0 s maps to NO_ANSWER and one of 12 s to ANSWERED; missed and
        // rejected rows are reported as INCOMING.
        assertEquals(
            listOf("INCOMING ANSWERED", "OUTGOING ANSWERED", "OUTGOING NO_ANSWER", "INCOMING MISSED", "INCOMING REJECTED"),
            all.map { "${it.direction} ${it.status}" },
        )
        assertEquals(1000L to 30, all.first().let { it.startedAt to it.durationSec })
        // A successful read with READ_CALL_LOG granted leaves lastError null. Reading after 1001
        // with limit 2 yields 1002 and 1003, and 1004 is cut.
        assertNull(CallReader.lastError)
        // Strictly after since, oldest first, cut at the limit.
        assertEquals(listOf(1002L, 1003L), CallReader.read(TestEnv.app, 1001, limit = 2).map { it.startedAt })
    }

    @Test fun crashIsKeptHandedOnAndCleared() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        // The test handler stands in for the platform's, so Diagnostics must pass the crash on to
        // whatever was the default when install ran.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            Diagnostics.install(TestEnv.app)
            val boom = IllegalStateException("boom")
            // An exception thrown on a fresh thread reaches the default handler; join waits until
            // that handler has run.
            Thread { throw boom }.apply { start(); join() }
            // assertSame checks that the very Throwable was handed on.
            assertSame(boom, handedOn)
            assertTrue(Diagnostics.lastCrash(TestEnv.app)!!.contains("IllegalStateException: boom"))
            // The report embeds the stored crash next to the given status text.
            assertTrue(Diagnostics.report(TestEnv.app, "No new calls").contains("IllegalStateException: boom"))
            Diagnostics.clearCrash(TestEnv.app)
            assertNull(Diagnostics.lastCrash(TestEnv.app))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
