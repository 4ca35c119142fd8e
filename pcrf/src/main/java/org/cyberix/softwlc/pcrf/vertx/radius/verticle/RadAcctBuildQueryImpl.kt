/*
 * Builds the parameterised SQL insert for the radacct table and the matching argument array for
 * one accounting record. The column list, the "?" placeholders and the argument values all walk
 * radacctFields in the same order, so the i-th placeholder binds the i-th value. getInsertQuery
 * gives the statement text, which is the same on every call. appendArgs fills the values from the
 * accounting JSON message and the cached user session, using the current time for the update and
 * stop columns.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Arrays
import java.util.EnumSet
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixSsidSecurity
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixSsidType
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.freeradius.FreeradConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

class RadAcctBuildQueryImpl : RadAcctBuildQuery {
    /**
     * Interval in seconds, used for acctinterval only when neither the session nor the message
     * carries one.
     */
    private var defaultIntervalS = PcrfConst.DEFAULT_INTERVAL_S_DEFAULT
    /**
     * Local wall-clock format with no zone, so timestamps are written in the JVM's default zone.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val logger = LoggerFactory.getLogger(RadAcctBuildQueryImpl::class.java)
    /**
     * Columns written by the insert, in enum declaration order, which EnumSet iteration keeps;
     * groupname, xascendsessionsvrkey and radacctid are left out and so get no placeholder or
     * argument.
     */
    private var radacctFields: Array<FreeradConst.AcctFields>

    companion object {
        private const val BR_OPEN = " ("
        private const val SEP = ", "
        private const val BR_CLOSE = ") "
        private const val VALUES = "values ("
        private const val INSERT_INTO_RADACCT = "insert into radacct"
    }

    init {
        // Every enum constant is included at first, so a newly added constant is inserted unless
        // it is removed here, and it falls into appendArgs' else branch unless it gets its own
        // case.
        val allRadacct = EnumSet.allOf(FreeradConst.AcctFields::class.java)
        allRadacct.run {
            remove(FreeradConst.AcctFields.groupname)
            remove(FreeradConst.AcctFields.xascendsessionsvrkey)
            remove(FreeradConst.AcctFields.radacctid)
        }
        radacctFields = allRadacct.toTypedArray()
    }

    /**
     * Appends the parenthesised column list, with each field rendered by its enum name; for fields
     * a, b, c it appends " (a, b, c) ".
     */
    override fun StringBuilder.appendNames() {
        append(BR_OPEN)
        val last = radacctFields.size - 1
        radacctFields.forEachIndexed { index, acctFields ->
            if (index < last) {
                append(acctFields).append(SEP)
            }
            else
                append(radacctFields[radacctFields.size - 1])
        }
        append(BR_CLOSE)
    }

    /**
     * Appends one "?" per column, comma-separated; for three fields it appends "values (?, ?, ?)
     * ", which lines up with appendNames.
     */
    override fun StringBuilder.appendValues() {
        append(VALUES)
        radacctFields.mapIndexed { index, _ ->
            append('?')
            if (index + 1 < radacctFields.size) {
                append(SEP)
            }
        }
        append(") ")
    }

    /**
     * Reads a string field and truncates it to the column width, so with max 5 the value "abcdefg"
     * becomes "abcde".
     */
    private fun getString(json: JsonObject, name: String, defVal: String, max: Int): String {
        // The elvis also turns a null result into defVal, so the result is never null.
        var value = json.getString(name, defVal) ?: defVal
        if (value.length > max)
            return value.substring(0, max)
        return value
    }

    /**
     * Returns one value per radacctFields entry, in column order, ready to bind to
     * getInsertQuery's placeholders. Text fields default to "" and numeric fields default to 0
     * when absent.
     */
    override fun appendArgs(o: JsonObject, lruSession: UserSessionValue): JsonArray {
        val array = JsonArray()
        try {
            // One timestamp is taken for the whole row, so the update time, the stop time and the
            // session-time end all match.
            val now = ZonedDateTime.now()
            radacctFields.forEach {
                when (it) {
                    FreeradConst.AcctFields.acctsessionid -> {
                        array.add(getString(o, JsonMsgLabel.session.name, "", it.max))
                    }
                    FreeradConst.AcctFields.acctuniqueid -> {
                        array.add(getString(o, JsonMsgLabel.acctuniqueid.name, "", it.max))
                    }
                    FreeradConst.AcctFields.username -> {
                        array.add(getString(o, JsonMsgLabel.user_name.name, "", it.max))
                    }
                    FreeradConst.AcctFields.domain -> {
                        // The domain is stored with its characters in reverse order, so "ab.c"
                        // becomes "c.ba".
                        array.add(StringBuffer(getString(o, JsonMsgLabel.user_domain.name,"", it.max)).reverse())
                    }
                    FreeradConst.AcctFields.realm -> {
                        array.add(getString(o, JsonMsgLabel.realm.name, "", it.max))
                    }
                    FreeradConst.AcctFields.nasipaddress -> {
                        array.add(getString(o, JsonMsgLabel.nas_ip.name, "", it.max))
                    }
                    FreeradConst.AcctFields.nasportid -> {
                        array.add(getString(o, JsonMsgLabel.nasportid.name, "", it.max))
                    }
                    FreeradConst.AcctFields.nasporttype -> {
                        array.add(getString(o, JsonMsgLabel.nasporttype.name, "", it.max))
                    }
                    FreeradConst.AcctFields.acctstarttime -> {
                        lruSession.startDate.let { date ->
                            if (date != null) {
                                // The session start is converted to the same default zone as now
                                // before formatting.
                                array.add(formatter.format(date.atZoneSameInstant(ZoneId.systemDefault())))
                            } else {
                                // With no start date in the session, the start time equals the
                                // stop time.
                                array.add(formatter.format(now))
                            }
                        }
                    }
                    FreeradConst.AcctFields.acctupdatetime -> {
                        array.add(formatter.format(now))
                    }
                    FreeradConst.AcctFields.acctstoptime -> {
                        // The stop time and the update time both take the moment of this call.
                        array.add(formatter.format(now))
                    }
                    FreeradConst.AcctFields.acctsessiontime -> {
                        // Session time is now minus start in whole seconds; a start of 1000 and a
                        // now of 1600 give 600, and a missing start gives 0.
                        val start = lruSession.startDate?.toEpochSecond() ?: now.toEpochSecond()
                        // A start lying after now would give a negative value, which is clamped to
                        // 0.
                        array.add(clampToUInt(now.toEpochSecond() - start))
                    }
                    FreeradConst.AcctFields.acctauthentic -> {
                        array.add(getString(o, JsonMsgLabel.acctauthentic.name, "", it.max))
                    }
                    FreeradConst.AcctFields.connectinfo_start -> {
                        // The start-specific key wins when present; otherwise the generic
                        // connectinfo value is used. The stop case below works the same way.
                        if (o.containsKey(JsonMsgLabel.connectinfoStart.name))
                            array.add(getString(o, JsonMsgLabel.connectinfoStart.name, "", it.max))
                        else
                            array.add(getString(o, JsonMsgLabel.connectinfo.name, "", it.max))
                    }
                    FreeradConst.AcctFields.connectinfo_stop -> {
                        if (o.containsKey(JsonMsgLabel.connectinfoStop.name))
                            array.add(getString(o, JsonMsgLabel.connectinfoStop.name, "", it.max))
                        else
                            array.add(getString(o, JsonMsgLabel.connectinfo.name, "", it.max))
                    }
                    FreeradConst.AcctFields.acctinputoctets -> {
                        // Octet counters come from the 64-bit message fields, and negative values
                        // are stored as 0.
                        val value = o.getLong(JsonMsgLabel.input_octets_64.name, 0)
                        array.add(clampToUInt(value))
                    }
                    FreeradConst.AcctFields.acctoutputoctets -> {
                        val value = o.getLong(JsonMsgLabel.output_octets_64.name, 0)
                        array.add(clampToUInt(value))
                    }
                    FreeradConst.AcctFields.calledstationid -> {
                        // A MAC address is passed through MacUtils formatting when present; when
                        // it is absent, an empty string is added instead.
                        o.getString(JsonMsgLabel.calledstationid.name)?.let {
                            array.add(MacUtils.radiusFormatMac(it))

                        } ?: array.add("")
                    }
                    FreeradConst.AcctFields.callingstationid -> {
                        o.getString(JsonMsgLabel.callingstationid.name)?.let {
                            array.add(MacUtils.radiusFormatMac(it))

                        } ?: array.add("")
                    }
                    FreeradConst.AcctFields.acctterminatecause -> {
                        array.add(getString(o, JsonMsgLabel.acctterminatecause.name, "", it.max))
                    }
                    FreeradConst.AcctFields.servicetype -> {
                        // Service type is always written as an empty string, whatever the message
                        // holds.
                        array.add("")
                    }
                    FreeradConst.AcctFields.framedprotocol -> {
                        array.add(getString(o, JsonMsgLabel.framedprotocol.name, "", it.max))
                    }
                    FreeradConst.AcctFields.framedipaddress -> {
                        array.add(getString(o, JsonMsgLabel.framedipaddress.name, "", it.max))
                    }
                    FreeradConst.AcctFields.inputpacketsdrop -> {
                        val value = o.getLong(JsonMsgLabel.inputpacketsdrop.name, 0)
                        array.add(clampToUInt(value))
                    }
                    FreeradConst.AcctFields.outputpacketsdrop -> {
                        val value = o.getLong(JsonMsgLabel.outputpacketsdrop.name, 0)
                        array.add(clampToUInt(value))
                    }
                    FreeradConst.AcctFields.inputbytesdrop -> {
                        val value = o.getLong(JsonMsgLabel.inputbytesdrop.name, 0)
                        array.add(clampToUInt(value))
                    }
                    FreeradConst.AcctFields.outputbytesdrop -> {
                        val value = o.getLong(JsonMsgLabel.outputbytesdrop.name, 0)
                        array.add(clampToUInt(value))
                    }
                    FreeradConst.AcctFields.outputpacketlost -> {
                        val value = o.getLong(JsonMsgLabel.outputpacketlost.name, 0)
                        array.add(clampToUInt(value))
                    }
                    FreeradConst.AcctFields.acctstartdelay -> {
                        // The start delay and the stop delay below both come from the same
                        // acctdelay message field.
                        val value = o.getLong(JsonMsgLabel.acctdelay.name, 0)
                        array.add(clampToUInt(value))
                    }
                    FreeradConst.AcctFields.acctstopdelay -> {
                        val value = o.getLong(JsonMsgLabel.acctdelay.name, 0)
                        array.add(clampToUInt(value))
                    }
                    FreeradConst.AcctFields.acctl2interface -> {
                        array.add(getString(o, JsonMsgLabel.l2interface.name, "", it.max))
                    }
                    FreeradConst.AcctFields.acctapdomain -> {
                        // The AP domain is character-reversed in the same way as the user domain.
                        array.add(StringBuffer(getString(o, JsonMsgLabel.ap_domain.name,"", it.max)).reverse())
                    }
                    FreeradConst.AcctFields.acctapid -> {
                        array.add(getString(o, JsonMsgLabel.ap_id.name, "", it.max))
                    }
                    FreeradConst.AcctFields.acctssid -> {
                        array.add(getString(o, JsonMsgLabel.ssid_name.name, "", it.max))
                    }
                    FreeradConst.AcctFields.acctinterval -> {
                        // Precedence is the session's stored interval, then the message value,
                        // then defaultIntervalS.
                        val storedInterval = lruSession.acctinterval ?:
                            o.getInteger(JsonMsgLabel.acctinterval.name) ?:
                            defaultIntervalS
                        array.add(clampToUInt(storedInterval))
                    }
                    FreeradConst.AcctFields.security -> {
                        // When the key is absent, the library constants for plain-text security
                        // and the hotspot SSID type are used as defaults.
                        val value = o.getLong(JsonMsgLabel.ssid_security.name, Attr_CyberixSsidSecurity.PlainText)
                        array.add(value!!)
                    }
                    FreeradConst.AcctFields.ssidtype -> {
                        val value = o.getLong(JsonMsgLabel.ssid_type.name, Attr_CyberixSsidType.Hotspot)
                        array.add(value!!)
                    }
                    else -> {
                        // A null is added so that the argument count still matches the placeholder
                        // count for any field without a case.
                        array.addNull()
                        logger.error("Unsupported field '{}'", it)
                    }
                }
            }
        }
        catch (e: Exception) {
            // On any exception the error is logged and the array filled so far is returned, so it
            // may hold fewer values than there are placeholders.
            logger.error("Error while process arguments {} for {}", e,
                    *listOf(Arrays.toString(radacctFields), o).toTypedArray())
        }
        logger.debug("Args: {}", array)
        return array
    }

    /**
     * Produces "insert into radacct (col1, ..., colN) values (?, ..., ?) ". The names must be
     * appended before the values for the SQL to be valid.
     */
    override fun getInsertQuery(): String {
        val builder = StringBuilder(INSERT_INTO_RADACCT)
        builder.appendNames()
        builder.appendValues()
        return builder.toString()
    }

    /**
     * This clamp only raises negatives to 0; it sets no upper limit, so -5 becomes 0 and
     * 5000000000 stays as it is.
     */
    private fun clampToUInt(number: Long): Long = if (number < 0) 0 else number
    private fun clampToUInt(number: Int): Int = if (number < 0) 0 else number
}
