package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.IMap

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.ext.jdbc.JDBCClient

import java.time.OffsetDateTime

import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey
import org.cyberix.softwlc.hazelcast.mysql.SubnetValue
import org.cyberix.softwlc.hazelcast.mysql.TariffValue
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils
import org.intellij.lang.annotations.Language

/**
 * Base of the verticles that open and update sessions from auth and accounting messages. The
 * subclass sets the clients, maps and intervals in start(); the lookups below fill a session from
 * the caches. Each lookup fails only when a cache or the database fails, never when it finds
 * nothing.
 */
abstract class ProcessUserVerticle : AbstractVerticle() {
    protected lateinit var logger: Logger
    protected lateinit var radiusMysqlClient: JDBCClient
    protected lateinit var pcrfMysqlClient: JDBCClient
    protected lateinit var subnetMap: IMap<SubnetKey, SubnetValue>
    protected lateinit var mysqlSsidMap: IMap<SsidKey, SsidValue>
    protected lateinit var mysqlTariffMap: IMap<String, TariffValue>
    protected lateinit var mysqlNasMap: IMap<String, NasValue>
    protected var defaultIntervalS: Int = PcrfConst.DEFAULT_INTERVAL_S_DEFAULT
    protected var intervalNumberExpired: Int = PcrfConst.INTERVAL_NUMBER_EXPIRED_DEFAULT

    /**
     * AP domain and SSID of the subnet the NAS interface belongs to, as FreeradiusVerticle finds
     * them for /auth.
     */
    protected fun lookupApDomainAndSsidInSubnet(key: SubnetKey, usv: UserSessionValue): Future<Void> {
        val future = Future.future<Void>()
        if (key.nas == null && key.intf == null) {
            future.complete()
            return future
        }
        subnetMap.getAsync(key).andThen(callback(future) { subnet ->
            subnet?.apDomain?.let { usv.apDomain = it }
            subnet?.ssid?.let { usv.acctSsid = it }
        })
        return future
    }

    /**
     * The NAS domain as AP domain, for a session whose subnet gave none.
     */
    protected fun lookupApDomainInNAS(nasIp: String?, usv: UserSessionValue): Future<Void> {
        val future = Future.future<Void>()
        if (nasIp == null || usv.apDomain != null) {
            future.complete()
            return future
        }
        mysqlNasMap.getAsync(nasIp).andThen(callback(future) { nas -> nas?.domain?.let { usv.apDomain = it } })
        return future
    }

    /**
     * The interim interval: the request's, else the one the session already has (from its
     * tariff), else the SSID's, else defaultIntervalS.
     */
    protected fun lookUpAcctInterval(json: JsonObject, userDomain: String?, usv: UserSessionValue): Future<Void> {
        val future = Future.future<Void>()
        json.getInteger(JsonMsgLabel.acctinterval.name)?.let { usv.acctinterval = it }
        val ssid = json.getString(JsonMsgLabel.ssid_name.name) ?: usv.acctSsid
        if ((usv.acctinterval ?: 0) > 0 || ssid == null || userDomain == null) {
            if ((usv.acctinterval ?: 0) <= 0) usv.acctinterval = defaultIntervalS
            future.complete()
            return future
        }
        mysqlSsidMap.getAsync(SsidKey(ssid, userDomain, usv.apDomain)).andThen(callback(future) { value ->
            usv.acctinterval = value?.acctinterval?.takeIf { it > 0 } ?: defaultIntervalS
        })
        return future
    }

    /**
     * The advertising flag of the session. No table or attribute holds it, so a session keeps
     * the flag it has and a new one starts without advertising.
     */
    @Suppress("UNUSED_PARAMETER")
    protected fun lookupAdvertising(name: String?, domain: String?, usv: UserSessionValue): Future<Void> {
        if (usv.advertising == null) {
            usv.advertising = 0
        }
        return Future.succeededFuture()
    }

    /**
     * Marks the MAC entry of the station as active at time.
     */
    protected fun updateMacLastActivity(time: OffsetDateTime, callingStationId: String?, userDomain: String?): Future<Void> {
        val future = Future.future<Void>()
        val mac = MacUtils.dbFormatMac(callingStationId)
        if (mac == null || userDomain == null) {
            future.complete()
            return future
        }
        val params = JsonArray().add(time.toInstant().toString()).add(mac).add(userDomain)
        pcrfMysqlClient.updateWithParams(UPDATE_MAC_LAST_ACTIVITY, params) {
            if (it.succeeded()) future.complete() else future.fail(it.cause())
        }
        return future
    }

    private fun <T> callback(future: Future<Void>, apply: (T?) -> Unit) = object : com.hazelcast.core.ExecutionCallback<T> {
        override fun onResponse(response: T?) {
            apply(response)
            future.complete()
        }

        override fun onFailure(t: Throwable) {
            logger.error("Cache lookup failed", t)
            future.fail(t)
        }
    }

    companion object {
        @Language("SQL")
        private const val UPDATE_MAC_LAST_ACTIVITY = "UPDATE macs SET last_activity = ? WHERE mac = ? AND user_domain = ?"
    }
}
