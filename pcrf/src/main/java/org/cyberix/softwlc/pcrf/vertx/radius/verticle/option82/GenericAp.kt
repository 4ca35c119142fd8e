/*
 * Holds option82, cell, NAS MAC and domain strings, sorts instances by cell only, and turns them
 * into a JsonObject keyed by JsonMsgLabel names.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.option82

import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

data class GenericAp(val option82: String, val cell: String,
                     val nasMac: String, val apDomain: String
) : Comparable<GenericAp> {
    /**
     * Only cell is compared, so two instances with the same cell compare as 0 but are still
     * unequal under the data-class equals.
     */
    override fun compareTo(other: GenericAp) = cell.compareTo(other.cell)

    /**
     * Inside apply, this is the JsonObject, so the fields are read through this@GenericAp.
     */
    fun toJson(): JsonObject = JsonObject().apply {
        put(JsonMsgLabel.cell.name, this@GenericAp.cell)
        put(JsonMsgLabel.option82.name, this@GenericAp.option82)
        put(JsonMsgLabel.nasMac.name, this@GenericAp.nasMac)
        put(JsonMsgLabel.ap_domain.name, this@GenericAp.apDomain)
    }

}
