package org.cyberix.softwlc.pcrf.vertx.metrics.util

import java.util.concurrent.TimeUnit

/**
 * This class implemented Timer interface and provide methods to
 * measure duration of request handling in Application Layer.
 */
class TimerMeasurer(private val timer: io.micrometer.core.instrument.Timer): org.cyberix.softwlc.pcrf.vertx.metrics.util.Timer {
    private var startTime = System.currentTimeMillis()
    private var endTime = System.currentTimeMillis()

    override fun time(): TimerMeasurer {
        startTime = System.currentTimeMillis()
        return this
    }

    /**
     * Records the milliseconds since the last time() call, or since construction if time() was
     * never called.
     */
    override fun stop() {
        endTime = System.currentTimeMillis()
        timer.record(endTime - startTime, TimeUnit.MILLISECONDS)
    }
}
