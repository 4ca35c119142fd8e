/*
 * Moves user sessions between a MySQL-style `sessions` table and its child `l2_sessions` table,
 * and builds the same UserSessionValue from JDBC rows, Vert.x SQL result arrays and JSON messages.
 * A load finds the session row by its (session, nas_ip, vrf) key, then uses that row's numeric
 * `id` to fetch the per-interface counters. A store upserts the session row, reads the `id` back
 * as a generated key and batch-upserts the child rows under it. The column order of the SELECT
 * constants is shared by the mappers, which read by position, so the query and every mapper must
 * change together. All dates become OffsetDateTime in the JVM default zone.
 */
package org.cyberix.softwlc.pcrf.hazelcast.user

import io.vertx.core.impl.NoStackTraceThrowable
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.kotlin.core.json.get
import io.vertx.rxjava.ext.sql.SQLConnection
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.sql.Timestamp
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Date
import java.util.LinkedHashMap
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.hazelcast.user.ResultSetExtensions.getNullableInt
import org.cyberix.softwlc.pcrf.hazelcast.user.ResultSetExtensions.getNullableLong
import org.cyberix.softwlc.pcrf.hazelcast.utils.PreparedStatementExtensions.setIntOrDefault
import org.cyberix.softwlc.pcrf.hazelcast.utils.PreparedStatementExtensions.setIntOrNull
import org.cyberix.softwlc.pcrf.hazelcast.utils.PreparedStatementExtensions.setLongOrNull
import org.cyberix.softwlc.pcrf.hazelcast.utils.PreparedStatementExtensions.setStringOrNull
import org.cyberix.softwlc.pcrf.hazelcast.utils.PreparedStatementExtensions.setTimestampOrNull
import org.intellij.lang.annotations.Language
import rx.Observable
import rx.Single

/**
 * The private constructor means no instance can be made; everything lives in the companion and
 * keeps no state between calls.
 */
