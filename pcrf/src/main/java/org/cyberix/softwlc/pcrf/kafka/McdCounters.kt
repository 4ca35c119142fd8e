/*
 * Holds per-user traffic and drop counters as a serializable record whose string form is its JSON
 * encoding, and can be built by totalling sessions.
 */
package org.cyberix.softwlc.pcrf.kafka

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionL2

@Serializable
data class McdCounters(
    var inputoctets: Long = 0,
    var outputoctets: Long = 0,
    var inputpacketsdrop: Long = 0,
    var outputpacketsdrop: Long = 0,
    var inputbytesdrop: Long = 0,
    var outputbytesdrop: Long = 0,
    var outputpacketlost: Long = 0
) {
    override fun toString(): String = Json.encodeToString(serializer(), this)

    /**
     * Sums only the input and output octets across the array; the drop and loss counters stay at
     * zero.
     */
    constructor(array: Array<UserSessionL2>) : this() {
        array.forEach {
            inputoctets += it.inputoctets
            outputoctets += it.outputoctets
        }
    }
}
