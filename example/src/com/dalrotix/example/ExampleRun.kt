/*
 * Runs the example app end to end in one Robolectric test. A JDK HttpServer serves the files under
 * adserver.dir, and its system-chosen port goes into the remote config defaults before
 * MainActivity is built. Results from the server thread and the ad SDK reach the activity only
 * through the main looper, so each step is followed by runFor to drain it. Each click ends with
 * any dialog or started screen closed.
 */
package com.dalrotix.example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.startup.InitializationProvider
import com.dalrotix.lib.R
import com.dalrotix.lib.RemoteConfigManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/**
 * The example's start: serves stubs/adserver on 127.0.0.1, points remote config at it, starts
 * MainActivity under Robolectric, clicks each button once, then sends the app to the background and
 * back twice. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val root = File(System.getProperty("adserver.dir"))
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path)
            // A request for /apps/<package> reads the file apps/<package> under root; a directory
            // or a missing file gives 404.
            val bytes = file.takeIf { it.isFile }?.readBytes()
            // A length of -1 tells HttpExchange that no body follows, which is what the 404 sends.
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> bytes?.let { out.write(it) } }
        }
        server.start()
        // The base URL ends in a slash because ApiHelper appends the package name to it directly.
        FirebaseRemoteConfig.getInstance()
            .setDefaultsAsync(mapOf(RemoteConfigManager.KEY_BASE_URL to "http://127.0.0.1:${server.address.port}/apps/"))
        // Android creates the manifest's startup provider, which starts the process lifecycle; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dalrotix.example.androidx-startup")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Gives remote config, the HTTP fetch and the init callbacks time to arrive before any
        // click.
        runFor(3000)
        // The first child of the content view is the LinearLayout that MainActivity passes to
        // setContentView.
        val layout = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<Button>().forEach { button ->
            println("== Click: ${button.text}")
            button.performClick()
            runFor(1000)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
                println("== Dialog shown; clicking its positive button")
                dialog.findViewById<View>(R.id.btnPositive).performClick()
                runFor(500)
            }
            closeStartedScreen(activity)
        }
        repeat(2) {
            println("== App sent to the background")
            controller.pause().stop()
            // The process lifecycle reports the stop only after its delay has run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println("== App brought back to the foreground")
            controller.restart().resume()
            runFor(1000)
        }
        controller.pause().stop().destroy()
        server.stop(0)
    }

    /** Runs the main looper for [millis], letting the server and other threads answer. */
    private fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // Example: runFor(1000) repeats idle and a 10 ms sleep until a second of wall time has
        // passed, so roughly 100 rounds.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Shows a screen that the library started for a result, closes it and hands the result back. */
    private fun closeStartedScreen(activity: Activity) {
        // Takes the recorded intent off the list, so each started screen is handled once; when
        // nothing was started for a result it returns at once.
        val started = shadowOf(activity).nextStartedActivityForResult ?: return
        val screenClass = Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java)
        val screen = Robolectric.buildActivity(screenClass, started.intent).setup()
        println("== Screen shown: ${screen.get().javaClass.simpleName}; closing it")
        screen.get().finish()
        screen.pause().stop().destroy()
        // Cancelled with no data; MoreAppsAdHelper's launcher calls back whatever the result code
        // is.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        runFor(500)
    }
}
