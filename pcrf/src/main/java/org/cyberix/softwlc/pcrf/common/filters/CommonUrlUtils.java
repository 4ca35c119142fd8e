package org.cyberix.softwlc.pcrf.common.filters;

import java.io.ByteArrayOutputStream;
import java.net.IDN;
import java.nio.charset.StandardCharsets;

/**
 * URLs of the filter lists in two forms: as people write them (stored in filter_content) and as the
 * BRAS reads them in a filter file: the host in ASCII (punycode, lower case) and every non-ASCII
 * character or blank of the rest percent-encoded in UTF-8. getBrasUrl and humanize are each
 * other's inverse: "http://пример.рф/путь" ↔ "http://xn--e1afmkfd.xn--p1ai/%D0%BF%D1%83%D1%82%D1%8C".
 */
public class CommonUrlUtils {

    protected CommonUrlUtils() {
    }

    public static String getBrasUrl(String humanUrl) {
        if (humanUrl == null) {
            return null;
        }
        String url = humanUrl.trim();
        int hostStart = hostStart(url);
        int hostEnd = hostEnd(url, hostStart);
        StringBuilder bras = new StringBuilder(url.substring(0, hostStart));
        String host = url.substring(hostStart, hostEnd);
        try {
            bras.append(IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).toLowerCase());
        } catch (IllegalArgumentException e) {
            // not a host name (e.g. a wildcard pattern): its characters are encoded like the path
            bras.append(encode(host));
        }
        return bras.append(encode(url.substring(hostEnd))).toString();
    }

    public static String humanize(String brasUrl) {
        if (brasUrl == null) {
            return null;
        }
        String url = brasUrl.trim();
        int hostStart = hostStart(url);
        int hostEnd = hostEnd(url, hostStart);
        return url.substring(0, hostStart)
                + IDN.toUnicode(decode(url.substring(hostStart, hostEnd)), IDN.ALLOW_UNASSIGNED)
                + decode(url.substring(hostEnd));
    }

    /**
     * After "scheme://", if any.
     */
    private static int hostStart(String url) {
        int scheme = url.indexOf("://");
        return scheme < 0 ? 0 : scheme + 3;
    }

    /**
     * At the port, path, query or fragment that ends the host.
     */
    private static int hostEnd(String url, int from) {
        for (int i = from; i < url.length(); i++) {
            if ("/:?#".indexOf(url.charAt(i)) >= 0) {
                return i;
            }
        }
        return url.length();
    }

    private static String encode(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > ' ' && c < 0x7f) {
                out.append((char) c);
            } else {
                out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return out.toString();
    }

    /**
     * Decodes the escapes encode writes (blanks, controls and non-ASCII bytes); other escapes such
     * as %2F stay as they are.
     */
    private static String decode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int value = i + 2 < text.length() && c == '%' ? hex(text.charAt(i + 1), text.charAt(i + 2)) : -1;
            if (value >= 0 && (value <= ' ' || value >= 0x7f)) {
                bytes.write(value);
                i += 2;
            } else {
                byte[] chars = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(chars, 0, chars.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char high, char low) {
        int h = Character.digit(high, 16);
        int l = Character.digit(low, 16);
        return h < 0 || l < 0 ? -1 : h * 16 + l;
    }
}
