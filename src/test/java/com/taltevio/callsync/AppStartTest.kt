package com.taltevio.callsync

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.taltevio.callsync.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: the app's start picks the screen and schedules sync from the stored login. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.reset()

    @Test fun signedOutStartShowsLogin() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Sign in").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("CRM address").assertExists()
        assertEquals(emptyList<WorkInfo>(), periodicSync())
    }

    @Test fun signedInStartSchedulesSyncAndShowsShell() {
        TestEnv.signIn(TestEnv.startStub())
        (TestEnv.app as TaltevioApp).onCreate()
        val deadline = System.currentTimeMillis() + 10_000
        while (periodicSync().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Periodic work runs at once: it may be mid-run or waiting for its next period, never finished.
        assertFalse(periodicSync().single().state.isFinished)

        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Profile").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Leads").assertExists()
    }

    private fun periodicSync() = WorkManager.getInstance(TestEnv.app).getWorkInfosForUniqueWork("call-sync").get()
}
