/*
 * Reads the tariff update interval and time unit from the "tariffs.update.interval" config object
 * and validates them. A missing, unparsable or out-of-range value makes both fields fall back to
 * the PcrfConst defaults, with an error logged. load is the only builder, and every path through
 * it sets both fields before returning. CheckStateVerticle calls load for each timer scheduling
 * and each cron window check.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs;

import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.time.temporal.ChronoUnit;
import java.util.regex.Pattern;

import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * класс для хранения и проверки корректности параметров обновления тарифных планов.
 * При некорректных значениях логируется ошибка и в интервал и единицу измерения присваиваются значения по умолчанию
 * */
class Config {
    public static final Logger logger = LoggerFactory.getLogger(Config.class);

    private ChronoUnit timeUnit;
    private long interval;

    /**
     * With matches(), the whole unit, after upper-casing, must be exactly MINUTES, HOURS or DAYS.
     * For example, "Minutes" passes and "MINUTE" does not.
     */
    private static final Pattern PATTERN = Pattern.compile("\\b(MINUTES|HOURS|DAYS)\\b");
    private static final String DEFAULT_TARIFF_CONFIG_MESSAGE = PcrfConst.DEFAULT_TARIFFS_UPDATE_INTERVAL_VALUE + " " + PcrfConst.DEFAULT_TARIFFS_UPDATE_UNIT_VALUE;
    private static final String UNIT_LOG_MESSAGE = "Error loading config: Unknown time unit in config: {}. Using default values: " + DEFAULT_TARIFF_CONFIG_MESSAGE;
    private static final String INTERVAL_LOG_MESSAGE = "Error loading config: Interval is invalid: {}. Using default values: " + DEFAULT_TARIFF_CONFIG_MESSAGE;

    public static Config load(JsonObject config) {
        Config c = new Config();
        // A missing object is replaced by PcrfConst.TARIFFS_UPDATE_INTERVAL_DEFAULT.
        JsonObject needfulConfig = config.getJsonObject("tariffs.update.interval", PcrfConst.TARIFFS_UPDATE_INTERVAL_DEFAULT);
        try {
            String configUnit = needfulConfig.getString(JsonMsgLabel.unit.name());
            // Going through toString accepts both 5 and "5". A value of 5.0 becomes "5.0" and
            // fails parseInt, and a missing interval throws on null; both cases land in the catch
            // and get defaults.
            String intervalStr = needfulConfig.getValue(JsonMsgLabel.interval.name()).toString();
            int configInterval = Integer.parseInt(intervalStr);
            setTariffConfig(c, configInterval, configUnit);
        } catch (Exception e) {
            logger.error("Error loading config. Maybe value is invalid (Class cast error). Using default" +
                    DEFAULT_TARIFF_CONFIG_MESSAGE);
            setDefaultTariffConfig(c);
        }
        return c;
    }

    private static void setDefaultTariffConfig(Config config) {
        config.timeUnit = ChronoUnit.valueOf(PcrfConst.DEFAULT_TARIFFS_UPDATE_UNIT_VALUE);
        config.interval = PcrfConst.DEFAULT_TARIFFS_UPDATE_INTERVAL_VALUE;
    }

    private static void setTariffConfig(Config config, Integer configInterval, String configUnit) {
        String upperCaseUnit = configUnit.toUpperCase();
        if (checkTariffConfig(configInterval, upperCaseUnit)) {
            config.interval = configInterval;
            config.timeUnit = ChronoUnit.valueOf(upperCaseUnit);
        } else {
            setDefaultTariffConfig(config);
        }
    }

    /**
     * Both checks always run. When both fail, only the unit error is logged.
     */
    private static boolean checkTariffConfig(Integer configInterval, String configUnit) {
        boolean unitIsOk = checkConfigTariffUnit(configUnit);
        boolean intervalIsOk = checkConfigTariffInterval(configInterval, configUnit);
        if (!unitIsOk) {
            logger.error(UNIT_LOG_MESSAGE, configUnit);
        } else if (!intervalIsOk) {
            logger.error(INTERVAL_LOG_MESSAGE, configInterval);
        }
        return unitIsOk && intervalIsOk;
    }

    private static boolean checkConfigTariffUnit(String configUnit) {
        return configUnit != null && PATTERN.matcher(configUnit).matches();
    }

    private static boolean checkConfigTariffInterval(Integer interval, String unit) {
        // Each bound limits the interval to one day: 1 to 1440 for TARIFF_MINUTES, 1 to 24 for
        // TARIFF_HOURS, and exactly 1 for TARIFF_DAYS. Any other unit string is rejected by the
        // final return.
        if (interval == null || interval <= 0) {
            return false;
        }
        switch (unit) {
            case PcrfConst.TARIFF_MINUTES:
                return interval <= 24 * 60;
            case PcrfConst.TARIFF_HOURS:
                return interval <= 24;
            case PcrfConst.TARIFF_DAYS:
                return interval == 1;
        }
        return false;
    }

    public ChronoUnit timeUnit() {
        return timeUnit;
    }

    public long interval() {
        return interval;
    }
}
