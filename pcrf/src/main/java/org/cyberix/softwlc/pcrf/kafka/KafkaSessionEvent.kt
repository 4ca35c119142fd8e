/*
 * Kinds of session change, each paired with a human-readable message text.
 */
package org.cyberix.softwlc.pcrf.kafka

enum class KafkaSessionEvent(val eventMessage: String) {

    SESSION_CLOSED("Session closed"),
    SESSION_STOPPED("Session stopped"),
    SESSION_EXPIRED("Session expired"),
    SESSION_ADDED("Session added"),
    SESSION_UPDATED("Session updated")
}
