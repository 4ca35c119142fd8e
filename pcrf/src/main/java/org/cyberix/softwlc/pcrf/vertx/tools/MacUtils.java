package org.cyberix.softwlc.pcrf.vertx.tools;

import com.google.common.net.InetAddresses;

import io.vertx.core.json.JsonObject;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * MAC and IP address checks and formats. A MAC is accepted as six hex octets separated by ':' or
 * '-' ("aa:bb:cc:dd:ee:ff", "AA-BB-CC-DD-EE-FF") or as twelve hex digits; a station id may carry
 * more after the MAC, such as the ":SSID" of a Called-Station-Id.
 */
public final class MacUtils {

    private static final Pattern MAC = Pattern.compile("[0-9A-Fa-f]{2}([:-])(?:[0-9A-Fa-f]{2}\\1){4}[0-9A-Fa-f]{2}");
    private static final Pattern LEADING_MAC =
            Pattern.compile("((?:[0-9A-Fa-f]{2}([:-])(?:[0-9A-Fa-f]{2}\\2){4}[0-9A-Fa-f]{2})|[0-9A-Fa-f]{12})((?:[^0-9A-Fa-f].*)?)");

    private MacUtils() {
    }

    public static boolean isValidMac(String mac) {
        return mac != null && MAC.matcher(mac).matches();
    }

    /**
     * An IPv4 or IPv6 literal.
     */
    public static boolean isValidIp(String ip) {
        return ip != null && InetAddresses.isInetAddress(ip);
    }

    /**
     * The MAC at the start of value in the database format "aa:bb:cc:dd:ee:ff".
     */
    public static Optional<String> getValidMac(String value) {
        return hex(value).map(hex -> join(hex, ':').toLowerCase(Locale.ROOT));
    }

    /**
     * The MAC of the Calling-Station-Id of a message in the database format, or null.
     */
    public static String getValidMac(JsonObject json) {
        return getValidMac(json.getString(JsonMsgLabel.callingstationid.name())).orElse(null);
    }

    /**
     * The database format of the MAC in value, or null.
     */
    public static String dbFormatMac(String value) {
        return getValidMac(value).orElse(null);
    }

    /**
     * The MAC at the start of value as "AA-BB-CC-DD-EE-FF".
     */
    public static Optional<String> getValidHyphenUppercaseMac(String value) {
        return hex(value).map(hex -> join(hex, '-').toUpperCase(Locale.ROOT));
    }

    /**
     * A station id as RADIUS accounting stores it: the MAC as "AA-BB-CC-DD-EE-FF" followed by the
     * rest of the id unchanged; a value without a MAC stays as it is.
     */
    public static String radiusFormatMac(String value) {
        Matcher matcher = value == null ? null : LEADING_MAC.matcher(value);
        if (matcher == null || !matcher.matches()) {
            return value;
        }
        return getValidHyphenUppercaseMac(matcher.group(1)).get() + matcher.group(3);
    }

    /**
     * The twelve hex digits of the MAC at the start of value.
     */
    private static Optional<String> hex(String value) {
        if (value == null) {
            return Optional.empty();
        }
        Matcher matcher = LEADING_MAC.matcher(value.trim());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        return Optional.of(matcher.group(1).replaceAll("[:-]", ""));
    }

    private static String join(String hex, char separator) {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                mac.append(separator);
            }
            mac.append(hex, i, i + 2);
        }
        return mac.toString();
    }
}