class UserSessionStorageTools private constructor() {
    companion object {
        /**
         * Column order matters: `id` is column 1 and the key columns nas_ip, vrf and session are 2
         * to 4. The 34 data columns follow, from user_name at 5 to idle_timeout at 38.
         * mapResultSetToSession reads these positions 1-based and mapResultArrayToSession reads
         * them 0-based, so inserting a column here shifts both mappers.
         */
        const val LOAD_USER_SESSION_BASE_QUERY = """
            SELECT id, nas_ip, vrf, session, user_name, user_domain, l2interface, tariff, tariff_domain, ap_domain, auth_status, acct_status, 
            mac, acctinterval, session_timeout, last_activity, start_date, stop_date, auth_date,
            acctsessiontime, calledstationid, framedipaddress, framedprotocol, nasportid, nasporttype,
            acctssid, connectinfoStart, connectinfoStop, subscriber_version, advertising,
            ap_bytes_input_octets_64,ap_bytes_output_octets_64,ap_bytes_inputpacketsdrop,
            ap_bytes_outputpacketsdrop,ap_bytes_inputbytesdrop,ap_bytes_outputbytesdrop,
            ap_bytes_outputpacketlost, idle_timeout FROM sessions
        """

        /**
         * Binds the key as session, nas_ip, vrf, which is the order loadSessionByKeyWithoutL2 sets
         * its three parameters.
         */
        @Language("SQL")
        const val LOAD_USER_SESSION_BY_KEY = "\n             " + LOAD_USER_SESSION_BASE_QUERY + " WHERE session=? AND nas_ip=? AND vrf=?\n        "


        /**
         * Returns the interface name first, then seven counters. Both L2 loaders read these by
         * position: loadL2SessionsBySessionId from 1 and rxLoadL2SessionsBySessionId from 0.
         */
        @Language("SQL")
        const val LOAD_USER_L2_SESSIONS = """
            SELECT l2interface, inputoctets, outputoctets, inputpacketsdrop, outputpacketsdrop, inputbytesdrop,
            outputbytesdrop, outputpacketlost FROM l2_sessions WHERE session_id=?
        """

        /**
         * The 37 placeholders start with the key as session, vrf, nas_ip, which is not the order
         * used by the SELECT and DELETE. When a unique key already exists, every non-key column is
         * overwritten, and `id = LAST_INSERT_ID(id)` makes MySQL report the existing row's id as
         * the generated key. storeSession depends on that to link child rows to the right session
         * on an update.
         */
        @Language("SQL")
        const val INSERT_SESSION_BY_KEY_ON_DUPLICATE_UPDATE =
                """
            INSERT INTO sessions(session, vrf, nas_ip, user_name, user_domain, l2interface, tariff, tariff_domain,
             ap_domain, auth_status, acct_status, mac, acctinterval, session_timeout, last_activity, start_date, stop_date, auth_date,
             acctsessiontime, calledstationid, framedipaddress, framedprotocol,
             nasportid, nasporttype, acctssid, connectinfoStart, connectinfoStop,
             subscriber_version, advertising, ap_bytes_input_octets_64, ap_bytes_output_octets_64,
             ap_bytes_inputpacketsdrop, ap_bytes_outputpacketsdrop, ap_bytes_inputbytesdrop,
             ap_bytes_outputbytesdrop, ap_bytes_outputpacketlost, idle_timeout)
             VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
             ON DUPLICATE KEY UPDATE id = LAST_INSERT_ID(id), user_name = VALUES(user_name),
             user_domain = VALUES(user_domain),
             l2interface = VALUES(l2interface),
             tariff = VALUES(tariff),
             tariff_domain = VALUES(tariff_domain),
             ap_domain = VALUES(ap_domain),
             auth_status = VALUES(auth_status),
             acct_status = VALUES(acct_status),
             mac = VALUES(mac),
             acctinterval = VALUES(acctinterval),
             session_timeout = VALUES(session_timeout),
             last_activity = VALUES(last_activity),
             start_date = VALUES(start_date),
             stop_date = VALUES(stop_date),
             auth_date = VALUES(auth_date),
             acctsessiontime = VALUES(acctsessiontime),
             calledstationid = VALUES(calledstationid),
             framedipaddress = VALUES(framedipaddress), 
             framedprotocol = VALUES(framedprotocol),
             nasportid = VALUES(nasportid),
             nasporttype = VALUES(nasporttype),
             acctssid = VALUES(acctssid),
             connectinfoStart = VALUES(connectinfoStart), 
             connectinfoStop = VALUES(connectinfoStop),
             subscriber_version = VALUES(subscriber_version),
             advertising = VALUES(advertising),
             ap_bytes_input_octets_64 = VALUES(ap_bytes_input_octets_64),
             ap_bytes_output_octets_64 = VALUES(ap_bytes_output_octets_64),
             ap_bytes_inputpacketsdrop = VALUES(ap_bytes_inputpacketsdrop),
             ap_bytes_outputpacketsdrop = VALUES(ap_bytes_outputpacketsdrop),
             ap_bytes_inputbytesdrop = VALUES(ap_bytes_inputbytesdrop),
             ap_bytes_outputbytesdrop = VALUES(ap_bytes_outputbytesdrop),
             ap_bytes_outputpacketlost = VALUES(ap_bytes_outputpacketlost),
             idle_timeout = VALUES(idle_timeout)
        """


        /**
         * session_id and l2interface come first, and on a duplicate only the seven counters are
         * overwritten. The statement only inserts or updates, so child rows for interfaces that
         * are no longer in the map stay in the table.
         */
        @Language("SQL")
        const val UPSERT_L2_SESSION = """
            INSERT INTO l2_sessions(session_id, l2interface, inputoctets, outputoctets, inputpacketsdrop,
                outputpacketsdrop, inputbytesdrop, outputbytesdrop, outputpacketlost)
                VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE
                inputoctets = VALUES(inputoctets),
                outputoctets = VALUES(outputoctets),
                inputpacketsdrop = VALUES(inputpacketsdrop),
                outputpacketsdrop = VALUES(outputpacketsdrop),
                inputbytesdrop = VALUES(inputbytesdrop),
                outputbytesdrop = VALUES(outputbytesdrop),
                outputpacketlost = VALUES(outputpacketlost)
            """


        /**
         * Parameters follow the same session, nas_ip, vrf order as the load query, not the order
         * of the insert.
         */
        const val DELETE_SESSION_BY_KEY = "DELETE FROM sessions WHERE session=? AND nas_ip=? AND vrf=?"

        /**
         * Any failure, including SQL errors and date parse errors, is logged and thrown on, so only
         * "no such session" gives null.
         */
        fun loadUserSessionByKey(key: SessionKey, connection: Connection, logger: Logger): UserSessionValue? {
            // The load runs in two steps on the same connection: first the session row without
            // children, then the child rows found by the database id from step one.
            return try {
                val pair = loadSessionByKeyWithoutL2(key, connection)
                if (pair != null) {
                    val (sessionId, value) = pair
                    val l2Sessions = loadL2SessionsBySessionId(sessionId, connection)
                    // An empty result leaves l2interfaceSession as UserSessionValue sets it by
                    // default, instead of putting in an empty map.
                    if (l2Sessions.isNotEmpty()) {
                        value.l2interfaceSession = l2Sessions
                    }
                    value
                } else {
                    null
                }
            } catch (e: Throwable) {
                // The original exception is thrown on after logging, so callers still see its own
                // type, such as SQLException.
                logger.error("Error while load user session {}", e, key)
                throw e
            }
        }

        /**
         * Returns the table's numeric id together with the mapped value; the id is needed to find
         * child rows. It returns null when no row matches, and if several rows match, only the
         * first is used.
         */
        @Throws(SQLException::class)
        fun loadSessionByKeyWithoutL2(sessionKey: SessionKey, connection: Connection): Pair<Long, UserSessionValue>? {
            val sessionId = sessionKey.sessionId
            val nasIp = sessionKey.brasIp
            val vrf = sessionKey.vrf
            // The nested `use` blocks close the result set and then the statement, including when
            // mapping throws.
            return connection.prepareStatement(LOAD_USER_SESSION_BY_KEY).use { ps ->
                ps.setString(1, sessionId)
                ps.setString(2, nasIp)
                ps.setString(3, vrf)
                ps.executeQuery().use { resultSet ->
                    if (resultSet.next()) {
                        val id = resultSet.getLong(1) // get id
                        val value = mapResultSetToSession(resultSet) // and actually load session
                        Pair(id, value)
                    } else null
                }
            }
        }

        /**
         * The parameter indexes below must follow the column list of
         * INSERT_SESSION_BY_KEY_ON_DUPLICATE_UPDATE one for one. Child rows are written only after
         * the session row, because they need its id.
         */
        @Throws(SQLException::class)
        fun storeSession(
                key: SessionKey,
                value: UserSessionValue,
                connection: Connection
        ) {

            // RETURN_GENERATED_KEYS is needed so the id, whether new or taken from LAST_INSERT_ID
            // on update, can be read after executeUpdate.
            connection.prepareStatement(
                    INSERT_SESSION_BY_KEY_ON_DUPLICATE_UPDATE,
                    Statement.RETURN_GENERATED_KEYS
            ).use { sessionStatement ->
                sessionStatement.setString(1, key.sessionId)
                // Index 2 is vrf and index 3 is the BRAS IP, matching the insert's column order,
                // which is not the key order of the SELECT.
                sessionStatement.setString(2, key.vrf)
                sessionStatement.setString(3, key.brasIp)
                sessionStatement.setString(4, value.name)
                sessionStatement.setString(5, value.domain)
                sessionStatement.setStringOrNull(6, value.l2interface)
                sessionStatement.setStringOrNull(7, value.tariff)
                sessionStatement.setStringOrNull(8, value.tariffDomain)
                sessionStatement.setStringOrNull(9, value.apDomain)
                sessionStatement.setIntOrNull(10, value.authStatus)
                sessionStatement.setIntOrNull(11, value.acctStatus)
                sessionStatement.setStringOrNull(12, value.mac)
                sessionStatement.setIntOrNull(13, value.acctinterval)
                sessionStatement.setLongOrNull(14, value.sessionTimeout)
                sessionStatement.setTimestampOrNull(15, value.lastActivity)
                sessionStatement.setTimestampOrNull(16, value.startDate)
                sessionStatement.setTimestampOrNull(17, value.stopDate)
                sessionStatement.setTimestampOrNull(18, value.authDate)
                sessionStatement.setLongOrNull(19, value.acctSessionTime)
                sessionStatement.setStringOrNull(20, value.calledStationId)
                sessionStatement.setStringOrNull(21, value.framedIpAddress)
                sessionStatement.setStringOrNull(22, value.framedProtocol)
                sessionStatement.setStringOrNull(23, value.nasPortId)
                sessionStatement.setStringOrNull(24, value.nasPortType)
                sessionStatement.setStringOrNull(25, value.acctSsid)
                sessionStatement.setStringOrNull(26, value.connectInfoStart)
                sessionStatement.setStringOrNull(27, value.connectInfoStop)
                sessionStatement.setIntOrNull(28, value.subscriberVersion)
                // A null advertising value is written as 0, so the column never receives NULL from
                // this method.
                sessionStatement.setIntOrDefault(29, value.advertising, 0)
                // apBytesValues
                val apSessionBytes = value.apSessionBytes
                // The seven AP counters fill indexes 30 to 36 in the same order as the ap_bytes_*
                // columns; idle_timeout at 37 closes the list.
                sessionStatement.setLongOrNull(30, apSessionBytes.inputoctets)
                sessionStatement.setLongOrNull(31, apSessionBytes.outputoctets)
                sessionStatement.setLongOrNull(32, apSessionBytes.inputpacketsdrop)
                sessionStatement.setLongOrNull(33, apSessionBytes.outputpacketsdrop)
                sessionStatement.setLongOrNull(34, apSessionBytes.inputbytesdrop)
                sessionStatement.setLongOrNull(35, apSessionBytes.outputbytesdrop)
                sessionStatement.setLongOrNull(36, apSessionBytes.outputpacketlost)

                sessionStatement.setLongOrNull(37, value.idleTimeout)

                // The session row is written before any generated key is read; reading the key
                // earlier would find nothing.
                sessionStatement.executeUpdate()
                val l2interfaceSessions = value.l2interfaceSession
                // The generated key is read only when there are child entries. An empty map skips
                // all child writes and does not delete existing child rows.
                if (l2interfaceSessions.isNotEmpty()) {
                    val generatedKeys = sessionStatement.generatedKeys
                    // No generated key means the id is unknown, so the child rows cannot be
                    // linked; the method throws rather than writing them under a wrong id.
                    if (!generatedKeys.next()) {
                        throw NoStackTraceThrowable("Failed to get generated Session Id to insert l2-sessions")
                    }
                    // This is the table's numeric primary key, not key.sessionId, the string
                    // session identifier bound at index 1.
                    val sessionId: Long = generatedKeys.getLong(1)
                    connection.prepareStatement(UPSERT_L2_SESSION).use { l2SessionStatement ->
                        for ((l2Interface, userSessionL2) in l2interfaceSessions) {
                            l2SessionStatement.setLong(1, sessionId)
                            l2SessionStatement.setString(2, l2Interface)
                            l2SessionStatement.setLong(3, userSessionL2.inputoctets)
                            l2SessionStatement.setLong(4, userSessionL2.outputoctets)
                            l2SessionStatement.setLong(5, userSessionL2.inputpacketsdrop)
                            l2SessionStatement.setLong(6, userSessionL2.outputpacketsdrop)
                            l2SessionStatement.setLong(7, userSessionL2.inputbytesdrop)
                            l2SessionStatement.setLong(8, userSessionL2.outputbytesdrop)
                            l2SessionStatement.setLong(9, userSessionL2.outputpacketlost)

                            // Rows are gathered into one batch and sent together with
                            // executeBatch, so there is one round trip per store rather than one
                            // per interface.
                            l2SessionStatement.addBatch()
                        }
                        l2SessionStatement.executeBatch()
                    }
                }
            }
        }

        /**
         * Builds a map from interface name to counters. No matching rows gives an empty map. Under
         * JDBC rules, getLong returns 0 for a SQL NULL, so a missing counter reads as 0. If two
         * rows had the same interface, the later one would replace the earlier in the map.
         */
        @Throws(SQLException::class)
        fun loadL2SessionsBySessionId(
                sessionId: Long,
                connection: Connection
        ): Map<String, UserSessionL2> {
            val l2Sessions = hashMapOf<String, UserSessionL2>()
            connection.prepareStatement(LOAD_USER_L2_SESSIONS).use { ps ->
                ps.setLong(1, sessionId)
                ps.executeQuery().use { resultSet ->
                    while (resultSet.next()) {
                        val l2Interface = resultSet.getString(1)
                        // Positions 2 to 8 follow the order of the seven counter columns in
                        // LOAD_USER_L2_SESSIONS.
                        val inputOctets = resultSet.getLong(2)
                        val outputOctets = resultSet.getLong(3)
                        val inputPacketsDrop = resultSet.getLong(4)
                        val outputPacketsDrop = resultSet.getLong(5)
                        val inputBytesDrop = resultSet.getLong(6)
                        val outputBytesDrop = resultSet.getLong(7)
                        val outputPacketLost = resultSet.getLong(8)
                        val userSessionL2 = UserSessionL2()
                        userSessionL2.inputoctets = inputOctets
                        userSessionL2.outputoctets = outputOctets
                        userSessionL2.inputpacketsdrop = inputPacketsDrop
                        userSessionL2.outputpacketsdrop = outputPacketsDrop
                        userSessionL2.inputbytesdrop = inputBytesDrop
                        userSessionL2.outputbytesdrop = outputBytesDrop
                        userSessionL2.outputpacketlost = outputPacketLost
                        l2Sessions[l2Interface] = userSessionL2
                    }
                }
            }
            return l2Sessions
        }

        /**
         * The reactive form of loadL2SessionsBySessionId over a Vert.x Rx SQLConnection, with rows
         * given as 0-based JsonArrays. The filter drops a null or empty result set, flatMap emits
         * one row at a time, and toMap keys each counter set by interface name. The caller always
         * gets exactly one map, which is empty when the query returned no rows.
         */
        fun rxLoadL2SessionsBySessionId(
                sessionId: Long,
                connection: SQLConnection
        ): Single<Map<String, UserSessionL2>> {
            // The session id is passed as the only parameter in a JsonArray. Later rows with the
            // same interface name replace earlier ones in toMap, as in the JDBC version.
            return connection.rxQueryWithParams(LOAD_USER_L2_SESSIONS, JsonArray().add(sessionId))
                    .toObservable()
                    .filter { it != null && !it.results.isNullOrEmpty() }
                    .flatMap { Observable.from(it.results) }
                    .map { resArray ->
                        val l2Interface = resArray.getString(0)
                        val inputOctets = resArray.getLong(1)
                        val outputOctets = resArray.getLong(2)
                        val inputPacketsDrop = resArray.getLong(3)
                        val outputPacketsDrop = resArray.getLong(4)
                        val inputBytesDrop = resArray.getLong(5)
                        val outputBytesDrop = resArray.getLong(6)
                        val outputPacketLost = resArray.getLong(7)
                        val userSessionL2 = UserSessionL2()
                        userSessionL2.inputoctets = inputOctets
                        userSessionL2.outputoctets = outputOctets
                        userSessionL2.inputpacketsdrop = inputPacketsDrop
                        userSessionL2.outputpacketsdrop = outputPacketsDrop
                        userSessionL2.inputbytesdrop = inputBytesDrop
                        userSessionL2.outputbytesdrop = outputBytesDrop
                        userSessionL2.outputpacketlost = outputPacketLost
                        l2Interface to userSessionL2
                    }.toMap({ it.first }, { it.second }).switchIfEmpty(Observable.just(LinkedHashMap<String, UserSessionL2>()))
                    .toSingle()
        }

        /**
         * Converts the epoch milliseconds of a JDBC Timestamp to an OffsetDateTime in the JVM
         * default zone. The offset is the one that zone has at that instant, so a row can show a
         * different offset from another row on the other side of a daylight-saving change.
         */
        private fun lookupOffsetDate(timestamp: Timestamp?): OffsetDateTime? =
                if (timestamp != null) {
                    val instant = Instant.ofEpochMilli(timestamp.time)
                    OffsetDateTime.ofInstant(instant, ZoneId.systemDefault())
                } else null

        /**
         * An ISO string with an offset, or without one (the JDBC client's form of a DATETIME read
         * as LocalDateTime), taken in the JVM default zone like the Timestamp variant.
         */
        private fun lookupOffsetDate(dateTime: String?): OffsetDateTime? =
                if (dateTime != null) {
                    // The offset form is tried first. If that parse throws, the string is read as
                    // a local date-time. If that also fails, the second DateTimeParseException
                    // goes to the caller.
                    runCatching { OffsetDateTime.parse(dateTime) }.getOrElse { LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toOffsetDateTime() }
                } else null

        /**
         * The cursor must already be on a row of LOAD_USER_SESSION_BASE_QUERY. Columns 1 to 4 (id
         * and key) are skipped, so the returned value holds no key; callers keep the key
         * separately. Columns for nullable fields go through getNullableInt/getNullableLong, while
         * acctsessiontime and the AP counters use getLong.
         */
        fun mapResultSetToSession(resultSet: ResultSet): UserSessionValue {
            val username: String? = resultSet.getString(5)
            val userDomain = resultSet.getString(6)
            val l2Interface: String? = resultSet.getString(7)
            val tariff: String? = resultSet.getString(8)
            val tariffDomain: String? = resultSet.getString(9)
            val apDomain: String? = resultSet.getString(10)
            val authStatus: Int? = resultSet.getNullableInt(11)
            val acctStatus: Int? = resultSet.getNullableInt(12)
            val mac: String? = resultSet.getString(13)
            val acctInterval: Int? = resultSet.getNullableInt(14)
            val sessionTimeout: Long? = resultSet.getNullableLong(15)
            val lastActivity: OffsetDateTime? = lookupOffsetDate(resultSet.getTimestamp(16))
            val startDate: OffsetDateTime? = lookupOffsetDate(resultSet.getTimestamp(17))
            val stopDate: OffsetDateTime? = lookupOffsetDate(resultSet.getTimestamp(18))
            val authDate: OffsetDateTime? = lookupOffsetDate(resultSet.getTimestamp(19))
            // getLong gives 0 for a SQL NULL, so a missing session time is read back as 0, not
            // null.
            val acctSessionTime: Long = resultSet.getLong(20)
            val calledStationId = resultSet.getString(21)
            val framedIpAddress = resultSet.getString(22)
            val framedProtocol = resultSet.getString(23)
            val nasPortId = resultSet.getString(24)
            val nasPortType = resultSet.getString(25)
            val acctSsid = resultSet.getString(26)
            val connectInfoStart = resultSet.getString(27)
            val connectInfoStop = resultSet.getString(28)
            val subscriberVersion: Int? = resultSet.getNullableInt(29)
            // JDBC getBoolean gives false for NULL, and the flag is stored back as 1 or 0 at the
            // end of this method, so a NULL column comes back as advertising 0.
            val advertising = resultSet.getBoolean(30)
            val apBytesInputOctets64: Long = resultSet.getLong(31)
            val apBytesOutputOctets64: Long = resultSet.getLong(32)
            val apBytesInputPacketsDrop: Long = resultSet.getLong(33)
            val apBytesOutputPacketsDrop: Long = resultSet.getLong(34)
            val apBytesInputBytesDrop: Long = resultSet.getLong(35)
            val apBytesOutputBytesDrop: Long = resultSet.getLong(36)
            val apBytesOutputPacketsLost: Long = resultSet.getLong(37)

            val idleTimeout: Long? = resultSet.getNullableLong(38)

            // The seven AP counter columns are grouped into one UserSessionL2, in column order,
            // through setAll.
            val apBytes = UserSessionL2()
            apBytes.setAll(
                    apBytesInputOctets64,
                    apBytesOutputOctets64,
                    apBytesInputPacketsDrop,
                    apBytesOutputPacketsDrop,
                    apBytesInputBytesDrop,
                    apBytesOutputBytesDrop,
                    apBytesOutputPacketsLost
            )
            return UserSessionValue().also {
                it.apSessionBytes = apBytes
                it.name = username
                it.domain = userDomain
                it.l2interface = l2Interface
                it.tariff = tariff
                it.tariffDomain = tariffDomain
                it.apDomain = apDomain
                it.authStatus = authStatus
                it.acctStatus = acctStatus
                it.mac = mac
                it.acctinterval = acctInterval
                it.sessionTimeout = sessionTimeout
                it.idleTimeout = idleTimeout
                it.lastActivity = lastActivity
                it.startDate = startDate
                it.stopDate = stopDate
                it.authDate = authDate
                it.acctSessionTime = acctSessionTime
                it.calledStationId = calledStationId
                it.framedIpAddress = framedIpAddress
                it.framedProtocol = framedProtocol
                it.nasPortId = nasPortId
                it.nasPortType = nasPortType
                it.acctSsid = acctSsid
                it.connectInfoStart = connectInfoStart
                it.connectInfoStop = connectInfoStop
                it.subscriberVersion = subscriberVersion
                it.advertising = if (advertising) 1 else 0
            }
        }

        /**
         * Reads the same columns as mapResultSetToSession, but from a Vert.x SQL result row, so
         * every index is one lower (4 here is user_name, column 5 there). Numbers arrive as boxed
         * values, so acctsessiontime and the AP counters stay null for SQL NULL instead of
         * becoming 0 as they do in the JDBC mapper.
         */
        fun mapResultArrayToSession(resultArray: JsonArray): UserSessionValue {
            val username: String? = resultArray.getString(4)
            val userDomain = resultArray.getString(5)
            val l2Interface: String? = resultArray.getString(6)
            val tariff: String? = resultArray.getString(7)
            val tariffDomain: String? = resultArray.getString(8)
            val apDomain: String? = resultArray.getString(9)
            val authStatus: Int? = resultArray.getInteger(10)
            val acctStatus: Int? = resultArray.getInteger(11)
            val mac: String? = resultArray.getString(12)
            val acctInterval: Int? = resultArray.getInteger(13)
            val sessionTimeout: Long? = resultArray.getLong(14)
            // This client gives date columns as strings, so they go through the String overload of
            // lookupOffsetDate, which accepts strings with or without an offset.
            val lastActivity: OffsetDateTime? = lookupOffsetDate(resultArray.getString(15))
            val startDate: OffsetDateTime? = lookupOffsetDate(resultArray.getString(16))
            val stopDate: OffsetDateTime? = lookupOffsetDate(resultArray.getString(17))
            val authDate: OffsetDateTime? = lookupOffsetDate(resultArray.getString(18))
            // Nullable here, unlike the non-null Long read by getLong in mapResultSetToSession.
            val acctSessionTime: Long? = resultArray.getLong(19)
            val calledStationId = resultArray.getString(20)
            val framedIpAddress = resultArray.getString(21)
            val framedProtocol = resultArray.getString(22)
            val nasPortId = resultArray.getString(23)
            val nasPortType = resultArray.getString(24)
            val acctSsid = resultArray.getString(25)
            val connectInfoStart = resultArray.getString(26)
            val connectInfoStop = resultArray.getString(27)
            val subscriberVersion: Int? = resultArray.getInteger(28)
            // The driver may give the flag as a boolean or as a number
            val advertising = resultArray.getValue(29).let { it == true || it is Number && it.toInt() != 0 }
            // These nullable counters are passed as they are to setAll; whatever it does with
            // nulls decides the stored counters.
            val apBytesInputOctets64: Long? = resultArray.getLong(30)
            val apBytesOutputOctets64: Long? = resultArray.getLong(31)
            val apBytesInputPacketsDrop: Long? = resultArray.getLong(32)
            val apBytesOutputPacketsDrop: Long? = resultArray.getLong(33)
            val apBytesInputBytesDrop: Long? = resultArray.getLong(34)
            val apBytesOutputBytesDrop: Long? = resultArray.getLong(35)
            val apBytesOutputPacketsLost: Long? = resultArray.getLong(36)
            val idleTimeout: Long? = resultArray.getLong(37)

            val apBytes = UserSessionL2()
            apBytes.setAll(
                    apBytesInputOctets64,
                    apBytesOutputOctets64,
                    apBytesInputPacketsDrop,
                    apBytesOutputPacketsDrop,
                    apBytesInputBytesDrop,
                    apBytesOutputBytesDrop,
                    apBytesOutputPacketsLost
            )
            return UserSessionValue().also {
                it.apSessionBytes = apBytes
                it.name = username
                it.domain = userDomain
                it.l2interface = l2Interface
                it.tariff = tariff
                it.tariffDomain = tariffDomain
                it.apDomain = apDomain
                it.authStatus = authStatus
                it.acctStatus = acctStatus
                it.mac = mac
                it.acctinterval = acctInterval
                it.sessionTimeout = sessionTimeout
                it.idleTimeout = idleTimeout
                it.lastActivity = lastActivity
                it.startDate = startDate
                it.stopDate = stopDate
                it.authDate = authDate
                it.acctSessionTime = acctSessionTime
                it.calledStationId = calledStationId
                it.framedIpAddress = framedIpAddress
                it.framedProtocol = framedProtocol
                it.nasPortId = nasPortId
                it.nasPortType = nasPortType
                it.acctSsid = acctSsid
                it.connectInfoStart = connectInfoStart
                it.connectInfoStop = connectInfoStop
                it.subscriberVersion = subscriberVersion
                it.advertising = if (advertising) 1 else 0
            }
        }

        /**
         * Builds a session from a JSON message whose keys are the names of JsonMsgLabel constants.
         * A missing key leaves that field null, or at its default for ap_bytes and l2_bytes. The
         * key columns are not read here, so the caller supplies the SessionKey separately.
         */
        fun valueFromJson(json: JsonObject): UserSessionValue {
            val usv = UserSessionValue()
            usv.name = json.getString(JsonMsgLabel.user_name.name)
            usv.domain = json.getString(JsonMsgLabel.user_domain.name)
            usv.l2interface = json.getString(JsonMsgLabel.l2interface.name)
            usv.tariff = json.getString(JsonMsgLabel.tariff.name)
            usv.tariffDomain = json.getString(JsonMsgLabel.tariff_domain.name)
            usv.apDomain = json.getString(JsonMsgLabel.ap_domain.name)
            // lookupInteger accepts any of the four boxed number types and gives null for a
            // missing key or a value of another type, such as a numeric string.
            usv.authStatus = json.lookupInteger(JsonMsgLabel.auth_status.name)
            usv.acctStatus = json.lookupInteger(JsonMsgLabel.acct_status.name)
            usv.mac = json.getString(JsonMsgLabel.mac.name)
            usv.acctinterval = json.lookupInteger(JsonMsgLabel.acctinterval.name)
            usv.sessionTimeout = json.lookupLong(JsonMsgLabel.session_timeout.name)
            usv.idleTimeout = json.lookupLong(JsonMsgLabel.idle_timeout.name)
            // lookupDate accepts a Date or an ISO string with an offset. A string without an
            // offset makes OffsetDateTime.parse throw, so this method fails rather than leaving
            // the field null.
            usv.lastActivity = json.lookupDate(JsonMsgLabel.last_activity.name)
            usv.startDate = json.lookupDate(JsonMsgLabel.start_date.name)
            usv.stopDate = json.lookupDate(JsonMsgLabel.stop_date.name)
            usv.authDate = json.lookupDate(JsonMsgLabel.auth_date.name)
            usv.acctSessionTime = json.lookupLong(JsonMsgLabel.acctsessiontime.name)
            usv.calledStationId = json.getString(JsonMsgLabel.calledstationid.name)
            usv.framedIpAddress = json.getString(JsonMsgLabel.framedipaddress.name)
            usv.framedProtocol = json.getString(JsonMsgLabel.framedprotocol.name)
            usv.nasPortId = json.getString(JsonMsgLabel.nasportid.name)
            usv.nasPortType = json.getString(JsonMsgLabel.nasporttype.name)
            usv.acctSsid = json.getString(JsonMsgLabel.acctssid.name)
            usv.connectInfoStart = json.getString(JsonMsgLabel.connectinfoStart.name)
            usv.connectInfoStop = json.getString(JsonMsgLabel.connectinfoStop.name)
            usv.subscriberVersion = json.lookupInteger(JsonMsgLabel.subscriber_version.name)
            // Left null when absent; storeSession then writes 0 for it through setIntOrDefault.
            usv.advertising = json.lookupInteger(JsonMsgLabel.advertising.name)

            // apSessionBytes is replaced only when the key exists, so a message without ap_bytes
            // keeps the UserSessionValue default.
            if (json.containsKey(JsonMsgLabel.ap_bytes.name)) {
                usv.apSessionBytes = lookupBytes(json.map, JsonMsgLabel.ap_bytes.name)
            }

            // The value may be a JsonArray of JsonObjects or a plain List of Maps, depending on
            // how the JsonObject was built. Any other type still replaces l2interfaceSession with
            // an empty map, because the assignment below runs whenever the key exists. When two
            // entries have the same interface, the later one wins.
            if (json.containsKey(JsonMsgLabel.l2_bytes.name)) {
                val l2obj = json.get<Any?>(JsonMsgLabel.l2_bytes.name)
                val l2Sessions = hashMapOf<String, UserSessionL2>()
                if (l2obj is JsonArray) {
                    for (jsonArrayItem in l2obj) {
                        // Entries that are not objects, or that have no l2interface, are skipped
                        // without error.
                        val l2Session = jsonArrayItem as? JsonObject ?: continue
                        val key = l2Session.getString(JsonMsgLabel.l2interface.name) ?: continue
                        val us2 = UserSessionL2()
                        us2.setFromJson(l2Session)
                        l2Sessions[key] = us2
                    }
                } else if (l2obj is List<*>) {
                    for (jsonArrayItem in l2obj) {
                        val l2Session = jsonArrayItem as? Map<*, *> ?: continue

                        // toString lets a non-string interface name in a raw map, such as a
                        // number, still serve as the key.
                        val key = l2Session[JsonMsgLabel.l2interface.name]?.toString() ?: continue
                        val us2 = UserSessionL2()
                        us2.setFromMap(l2Session)
                        l2Sessions[key] = us2
                    }
                }
                // Runs whenever the key exists, even when nothing usable was found and the map is
                // empty.
                usv.l2interfaceSession = l2Sessions
            }
            return usv
        }

        // конвертация из мапы в UserSessionL2
        private fun lookupBytes(doc: Map<*, *>, key: String): UserSessionL2 {
            // The stored value may be a JsonObject or a raw Map. JsonObject does not implement
            // Map, so at most one of the two lets runs. Any other type, or no value, returns
            // counters as UserSessionL2 sets them by default.
            val apBytes = UserSessionL2()
            val o = doc[key]
            (o as? JsonObject)?.let { apBytes.setFromJson(it) }
            (o as? Map<*, *>)?.let { apBytes.setFromMap(it) }
            return apBytes
        }

        /**
         * A Date, which is possible only when the JsonObject's map was filled directly, is taken
         * in the JVM default zone. A String must carry an offset, otherwise parse throws. A
         * missing key or any other type gives null.
         */
        private fun JsonObject.lookupDate(key: String): OffsetDateTime? {
            val dateObject = get<Any>(key)
            return when (dateObject) {
                is Date -> OffsetDateTime.ofInstant(dateObject.toInstant(), ZoneId.systemDefault())
                is String -> OffsetDateTime.parse(dateObject)
                else -> null
            }

        }

        /**
         * Long, Double and Float are narrowed to Int: a Double of 2.9 becomes 2, and a Long of
         * 4294967297 wraps to 1, because toInt keeps only the low 32 bits.
         */
        private fun JsonObject.lookupInteger(key: String): Int? {
            val iobject = get<Any>(key)
            return when (iobject) {
                is Int -> iobject
                is Long -> iobject.toInt()
                is Double -> iobject.toInt()
                is Float -> iobject.toInt()
                else -> null
            }
        }


        /**
         * Int widens exactly, while Double and Float are truncated toward zero: 1500.7 becomes
         * 1500. A missing key or any other type, such as a numeric string, gives null.
         */
        private fun JsonObject.lookupLong(key: String): Long? {
            val iobject = get<Any>(key)
            return when (iobject) {
                is Long -> iobject
                is Int -> iobject.toLong()
                is Double -> iobject.toLong()
                is Float -> iobject.toLong()
                else -> null
            }
        }
    }
}
