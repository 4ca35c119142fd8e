/*
 * Declares the database-backed MAC-auth steps. The check methods resolve an AuthResult for a
 * group, a user or the common case. The append methods add group, user or profile attributes to a
 * response, and the open flag is passed through to each of them.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.rxjava.ext.sql.SQLConnection
import net.jradius.packet.RadiusResponse
import org.cyberix.softwlc.pcrf.vertx.radius.AuthResult

interface MacAuthRadInteraction {

    fun checkGroup(conn: SQLConnection, params: JsonArray, request: JsonObject): Future<AuthResult>
    fun checkUser(conn: SQLConnection, params: JsonArray, request: JsonObject): Future<AuthResult>
    fun checkCommon(conn: SQLConnection, params: JsonArray, request: JsonObject): Future<AuthResult>
    fun appendGroup(conn: SQLConnection, params: JsonArray, accept: RadiusResponse, open: Boolean): Future<Unit>
    /**
     * Unlike its siblings, appendProfile returns nothing. It reports completion through the future
     * passed in by the caller.
     */
    fun appendProfile(attrs: List<JsonArray>, response: RadiusResponse, open: Boolean, future: Future<Unit>)
    fun appendUser(conn: SQLConnection, params: JsonArray, accept: RadiusResponse, open: Boolean): Future<Unit>
}
