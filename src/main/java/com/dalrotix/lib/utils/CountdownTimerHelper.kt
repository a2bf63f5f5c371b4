/*
 * Wraps Android's CountDownTimer so that a countdown can be paused and resumed. Each tick saves
 * the remaining time, and resuming builds a new timer from that saved value. startTimer and
 * stopTimer both set the remaining time, while pauseTimer only cancels the running timer.
 */
package com.dalrotix.lib.utils

import android.os.CountDownTimer

class CountdownTimerHelper(private val tag: String, private val listener: TimerListener) {

    interface TimerListener {
        fun onTimerFinished()
    }

    private val TAG = "CountdownTimerHelper"
    private var countDownTimer: CountDownTimer? = null
    private var timeLeftInMillis: Long = 0

    var isRunning: Boolean = false

    fun startTimer(seconds: Int) {
        stopTimer() // Stop if already running
        // The Long multiplier keeps the product out of Int range limits, so 90 seconds becomes
        // 90000 ms.
        timeLeftInMillis = seconds * 1000L
        resumeTimer()
    }

    fun pauseTimer() {
        if (isRunning) {
            countDownTimer?.cancel()
            isRunning = false
            // The saved time comes from the last one-second tick, so after a pause the timer can
            // resume with up to about one second more than was actually left.
            Log.d(TAG, "Timer paused at: ${timeLeftInMillis / 1000} seconds")
        }
    }

    fun resumeTimer() {
        if (isRunning) return
        // A remaining time of zero or less, as after stopTimer or finishing, reports finished at
        // once without creating a timer.
        if (timeLeftInMillis > 0) {
            countDownTimer = object : CountDownTimer(timeLeftInMillis, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    timeLeftInMillis = millisUntilFinished
                    Log.d(TAG, "Time left for $tag: ${millisUntilFinished / 1000} seconds")
                }

                override fun onFinish() {
                    isRunning = false
                    timeLeftInMillis = 0
                    Log.d(TAG, "Timer finished!")
                    listener.onTimerFinished()
                }
            }.start()
            isRunning = true
            Log.d(TAG, "Timer resumed with ${timeLeftInMillis / 1000} seconds left")
        } else {
            listener.onTimerFinished()
        }
    }

    fun stopTimer() {
        countDownTimer?.cancel()
        isRunning = false
        timeLeftInMillis = 0
        Log.d(TAG, "Timer stopped manually.")
    }
}
