/*
 * Queries an APB HTTP service for a user's sessions and asks it to remove a given session. The
 * constructor reads host and port from the configuration and builds one WebClient, which both
 * requests use. getSessions sends a GET with the domain and user name as query parameters, unpacks
 * the "users" array, and keeps only entries with a non-empty "sta-info" and "ssid-association". It
 * emits those entries as one list of ApbUserSession. Each session can be passed to removeUser,
 * which posts its fields back as a form.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.ext.web.client.WebClientOptions
import io.vertx.rxjava.core.MultiMap
import io.vertx.rxjava.core.Vertx
import io.vertx.rxjava.core.buffer.Buffer
import io.vertx.rxjava.ext.web.client.HttpResponse
import io.vertx.rxjava.ext.web.client.WebClient

import org.apache.http.client.utils.URIBuilder

import rx.Observable
import rx.Single

/**
 * Class to manage requests to APB
 */
class ApbClient(val configuration: JsonObject, val vertx: Vertx) {
    private val logger = LoggerFactory.getLogger(ApbClient::class.java)
    private val client: WebClient
    init {
        // Config for APB client
        val host = configuration.getString("apb_host")
        val port = configuration.getInteger("apb_port")
        val clientOptions = WebClientOptions()
            .setDefaultHost(host)
            .setDefaultPort(port)
        // Host and port are read only here, so a configuration change takes effect only when a new
        // ApbClient is created.
        client = WebClient.create(vertx, clientOptions)
        logger.info("APB Client is initialized at $host:$port")
    }

    data class ApbUserSession(
        val ssid: String,
        val radiusDomain: String,
        val mobilityDomain: String,
        val userMac: String,
        val userName: String
    )

    /**
     * The returned Observable emits exactly one list, because of the toList at the end, and that
     * list can be empty. An HTTP or JSON failure reaches the subscriber as an error after it is
     * logged.
     */
    fun getSessions(username: String, domain: String): Observable<List<ApbUserSession>> {
        logger.debug("Sending users query to APB: $username@$domain")
        val request = URIBuilder().run {
            path = APB_API_USERS_PATH
            setParameter(RADIUS_DOMAIN_REQUEST, domain)
            setParameter(USER_NAME, username)
            build()
        }
        return client.get(request.toString())
            // Send request and cast JSON from response to JsonObject
            .rxSend().map {
                // A body that is not a JSON object makes this map fail, and doOnError logs it
                // without swallowing the error.
                it.bodyAsJsonObject()
            }.doOnError {
                logger.error("Can't cast APB session list to JsonObject: ${it.message}")
            }
            // Extract JsonArray from JsonObject by field "users"
            .toObservable().flatMapIterable {
                // The reported total is only logged. It does not limit or check the number of
                // entries in the array.
                val count = it.getInteger(USERS_TOTAL)
                logger.debug("Found $count APB sessions for user $username@$domain")
                // A missing "users" field falls back to the shared empty array, so the pipeline
                // emits an empty list.
                it.getJsonArray(USERS, empty)
            }
            // Extract value "sta-info" from "users" array and
            // filter all values that were empty
            .map { jsonMember ->
                if (jsonMember is JsonObject) {
                    jsonMember.getJsonObject(STA_INFO, JsonObject())
                } else {
                    // Entries that are not JSON objects become empty objects here so that the next
                    // filter drops them.
                    JsonObject()
                }
            }.filter { !it.isEmpty }
            // Filtering users without SSID association
            .filter { it.getJsonObject(SSID_ASSOCIATION)?.isEmpty?.not() ?: false }
            // Form the ApbUserSession list and return it
            .map {
                // The response carries the domain fields in camelCase ("radiusDomain",
                // "mobilityDomain"), while removeUser sends them under hyphenated keys.
                val ssidAssociation = it.getJsonObject(SSID_ASSOCIATION)
                val session =  ApbUserSession (
                    ssid = ssidAssociation.getString(SSID),
                    mobilityDomain = ssidAssociation.getString(MOBILITY_DOMAIN),
                    radiusDomain = ssidAssociation.getString(RADIUS_DOMAIN),
                    userMac = it.getString(STA_MAC),
                    userName = it.getString(USER_NAME)
                )
                logger.debug("Session read from APB: $session")
                return@map session }
            .toList()
    }

    /**
     * Ask APB to remove specific user from cashe
     * @param session Instance of ApbUserSession with specific user data
     */
    fun removeUser(session: ApbUserSession): Single<HttpResponse<Buffer>> {
        logger.debug("Posting $session to APB for deletion")
        // The form uses the same ssid, sta-mac and user-name keys as the response, but hyphenated
        // keys for both domains.
        val request = client.post(APB_API_REMOVE_USERS_PATH)
        val map = MultiMap.caseInsensitiveMultiMap()
        map.add(SSID, session.ssid)
            .add(RADIUS_DOMAIN_REQUEST, session.radiusDomain)
            .add(MOBILITY_DOMAIN_REQUEST, session.mobilityDomain)
            .add(STA_MAC, session.userMac)
            .add(USER_NAME, session.userName)
        // The returned Single does not send anything until it is subscribed to.
        return request.rxSendForm(map)
    }

    companion object {
        const val USERS_TOTAL = "users-total"
        const val USERS = "users"
        const val STA_INFO = "sta-info"
        const val STA_MAC = "sta-mac"
        const val SSID_ASSOCIATION = "ssid-association"
        const val SSID = "ssid"
        const val MOBILITY_DOMAIN = "mobilityDomain"
        const val MOBILITY_DOMAIN_REQUEST = "mobility-domain"
        const val RADIUS_DOMAIN = "radiusDomain"
        const val RADIUS_DOMAIN_REQUEST = "radius-domain"
        const val USER_NAME = "user-name"
        const val APB_API_USERS_PATH = "/apb/api/users"
        const val APB_API_REMOVE_USERS_PATH = "/apb/api/manage/remove-user"

        /**
         * This shared array is only iterated, as the fallback for a missing "users" field.
         */
        private val empty = JsonArray()
    }
}
