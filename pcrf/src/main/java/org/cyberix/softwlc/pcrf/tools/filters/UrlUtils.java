package org.cyberix.softwlc.pcrf.tools.filters;

import io.vertx.core.logging.Logger;

import java.util.StringJoiner;

import org.cyberix.softwlc.pcrf.common.filters.CommonUrlUtils;

/**
 * Lines of a filter file for the BRAS: URLs (getBrasUrl, from CommonUrlUtils) and IPv4 masks as
 * regular expressions. A mask is "a.b.c.d", "a.b.c.d/len", "a.b.c.d/m.m.m.m" or has "*" octets
 * ("10.1.*.*"). Example: "10.1.2.0/31" matches the host "10\.1\.2\.(?:0|1)".
 */
public final class UrlUtils extends CommonUrlUtils {

    private static final String ANY_OCTET = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    private UrlUtils() {
    }

    /**
     * The mask as a regexp of a TCP endpoint "address[:port]". A line that is not a mask is logged
     * and kept as it is.
     */
    public static String writeIpToRegexpTcp(String ipMask, Logger logger) {
        String host = ipRegexp(ipMask, logger);
        return host == null ? ipMask : "^" + host + "(?::\\d+)?$";
    }

    /**
     * The mask as a regexp of an HTTP URL whose host is the address. A line that is not a mask is
     * logged and kept as it is.
     */
    public static String writeIpToRegexpHttp(String ipMask, Logger logger) {
        String host = ipRegexp(ipMask, logger);
        return host == null ? ipMask : "^(?:https?://)?" + host + "(?::\\d+)?(?:[/?#].*)?$";
    }

    /**
     * Each octet as a literal, an alternation of the values the mask leaves free, or any octet.
     */
    private static String ipRegexp(String ipMask, Logger logger) {
        try {
            String[] parts = ipMask.trim().split("/", 2);
            String[] octets = parts[0].split("\\.");
            if (octets.length != 4) {
                throw new IllegalArgumentException("not four octets");
            }
            long mask = parts.length == 1 ? 0xffffffffL : maskBits(parts[1]);
            StringJoiner regexp = new StringJoiner("\\.");
            for (int i = 0; i < 4; i++) {
                int octetMask = (int) (mask >> (24 - 8 * i)) & 0xff;
                if ("*".equals(octets[i])) {
                    octetMask = 0;
                }
                int value = octetMask == 0 ? 0 : Integer.parseInt(octets[i]);
                if (value < 0 || value > 255) {
                    throw new IllegalArgumentException("octet " + octets[i]);
                }
                int low = value & octetMask;
                int high = low | (~octetMask & 0xff);
                if (low == high) {
                    regexp.add(Integer.toString(low));
                } else if (low == 0 && high == 255) {
                    regexp.add(ANY_OCTET);
                } else {
                    StringJoiner values = new StringJoiner("|", "(?:", ")");
                    for (int v = low; v <= high; v++) {
                        values.add(Integer.toString(v));
                    }
                    regexp.add(values.toString());
                }
            }
            return regexp.toString();
        } catch (RuntimeException e) {
            logger.error("Not an IP mask '{}': {}", ipMask, e.getMessage());
            return null;
        }
    }

    private static long maskBits(String mask) {
        if (mask.contains(".")) {
            long bits = 0;
            for (String octet : mask.split("\\.", 4)) {
                bits = (bits << 8) | Integer.parseInt(octet);
            }
            return bits;
        }
        int length = Integer.parseInt(mask);
        if (length < 0 || length > 32) {
            throw new IllegalArgumentException("prefix length " + length);
        }
        return (0xffffffffL << (32 - length)) & 0xffffffffL;
    }
}
