/*
 * Runs the real MainActivity's Compose screens against a signed-in stub CRM and checks leads, lead
 * detail, tasks, quick add and the profile. The helpers wrap rule.waitUntil with a 10 s limit:
 * shows and gone wait on text, until also runs the main looper for toasts, started intents and
 * model state, and scrollTo retries scrolling the lazy list until an item exists. Race tests park
 * one reply with stub.holdNext and issue a newer request through the activity's CrmViewModel. They
 * let that request settle, then release the parked reply and assert that the newer state still
 * stands.
 */
package com.taltevio.callsync.ui

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taltevio.callsync.TestEnv
import com.taltevio.callsync.calling.CallBridgeService
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.stubs.StubCrm
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** Leads, lead detail, tasks, quick add and profile through the real MainActivity against the stub CRM. */
@RunWith(AndroidJUnit4::class)
class CrmScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var stub: StubCrm

    /**
     * Each test gets a clean state and its own signed-in stub before the activity launches.
     */
    @Before fun setUp() {
        TestEnv.reset()
        stub = TestEnv.startStub()
        TestEnv.signIn(stub)
    }

    /**
     * Launches the activity, then waits for the tab label and taps it.
     */
    private fun launch(tab: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { tap(tab) }

    private fun tap(text: String) {
        shows(text)
        // Nodes inside a dialog are excluded, so an option with the same label in an open dialog
        // is not tapped.
        rule.onNode(hasText(text) and hasClickAction() and !hasAnyAncestor(isDialog())).performClick()
    }

    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** Scrolls the screen's lazy list until [text] shows (waiting for it to load). */
    private fun scrollTo(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        // runCatching swallows the failure while the item has not loaded yet, so waitUntil tries
        // again.
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    /** The extended "+ Lead" button: its label's semantics are cleared, so it is the button without text. */
    private val fab = SemanticsMatcher("FAB") {
        // A button node with neither text nor content description, which on these screens is the
        // extended FAB.
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }

    private fun shows(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /** Waits for a condition outside Compose, letting the main looper run in between. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Running queued main-looper tasks first lets toasts and posted state changes land before
        // the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * getTextOfLatestToast is null while no toast has been shown, which simply keeps waiting.
     */
    private fun toast(text: String) = until { ShadowToast.getTextOfLatestToast()?.toString() == text }

    /** The next activity the app started with [action], skipping others (e.g. permission requests). */
    private fun started(action: String): Intent {
        var found: Intent? = null
        until {
            // generateSequence drains recorded starts until null; intents with other actions are
            // consumed and dropped.
            found = generateSequence { shadowOf(TestEnv.app).nextStartedActivity }.firstOrNull { it.action == action }
            found != null
        }
        return found!!
    }

    /** Lets the search debounce (a delayed main-looper task) run. */
    private fun debounce() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun model(sc: ActivityScenario<MainActivity>): CrmViewModel {
        var crm: CrmViewModel? = null
        // The same activity as owner gives back the CrmViewModel instance the screens are using.
        sc.onActivity { crm = ViewModelProvider(it)[CrmViewModel::class.java] }
        return crm!!
    }

    /** Lets a reply held by the stub through, then gives the app a second to take it in. */
    private fun release(held: CountDownLatch) {
        held.countDown()
        // Twenty 50 ms pauses, each followed by idling the main looper, give about a second for
        // the late reply to be handled.
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test fun searchFilterChipsAndNextPage() {
        // use closes the scenario when the block ends, even on failure.
        launch("Leads").use {
            shows("10 leads")
            rule.onNode(hasSetTextAction()).performTextInput("Priya")
            debounce()
            // The count text switches to the singular for one result.
            shows("1 lead")
            rule.onNodeWithContentDescription("Clear").performClick()
            debounce()
            shows("10 leads")

            rule.onNodeWithContentDescription("Filters").performClick()
            // The option may sit below the dialog's visible area, so it is scrolled to first.
            inDialog("Physiotherapy").performScrollTo().performClick()
            inDialog("Apply").performClick()
            // Three leads match Physiotherapy.
            shows("3 leads")
            // The chip names the field and its value; tapping it removes the filter.
            rule.onNodeWithText("Course: Physiotherapy").performClick()
            // Removing the chip restores all ten leads. The last name scrolled to below is only on
            // the second page, so reaching it proves the next page loaded.
            shows("10 leads")

            // The first page holds fewer rows than the total; reaching the end loads the next.
            scrollTo("Imran Khan")
        }
    }

    @Test fun repliesThatComeBackLateAreDropped() {
        launch("Leads").use { sc ->
            shows("10 leads")
            val crm = model(sc)
            // A search sent before the query was cleared again answers last.
            var held = stub.holdNext("GET /api/mobile/leads?page=1&filter=all&q=Priya")
            crm.setQuery("Priya")
            debounce()
            // Clearing the query sends a new request, which answers first.
            crm.setQuery("")
            debounce()
            until { !crm.leads.value.loading }
            release(held)
            // The total stays at 10; the stale Priya reply, with a single lead, did not replace
            // it.
            assertEquals(10, crm.leads.value.total)

            // A next page asked for before a stage was chosen answers last.
            held = stub.holdNext("GET /api/mobile/leads?page=2")
            // The page 2 request is parked, then choosing a stage starts again from page 1.
            crm.loadLeads(reset = false)
            crm.setStage("new")
            until { !crm.leads.value.loading }
            release(held)
            // Only the three "new" leads on page 1: the stale page 2 rows were not appended.
            assertEquals(listOf("lead-7", "lead-9", "lead-6"), crm.leads.value.rows.map { it.id })
            assertEquals(1, crm.leads.value.page)

            // The lead opened first answers after the second one.
            held = stub.holdNext("GET /api/mobile/leads/lead-3")
            // lead-3's reply is parked, so lead-5's arrives first.
            crm.openLead("lead-3")
            crm.openLead("lead-5")
            until { crm.detail.value.lead != null }
            release(held)
            // The detail still shows lead-5 after lead-3's late reply.
            assertEquals("lead-5", crm.detail.value.lead?.id)
        }
    }

    @Test fun leadDetailStageChangeCallAndWhatsApp() {
        launch("Leads").use {
            scrollTo("Rahul Nair")
            tap("Rahul Nair")
            scrollTo("Call")
            // Without CALL_PHONE the Call button only shows the permission toast.
            tap("Call")
            toast("Allow the Phone permission so Fieldline can dial for you.")

            TestEnv.grant(Manifest.permission.CALL_PHONE)
            tap("Call")
            // The call uses the ten digits, while the WhatsApp link below carries the 91 prefix.
            assertEquals("9876501234", started(Intent.ACTION_CALL).data!!.schemeSpecificPart)
            tap("WhatsApp")
            assertEquals("https://wa.me/919876501234", started(Intent.ACTION_VIEW).dataString)

            tap("Stage")
            inDialog("Interested").performScrollTo().performClick()
            // A stage pick is followed by a second option from the same dialog, and both are saved
            // together.
            inDialog("Campus visit").performScrollTo().performClick()
            inDialog("Save stage").performClick()
            toast("Stage updated.")
            // The history entry shows old and new stage with the second choice in brackets.
            scrollTo("Contacted → Interested (Campus visit)")
        }
    }

    @Test fun tasksCompleteAndFormTaskRefused() {
        launch("Tasks").use { sc ->
            shows("Call back about fees")
            // hasParent narrows Done to the button in that task's row.
            rule.onNode(hasText("Done") and hasParent(hasText("Call back about fees"))).performClick()
            toast("Task completed.")
            gone("Call back about fees")
            // The stub recorded task-1 as done.
            assertTrue(stub.taskDone("task-1"))

            // A form task offers no Done; the model refuses it too.
            shows("Opens a form — complete on the website")
            val crm = model(sc)
            // The UI offers no Done for a form task, so completeTask is called on the model
            // directly; it answers with a toast, and the task stays listed.
            crm.completeTask(crm.tasks.value.rows.single { it.needsForm })
            toast("This task opens a form. Complete it in the CRM on the website.")
            shows("Fill admission checklist")

            // The chip tapped first answers after the one tapped next.
            val held = stub.holdNext("GET /api/mobile/tasks?status=OVERDUE")
            // The OVERDUE reply is parked, so UPCOMING answers first.
            crm.loadTasks("OVERDUE")
            crm.loadTasks("UPCOMING")
            until { !crm.tasks.value.loading }
            release(held)
            // The rows stay those of UPCOMING after the late OVERDUE reply.
            assertEquals(listOf("task-3", "task-6"), crm.tasks.value.rows.map { it.id })
        }
    }

    @Test fun quickAddChecksRequiredThenCreates() {
        launch("Home").use {
            rule.onNode(fab).performClick()
            shows("Add lead")
            rule.onNodeWithText("Add lead").performScrollTo().performClick()
            // Saving an empty form lists the missing required fields.
            shows("Still needed: Name, Phone, Course")

            rule.onNode(hasText("Name *") and hasSetTextAction()).performTextInput("Meera Joshi")
            rule.onNode(hasText("Phone *") and hasSetTextAction()).performTextInput("9812345670")
            rule.onNodeWithText("B.Sc Nursing").performScrollTo().performClick()
            rule.onNodeWithText("Website").performScrollTo().performClick()
            rule.onNodeWithText("Add lead").performScrollTo().performClick()
            // The new lead gets the next code after the ten seeded ones and is stored as lead-11.
            toast("Lead LD-1011 added")
            assertEquals("Meera Joshi", stub.lead("lead-11").getJSONObject("lead").getString("name"))
        }
    }

    @Test fun profileRowsTogglesUpdateAndService() {
        launch("Profile").use {
            // Account, CRM identity and live stats as the stub holds them.
            for (text in listOf("Asha Verma", "Admissions Counsellor", "Sunrise Institute of Health Sciences",
                stub.baseUrl, "214", "Admissions Desk", "Admissions North", "Counsellors")) {
                // Each row is scrolled into view, which proves it was rendered with the stub's
                // values.
                scrollTo(text)
            }
            scrollTo("Queue depth")
            scrollTo("0 / 0")
            scrollTo("Enabled")

            // Start / Stop reach the service, whose run switches the row.
            scrollTo("Start Sync")
            rule.onNodeWithText("Start Sync").performClick()
            // The last started intent for CallBridgeService is the one the Start button sent.
            val intent = generateSequence { shadowOf(TestEnv.app).nextStartedService }
                .last { it.component?.className == CallBridgeService::class.java.name }
            // Building the service with that intent runs the start the UI asked for, which turns
            // the row to Running.
            val service = Robolectric.buildService(CallBridgeService::class.java, intent).create().startCommand(0, 1)
            shows("Running")
            rule.onNodeWithText("Stop Sync").performClick()
            // Stop is seen as a stopService call on the app.
            assertEquals(CallBridgeService::class.java.name, shadowOf(TestEnv.app).nextStoppedService.component?.className)
            // Destroying the Robolectric service ends its run, so the row shows Stopped.
            service.destroy()
            shows("Stopped")

            val prefs = Prefs(TestEnv.app)
            rule.onNodeWithText("Enable web calls").performClick()
            // Each switch is written to Prefs, polled here until it reads false.
            until { runBlocking { !prefs.webCallsEnabled() } }
            scrollTo("Caller ID popup")
            rule.onNodeWithText("Caller ID popup").performClick()
            until { runBlocking { !prefs.callerIdEnabled() } }

            // Stub's latest version code 9 > 8: the update card opens the download address.
            scrollTo("Install update")
            shows("v2.2.0")
            rule.onNodeWithText("Install update").performClick()
            // The card opens the download address given by the stub in an ACTION_VIEW intent.
            assertEquals("https://downloads.example.com/callsync-2.2.0.apk", started(Intent.ACTION_VIEW).dataString)
        }
    }
}
