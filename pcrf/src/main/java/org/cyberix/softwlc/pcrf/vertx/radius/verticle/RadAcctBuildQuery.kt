package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

/**
 * Builds the radacct insert of AcctDbStoreVerticle: the column names, one placeholder per column
 * and, for one accounting message, the values in the same order.
 */
interface RadAcctBuildQuery {
    fun StringBuilder.appendNames()

    fun StringBuilder.appendValues()

    fun appendArgs(o: JsonObject, lruSession: UserSessionValue): JsonArray

    fun getInsertQuery(): String

    val RadAcctBuildQuery.insertQuery: String
        get() = getInsertQuery()
}
