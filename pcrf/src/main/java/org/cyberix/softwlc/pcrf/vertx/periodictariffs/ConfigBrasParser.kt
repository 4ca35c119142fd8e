/*
 * Reads the BRAS update interval and its time unit from the configuration, falling back to the
 * PcrfConst defaults. load must run before timeUnit is read, or the lateinit property throws. A
 * missing interval falls back to the default number, and a missing or unknown unit name falls back
 * to the default unit.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs

import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory

import java.time.temporal.ChronoUnit

import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

class ConfigBrasParser() {
    private val logger = LoggerFactory.getLogger(ConfigBrasParser::class.java)

    // Update interval value, measured in timeUnit
    var interval = 0L
    // Unit of the update interval
    lateinit var timeUnit : ChronoUnit

    fun load(config: JsonObject) {
        // The dotted name is looked up as a single key, not as a nested path. If that key is
        // absent, the whole default object is used.
        val needfulConfig = config.getJsonObject("bras.cron.update.interval", PcrfConst.BRAS_CRON_UPDATE_INTERVAL_DEFAULT)
        val configInterval = needfulConfig.getInteger(JsonMsgLabel.interval.name)
        // For example, {"interval": 5} gives 5L, and an absent interval gives the default's
        // interval.
        interval = if(configInterval != null) {
            configInterval.toLong()
        } else {
            logger.error("Error loading config: Interval is absent, using default value")
            PcrfConst.BRAS_CRON_UPDATE_INTERVAL_DEFAULT.getInteger(JsonMsgLabel.interval.name)!!.toLong()
        }

        val stringUnit = needfulConfig.getString(JsonMsgLabel.unit.name)
        timeUnit = try {
            // valueOf is case-sensitive, so "minutes" becomes MINUTES. A null unit throws
            // NullPointerException at toUpperCase, which the second catch handles.
            ChronoUnit.valueOf(stringUnit.toUpperCase())
        } catch (e: IllegalArgumentException) {
            logger.error("Error loading config: Unknown time unit in config: {}. Using default", stringUnit)
            ChronoUnit.valueOf( PcrfConst.BRAS_CRON_UPDATE_INTERVAL_DEFAULT.getString(JsonMsgLabel.unit.name) )
        } catch (e: NullPointerException) {
            logger.error("Error loading config: Unknown time unit in config: {}. Using default", stringUnit)
            ChronoUnit.valueOf( PcrfConst.BRAS_CRON_UPDATE_INTERVAL_DEFAULT.getString(JsonMsgLabel.unit.name) )
        }
    }

}
