package org.cyberix.softwlc.pcrf.vertx.metrics.util

import java.util.concurrent.TimeUnit

/**
 * Utility class to measure requests time for asynchronous businesses
 */
class TimerSampleTime() {
    // Time when sample were took.
    private val sampleTime = System.currentTimeMillis()

    /**
     * The elapsed time is counted from construction, so every call records a new, longer interval.
     */
    fun record(timer: io.micrometer.core.instrument.Timer) {
        val currentTime = System.currentTimeMillis()
        timer.record(currentTime - sampleTime, TimeUnit.MILLISECONDS)
    }
}
