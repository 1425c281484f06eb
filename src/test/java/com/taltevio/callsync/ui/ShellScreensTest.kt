/*
 * Drives the real MainActivity under Robolectric against a freshly started StubCrm, finding
 * Compose nodes through the semantics tree and checking both what the screen shows and what the
 * stub recorded. setUp resets the test environment and then starts the stub, and each test
 * prepares permissions, the call log or a signed-in session before launch(). The helpers poll with
 * waitUntil for up to 10 seconds before acting, because replies from the stub arrive while the UI
 * keeps running. Each test closes its ActivityScenario through use.
 */
package com.taltevio.callsync.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.provider.CallLog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taltevio.callsync.TestEnv
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.stubs.CallLogProvider
import com.taltevio.callsync.stubs.StubCrm
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sign in / out, the Calls tab, the Home dashboard and attendance through the real MainActivity. */
@RunWith(AndroidJUnit4::class)
class ShellScreensTest {
    /**
     * An empty rule hosts no content of its own, so each test can set up permissions, the call log
     * or a session before it launches MainActivity itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var stub: StubCrm

    /**
     * TestEnv.reset() runs before the stub starts, so every test gets a new stub with the seed
     * data and its own port.
     */
    @Before fun setUp() {
        TestEnv.reset()
        stub = TestEnv.startStub()
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /** Waits until the control is enabled (e.g. Check in once me has loaded), then taps it. */
    private fun tap(text: String) {
        // Dialog nodes are excluded here and are the only ones tapInDialog matches, so a dialog
        // button that shares its text with a screen control, such as "Sign out", never matches
        // both helpers.
        val node = hasText(text) and hasClickAction() and isEnabled() and !hasAnyAncestor(isDialog())
        rule.waitUntil(10_000) { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        // The small test screen can leave a control below the fold of its scrolling column.
        if (rule.onAllNodes(node and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            // performScrollTo needs a scrollable ancestor, which is why the node is checked for
            // one first.
            rule.onNode(node).performScrollTo()
        }
        // onNode expects exactly one match, so two enabled controls with this text outside dialogs
        // would fail the tap.
        rule.onNode(node).performClick()
    }

    private fun tapInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    private fun shows(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the list to the text, waiting until it has loaded. */
    private fun scrollTo(text: String) = rule.waitUntil(10_000) {
        // performScrollToNode throws while the item is not yet in the lazy list, and runCatching
        // turns each failure into another poll.
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    @Test fun signInMessagesShellAndSignOut() {
        launch().use {
            shows("Sign in")
            field("CRM address").performTextReplacement("")
            tap("Sign in")
            shows("Enter your CRM address.")
            // With an address but no credentials, the expected text differs from the stub's "Email
            // and password are required." reply.
            field("CRM address").performTextReplacement(stub.baseUrl)
            tap("Sign in")
            shows("Enter your email and password.")
            field("Email").performTextInput(StubCrm.SEED_EMAIL)
            field("Password").performTextInput("wrong")
            tap("Sign in")
            // This matches the text of the stub's 401 reply to register for a wrong password.
            shows("Wrong email or password.")
            field("Password").performTextReplacement(StubCrm.SEED_PASSWORD)
            tap("Sign in")
            shows("Profile")

            // Sign out only after the confirm dialog; the address stays for the next sign-in.
            rule.onNodeWithContentDescription("Sign out").performClick()
            tapInDialog("Sign out")
            shows("Sign in")
            // The base URL is still on the sign-in screen after signing out, while the assertion
            // below requires the saved token to be null.
            shows(stub.baseUrl)
            assertNull(runBlocking { Prefs(TestEnv.app).currentSession().token })
        }
    }

    @Test fun callsTabListsLeadCallAndSavesNoteWithFollowUp() {
        // Permissions are granted before launch so the Calls tab can read the call log.
        TestEnv.grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
        // The provider has to be installed before addCall, which inserts through the content
        // resolver.
        CallLogProvider.install()
        val now = System.currentTimeMillis()
        // The stub matches on the last 10 digits (9876543210 here). This call is one hour old and
        // lasted 125 s, while the second number is expected to match no lead.
        CallLogProvider.addCall("+91 98765 43210", CallLog.Calls.INCOMING_TYPE, now - 3_600_000, 125)
        CallLogProvider.addCall("+91 80000 12345", CallLog.Calls.OUTGOING_TYPE, now - 7_200_000, 30)
        TestEnv.signIn(stub)
        // This is taken before the UI runs, and the comparison below drops milliseconds.
        val expectedAt = FollowUp.TOMORROW.at()
        launch().use {
            tap("Calls")
            shows("Priya Sharma")
            // Only calls matched to a lead are listed.
            rule.onNodeWithText("+91 80000 12345").assertDoesNotExist()

            tap("Add note")
            tapInDialog("Save")
            shows("Write a note or set a follow-up.")
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Wants the fee sheet")
            tapInDialog(FollowUp.TOMORROW.label)
            tapInDialog("Save")
            // Waiting for the dialog to close ensures the save finished before use ends the
            // activity.
            rule.waitUntil(10_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        }
        // stub.lead returns the lead with its history newest first and its open tasks, as the lead
        // detail endpoint serves them.
        val lead = stub.lead("lead-1")
        val history = lead.getJSONArray("history")
        assertTrue((0 until history.length()).any { history.getJSONObject(it).optString("detail") == "Wants the fee sheet" })
        val tasks = lead.getJSONArray("tasks")
        // single also fails if the save created two follow-up tasks.
        val followUp = (0 until tasks.length()).map { tasks.getJSONObject(it) }.single { it.getString("title") == "Follow up with Priya Sharma" }
        // The stub keeps dueAt in milliseconds, so both sides are cut to whole seconds before
        // comparing.
        assertEquals(expectedAt / 1000, Instant.parse(followUp.getString("dueAt")).toEpochMilli() / 1000)
    }

    @Test fun dashboardShowsStubFiguresAndOpensRecentLead() {
        TestEnv.signIn(stub)
        launch().use {
            // Seed: 10 leads, 3 without history; 6 open tasks, 2 past due.
            scrollTo("3 not contacted yet")
            rule.onNodeWithText("10").assertExists()
            scrollTo("6 open · 2 overdue")
            scrollTo("Ananya Iyer")
            tap("Ananya Iyer")
            // LD-1007 appears only after the tap has opened that lead.
            shows("LD-1007")
        }
    }

    @Test fun checkInRefusedWithoutLocationThenSentWithFix() {
        // This is set before sign-in so that /me reports location as required for check-in.
        stub.attendanceLocationRequired = true
        TestEnv.signIn(stub)
        launch().use {
            tap("Check in")
            // The refusal surfaces as a toast, read from Robolectric's shadow rather than the
            // semantics tree.
            rule.waitUntil(10_000) {
                ShadowToast.getTextOfLatestToast()?.toString() == "Allow location access, then tap Check in again."
            }
            assertTrue(stub.attendanceRecords.isEmpty())

            TestEnv.grant(Manifest.permission.ACCESS_FINE_LOCATION)
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 18.52; longitude = 73.85; accuracy = 12f; time = System.currentTimeMillis()
            }
            // The shadow LocationManager hands this fix to the app as its next location.
            shadowOf(TestEnv.app.getSystemService(LocationManager::class.java))
                .simulateLocation(fix)
            tap("Check in")
            shows("Checked in")
            val record = stub.attendanceRecords.single()
            assertEquals("in", record.getString("action"))
            assertEquals(18.52, record.getDouble("lat"), 1e-6)
            assertEquals(73.85, record.getDouble("lng"), 1e-6)
        }
    }
}
