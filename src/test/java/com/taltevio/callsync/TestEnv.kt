package com.taltevio.callsync

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.net.Api
import com.taltevio.callsync.stubs.StubCrm
import com.taltevio.callsync.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared set-up for the Robolectric tests: a clean app state and a signed-in stub CRM. */
object TestEnv {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val stubs = mutableListOf<StubCrm>()

    /** WorkManager in test mode, no login, default toggles, no stub left running. */
    fun reset() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build(),
        )
        stubs.forEach { it.stop() }
        stubs.clear()
        runBlocking {
            Prefs(app).apply { clearLogin(); setBaseUrl(""); setWebCalls(true); setCallerId(true) }
        }
        MainActivity.leadOpened()
        // AndroidViewModelFactory keeps the first test's Application in a static; drop it so view
        // models get this test's app (its location service, started activities, ...).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    fun startStub(): StubCrm = StubCrm().start().also { stubs += it }

    /** Registers against the stub through the app's Api and saves the login the way sign-in does. */
    fun signIn(stub: StubCrm) = runBlocking {
        val login = Api(stub.baseUrl).register(StubCrm.SEED_EMAIL, StubCrm.SEED_PASSWORD, "test")
        Prefs(app).saveLogin(stub.baseUrl, login.token, login.userName, login.organizationName)
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)
}
