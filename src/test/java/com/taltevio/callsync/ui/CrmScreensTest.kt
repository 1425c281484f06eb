package com.taltevio.callsync.ui

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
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

/** Leads, lead detail, tasks, quick add and profile through the real MainActivity against the stub CRM. */
@RunWith(AndroidJUnit4::class)
class CrmScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var stub: StubCrm

    @Before fun setUp() {
        TestEnv.reset()
        stub = TestEnv.startStub()
        TestEnv.signIn(stub)
    }

    private fun launch(tab: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { tap(tab) }

    private fun tap(text: String) {
        shows(text)
        rule.onNode(hasText(text) and hasClickAction() and !hasAnyAncestor(isDialog())).performClick()
    }

    private fun tapInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    private fun shows(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    private fun toast(matches: (String?) -> Boolean) = rule.waitUntil(10_000) {
        matches(ShadowToast.getTextOfLatestToast()?.toString())
    }

    /** The next activity the app started with [action], skipping others (e.g. permission requests). */
    private fun started(action: String): Intent {
        var found: Intent? = null
        rule.waitUntil(10_000) {
            found = generateSequence { shadowOf(TestEnv.app).nextStartedActivity }.firstOrNull { it.action == action }
            found != null
        }
        return found!!
    }

    /** Lets the search debounce (a delayed main-looper task) run. */
    private fun debounce() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test fun searchFilterChipsAndNextPage() {
        launch("Leads").use {
            shows("10 leads")
            rule.onNode(hasSetTextAction()).performTextInput("Priya")
            debounce()
            shows("1 lead")
            rule.onNodeWithContentDescription("Clear").performClick()
            debounce()
            shows("10 leads")

            rule.onNodeWithContentDescription("Filters").performClick()
            tapInDialog("Physiotherapy")
            tapInDialog("Apply")
            shows("3 leads")
            // The chip names the field and its value; tapping it removes the filter.
            rule.onNodeWithText("Course: Physiotherapy").performClick()
            shows("10 leads")

            // The first page holds fewer rows than the total; reaching the end loads the next.
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Imran Khan"))
        }
    }

    @Test fun leadDetailStageChangeCallAndWhatsApp() {
        launch("Leads").use {
            tap("Rahul Nair")
            shows("LD-1002")
            tap("Call")
            toast { it == "Allow the Phone permission so Fieldline can dial for you." }

            TestEnv.grant(Manifest.permission.CALL_PHONE)
            tap("Call")
            assertEquals("9876501234", started(Intent.ACTION_CALL).data!!.schemeSpecificPart)
            tap("WhatsApp")
            assertEquals("https://wa.me/919876501234", started(Intent.ACTION_VIEW).dataString)

            tap("Stage")
            tapInDialog("Interested")
            tapInDialog("Campus visit")
            tapInDialog("Save stage")
            toast { it == "Stage updated." }
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Contacted → Interested", substring = true))
        }
    }

    @Test fun tasksCompleteAndFormTaskRefused() {
        launch("Tasks").use { sc ->
            shows("Call back about fees")
            tap("Done")
            toast { it == "Task completed." }
            gone("Call back about fees")
            assertTrue(stub.taskDone("task-1"))

            // A form task offers no Done; the model refuses it too.
            shows("Opens a form — complete on the website")
            var crm: CrmViewModel? = null
            sc.onActivity { crm = ViewModelProvider(it)[CrmViewModel::class.java] }
            crm!!.completeTask(crm!!.tasks.value.rows.single { it.needsForm })
            toast { it == "This task opens a form. Complete it in the CRM on the website." }
            shows("Fill admission checklist")
        }
    }

    @Test fun quickAddChecksRequiredThenCreates() {
        launch("Home").use {
            tap("Lead")
            shows("Add lead")
            rule.onNodeWithText("Add lead").performScrollTo().performClick()
            shows("Still needed: Name, Phone, Course")

            rule.onNode(hasText("Name *") and hasSetTextAction()).performTextInput("Meera Joshi")
            rule.onNode(hasText("Phone *") and hasSetTextAction()).performTextInput("9812345670")
            rule.onNodeWithText("B.Sc Nursing").performScrollTo().performClick()
            rule.onNodeWithText("Website").performScrollTo().performClick()
            rule.onNodeWithText("Add lead").performScrollTo().performClick()
            toast { it == "Lead LD-1011 added" }
            assertEquals("Meera Joshi", stub.lead("lead-11").getJSONObject("lead").getString("name"))
        }
    }

    @Test fun profileRowsTogglesUpdateAndService() {
        launch("Profile").use {
            val list = rule.onNode(hasScrollToIndexAction())
            // Account, CRM identity and live stats as the stub holds them.
            for (text in listOf("Asha Verma", "Admissions Counsellor", "Sunrise Institute of Health Sciences",
                stub.baseUrl, "214", "Admissions Desk", "Admissions North", "Counsellors")) {
                list.performScrollToNode(hasText(text))
            }
            list.performScrollToNode(hasText("Queue depth"))
            list.performScrollToNode(hasText("0 / 0"))
            list.performScrollToNode(hasText("Enabled"))

            // Start / Stop reach the service, whose run switches the row.
            list.performScrollToNode(hasText("Start Sync"))
            rule.onNodeWithText("Start Sync").performClick()
            val intent = generateSequence { shadowOf(TestEnv.app).nextStartedService }
                .last { it.component?.className == CallBridgeService::class.java.name }
            val service = Robolectric.buildService(CallBridgeService::class.java, intent).create().startCommand(0, 1)
            shows("Running")
            rule.onNodeWithText("Stop Sync").performClick()
            assertEquals(CallBridgeService::class.java.name, shadowOf(TestEnv.app).nextStoppedService.component?.className)
            service.destroy()
            shows("Stopped")

            val prefs = Prefs(TestEnv.app)
            rule.onNodeWithText("Enable web calls").performClick()
            rule.waitUntil(5_000) { runBlocking { !prefs.webCallsEnabled() } }
            list.performScrollToNode(hasText("Caller ID popup"))
            rule.onNodeWithText("Caller ID popup").performClick()
            rule.waitUntil(5_000) { runBlocking { !prefs.callerIdEnabled() } }

            // Stub's latest version code 9 > 8: the update card opens the download address.
            list.performScrollToNode(hasText("Install update"))
            shows("v2.2.0")
            rule.onNodeWithText("Install update").performClick()
            assertEquals("https://downloads.example.com/callsync-2.2.0.apk", started(Intent.ACTION_VIEW).dataString)
        }
    }
}
