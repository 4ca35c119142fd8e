/*
 * Counts Kafka producer results and circuit-breaker state changes. Each kind is one meter name
 * split by a tag, as in Kafka.Producer.result{type=...} and
 * Kafka.CircuitBreaker.switch{state=...}. Each public method adds one to a single counter.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.Counter
import io.micrometer.core.instrument.MeterRegistry

class KafkaMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val messages = "Kafka.Producer.result"
    fun success() = sendSuccess.increment()
    fun fail() = sendFailed.increment()
    /**
     * Micrometer returns the existing counter for the same name and tags, so several KafkaMetrics
     * on one registry share these counts.
     */
    private var sendSuccess: Counter = registry.counter(messages, "type", "success")
    private var sendFailed: Counter = registry.counter(messages, "type", "failed")

    fun fallback() = fallback.increment()
    fun fallbackOpen() = fallbackOpen.increment()
    fun fallbackTimeout() = fallbackTimeout.increment()
    private var fallbackOpen: Counter = registry.counter(messages, "type", "fallbackOpen")
    private var fallbackTimeout: Counter = registry.counter(messages, "type", "fallbackTimeout")
    private var fallback: Counter = registry.counter(messages, "type", "fallback")

    private val breaker = "Kafka.CircuitBreaker.switch"
    fun open() = open.increment()
    fun halfOpen() = halfOpen.increment()
    fun closed() = closed.increment()
    private var open: Counter = registry.counter(breaker, "state", "open")
    private var halfOpen: Counter = registry.counter(breaker, "state", "halfOpen")
    private var closed: Counter = registry.counter(breaker, "state", "closed")
}
