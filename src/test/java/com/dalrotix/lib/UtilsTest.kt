/*
 * Checks two utilities on Robolectric's main looper: CountdownTimerHelper's pause, resume and
 * stop, and AppLifecycleTracker's background, foreground and closed reports. Time passes only
 * through advance.
 */
package com.dalrotix.lib

import android.app.Activity
import android.os.Looper
import com.dalrotix.lib.utils.AppLifecycleTracker
import com.dalrotix.lib.utils.CountdownTimerHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    /**
     * Moves the main looper's clock forward and runs every task that falls due in that span.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun countdownTimerPausesResumesStopsAndFinishes() {
        var finished = 0
        val timer = CountdownTimerHelper("test", object : CountdownTimerHelper.TimerListener {
            override fun onTimerFinished() {
                finished++
            }
        })
        timer.startTimer(10)
        advance(4)
        timer.pauseTimer()
        assertFalse(timer.isRunning)
        advance(20)
        assertEquals(0, finished)
        // With 4 of 10 seconds used and the 20 paused seconds not counted, finishing must come
        // between 5 and 7 seconds after resuming, which the next checks bound.
        timer.resumeTimer()
        advance(5)
        assertEquals(0, finished)
        advance(2)
        assertEquals(1, finished)

        timer.startTimer(5)
        // Stopped at once, so the 5-second run does not finish within 10 seconds and the count
        // stays 1.
        timer.stopTimer()
        advance(10)
        assertEquals(1, finished)
    }

    @Test
    fun lifecycleTrackerReportsBackgroundForegroundAndClosed() {
        val events = mutableListOf<String>()
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
            AppLifecycleTracker(object : AppLifecycleTracker.AppLifecycleListener {
                override fun onAppForegrounded() {
                    events += "foreground"
                }

                override fun onAppBackgrounded() {
                    events += "background"
                }

                override fun onAppClosed() {
                    events += "closed"
                }
            })
        )
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        // Setup and recreate report nothing. Stop reports background, restart and resume report
        // foreground, and the last stop and destroy report background, then closed.
        controller.recreate()
        controller.pause().stop()
        controller.restart().resume()
        controller.pause().stop().destroy()
        assertEquals(listOf("background", "foreground", "background", "closed"), events)
    }
}
