/*
 * Base class that every metrics class here extends, taking the registry.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry

open class MetricsBase(private var register: MeterRegistry) {
}
