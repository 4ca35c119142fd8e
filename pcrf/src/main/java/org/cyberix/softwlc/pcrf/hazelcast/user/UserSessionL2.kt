/*
 * Holds seven traffic counters of a session and moves them between JSON and fields. setAll
 * replaces every counter, while setFromMap and setFromJson update only the counters present.
 * toJson always writes all seven, so a toJson result read back by setFromJson restores every
 * counter.
 */
package org.cyberix.softwlc.pcrf.hazelcast.user

import io.vertx.core.json.JsonObject
import java.io.Serializable
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

/**
 * Traffic counters of a session, for the AP as a whole or for one L2 interface.
 * In JSON the octets are input_octets_64 and output_octets_64, the others keep their names.
 */
class UserSessionL2 : Serializable {
    var inputoctets: Long = 0
    var outputoctets: Long = 0
    var inputpacketsdrop: Long = 0
    var outputpacketsdrop: Long = 0
    var inputbytesdrop: Long = 0
    var outputbytesdrop: Long = 0
    var outputpacketlost: Long = 0

    /**
     * Sets every counter; null gives 0.
     */
    fun setAll(inputoctets: Long?, outputoctets: Long?, inputpacketsdrop: Long?, outputpacketsdrop: Long?,
               inputbytesdrop: Long?, outputbytesdrop: Long?, outputpacketlost: Long?) {
        // Unlike setFromMap, a null here resets the counter to 0 rather than keeping its old
        // value.
        this.inputoctets = inputoctets ?: 0
        this.outputoctets = outputoctets ?: 0
        this.inputpacketsdrop = inputpacketsdrop ?: 0
        this.outputpacketsdrop = outputpacketsdrop ?: 0
        this.inputbytesdrop = inputbytesdrop ?: 0
        this.outputbytesdrop = outputbytesdrop ?: 0
        this.outputpacketlost = outputpacketlost ?: 0
    }

    /**
     * Reads the JsonObject's backing map, so the rules of setFromMap apply unchanged.
     */
    fun setFromJson(json: JsonObject) = setFromMap(json.map)

    /**
     * Sets the counters present in the map as numbers and keeps the others.
     */
    fun setFromMap(map: Map<*, *>) {
        // Any Number is accepted and narrowed with toLong, so 2.7 becomes 2. A missing key or a
        // non-number such as the string "5" leaves the current value.
        fun get(label: JsonMsgLabel, current: Long) = (map[label.name] as? Number)?.toLong() ?: current
        inputoctets = get(JsonMsgLabel.input_octets_64, inputoctets)
        outputoctets = get(JsonMsgLabel.output_octets_64, outputoctets)
        inputpacketsdrop = get(JsonMsgLabel.inputpacketsdrop, inputpacketsdrop)
        outputpacketsdrop = get(JsonMsgLabel.outputpacketsdrop, outputpacketsdrop)
        inputbytesdrop = get(JsonMsgLabel.inputbytesdrop, inputbytesdrop)
        outputbytesdrop = get(JsonMsgLabel.outputbytesdrop, outputbytesdrop)
        outputpacketlost = get(JsonMsgLabel.outputpacketlost, outputpacketlost)
    }

    /**
     * Counters start at 0, so every label appears even for a fresh object.
     */
    fun toJson(): JsonObject = JsonObject()
            .put(JsonMsgLabel.input_octets_64.name, inputoctets)
            .put(JsonMsgLabel.output_octets_64.name, outputoctets)
            .put(JsonMsgLabel.inputpacketsdrop.name, inputpacketsdrop)
            .put(JsonMsgLabel.outputpacketsdrop.name, outputpacketsdrop)
            .put(JsonMsgLabel.inputbytesdrop.name, inputbytesdrop)
            .put(JsonMsgLabel.outputbytesdrop.name, outputbytesdrop)
            .put(JsonMsgLabel.outputpacketlost.name, outputpacketlost)

    override fun toString() = "UserSessionL2${toJson().encode()}"
}
