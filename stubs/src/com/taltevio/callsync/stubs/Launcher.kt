// The host's part of the start, not part of the app: Robolectric stands in for the phone. Starts the
// stub CRM on 127.0.0.1 and the call-log stand-in, then TaltevioApp (the manifest's application) and
// MainActivity, and saves a PNG of the screen that opens. Run it with the README's start command.
package com.taltevio.callsync.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.CallLog
import androidx.test.core.app.ActivityScenario
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.ui.MainActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Launcher {
    @Test fun start() {
        val crm = StubCrm().start()
        CallLogProvider.install()
        val now = System.currentTimeMillis()
        CallLogProvider.addCall("+91 98765 43210", CallLog.Calls.INCOMING_TYPE, now - 3_600_000, 125)
        CallLogProvider.addCall("+91 91234 56780", CallLog.Calls.MISSED_TYPE, now - 600_000, 0)
        // The sign-in screen starts from this address: the stub CRM on this machine.
        runBlocking { Prefs(RuntimeEnvironment.getApplication()).setBaseUrl(crm.baseUrl) }
        println("Stub CRM at ${crm.baseUrl} — sign in as ${StubCrm.SEED_EMAIL} / ${StubCrm.SEED_PASSWORD}")

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
            val out = File(System.getProperty("launcher.screenshot", "target/launcher/screen.png")).absoluteFile
            out.parentFile.mkdirs()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot of the opening screen: $out")
        }
        crm.stop()
    }
}
