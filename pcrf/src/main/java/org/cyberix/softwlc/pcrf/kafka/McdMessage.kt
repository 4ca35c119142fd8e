/*
 * Defines a flat, JSON-serializable record of one subscriber session. It is built either by
 * decoding JSON or from a session key and value pair, and is encoded back with toJson. Nullable
 * fields in the source value become zeros or empty strings, so the message carries mostly non-null
 * values.
 */
package org.cyberix.softwlc.pcrf.kafka

import java.time.OffsetDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.cyberix.softwlc.pcrf.common.serializers.OffsetDateTimeSerializer
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

/**
 * Every field except counters has a default, so decoding JSON that lacks those keys fills in empty
 * strings, zeros or null, while counters must always be present; both dates go through
 * OffsetDateTimeSerializer.
 */
@Serializable
data class McdMessage(
    val nas: String = "",
    val vrf: String = "",
    val session: String = "",
    val authStatus: Int = 0,
    val acctStatus: Int = 0,
    val subscriberVersion: Int = 0,
    val sessionTimeout: Long = 0,
    val idleTimeout: Long = 0,
    val acctSessionTime: Long = 0,
    val name: String = "",
    val domain: String = "",
    val mac: String = "",
    val calledStationId: String = "",
    val acctSsid: String = "",
    val nasPortId: String = "",
    val nasPortType: String = "",
    val apDomain: String = "",
    val framedIpAddress: String = "",
    val framedProtocol: String = "",
    val connectInfoStart: String = "",
    val connectInfoStop: String = "",
    val advertising: Int? = null,
    @Serializable(with = OffsetDateTimeSerializer::class)
    val startDate: OffsetDateTime? = null,
    @Serializable(with = OffsetDateTimeSerializer::class)
    val stopDate: OffsetDateTime? = null,
    val counters: McdCounters,
) {
    /**
     * This uses the default Json configuration, which leaves out properties equal to their
     * defaults: authStatus 0 or an empty name is omitted, but advertising 0 is written because its
     * default is null.
     */
    fun toJson(): String = Json.encodeToString(serializer(), this)

    /**
     * The key supplies nas, vrf and session. The eight fields from acctSsid through
     * connectInfoStop are not mapped and keep their empty defaults. Counters list the AP entry
     * first, then each L2 interface session value, so two L2 sessions give three entries.
     */
    constructor(key: SessionKey, value: UserSessionValue) : this(
        nas = key.brasIp,
        vrf = key.vrf,
        session = key.sessionId,
        authStatus = value.authStatus ?: 0,
        acctStatus = value.acctStatus ?: 0,
        subscriberVersion = value.subscriberVersion ?: 0,
        sessionTimeout = value.sessionTimeout ?: 0,
        idleTimeout = value.idleTimeout ?: 0,
        acctSessionTime = value.acctSessionTime ?: 0,
        name = value.name.orEmpty(),
        domain = value.domain.orEmpty(),
        mac = value.mac.orEmpty(),
        calledStationId = value.calledStationId.orEmpty(),
        advertising = value.advertising ?: 0,
        startDate = value.startDate,
        stopDate = value.stopDate,
        // AP session bytes first, then all L2 interface sessions
        counters = McdCounters(
            arrayOf(value.apSessionBytes).plus(value.l2interfaceSession.values)
        )
    )

    /**
     * String fields are wrapped in single quotes so empty values show as '', and counters appear
     * through McdCounters' own toString.
     */
    override fun toString(): String {
        return "McdMessage(" +
            "nas='$nas', " +
            "vrf='$vrf', " +
            "session='$session', " +
            "authStatus=$authStatus, " +
            "acctStatus=$acctStatus, " +
            "subscriberVersion=$subscriberVersion, " +
            "sessionTimeout=$sessionTimeout, " +
            "idleTimeout=$idleTimeout, " +
            "acctSessionTime=$acctSessionTime, " +
            "name='$name', " +
            "domain='$domain', " +
            "mac='$mac', " +
            "calledStationId='$calledStationId', " +
            "acctSsid='$acctSsid', " +
            "nasPortId='$nasPortId', " +
            "nasPortType='$nasPortType', " +
            "apDomain='$apDomain', " +
            "framedIpAddress='$framedIpAddress', " +
            "framedProtocol='$framedProtocol', " +
            "connectInfoStart='$connectInfoStart', " +
            "connectInfoStop='$connectInfoStop', " +
            "advertising=$advertising, " +
            "startDate=$startDate, " +
            "stopDate=$stopDate, " +
            "counters=$counters" +
            ")"
    }
}
