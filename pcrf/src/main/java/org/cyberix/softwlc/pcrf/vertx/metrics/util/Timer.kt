package org.cyberix.softwlc.pcrf.vertx.metrics.util

/**
 * This interface wrap micrometer.Timer from io.micrometer.
 */
interface Timer {
    /**
     * Marks the start of a measurement and returns the timer so stop() can be chained.
     */
    fun time(): Timer
    fun stop()
}
