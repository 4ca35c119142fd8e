package org.cyberix.softwlc.pcrf.vertx.radius;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Equality compares the six parsed bytes. "aa:bb:cc:dd:ee:ff" therefore equals
 * "AA-BB-CC-DD-EE-FF".
 */
public class MacAddress implements Matching {

    /**
     * bytes are stored as signed bytes
     */
    private final Byte[] bytes = new Byte[6];

    /**
     *
     * @param value string value of MAC address.
     * @throws IllegalArgumentException if value is empty or have a wrong format
     */
    public MacAddress(String value) throws IllegalArgumentException {
        try {
            // Only the first six parts are read. Fewer than six parts, or a non-hex part, becomes
            // IllegalArgumentException.
            String[] macPart = value.split("[-:]");
            for (int i = 0; i < 6; i++) {
                Integer hex = Integer.parseInt(macPart[i], 16);
                bytes[i] = hex.byteValue();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Error occurred while parsing value " + value, e);
        }
    }

    /**
     *
     * @param separator - separator and/or prefix
     * @param uppercase - should be in upper case letters
     * @return string representation of MAC address equals for any constructor values
     */
    public String toHexString(String separator, boolean uppercase) {
        StringBuilder sb = new StringBuilder(18);
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(separator);
            // The mask avoids sign extension. Byte -1 gives "ff" instead of "ffffffff", and 0x0A
            // gives "a", which is padded to "0a".
            String appendable = Integer.toHexString(b & 0xFF);
            if (appendable.length() < 2) {
                sb.append("0");
            }
            sb.append(appendable);
        }

        if (uppercase){
            return sb.toString().toUpperCase();
        } else {
            return sb.toString();
        }
    }

    @Override
    public boolean matches(String regexp) {
        // Matches the whole upper-case, dash-separated form, so patterns must be written for
        // "AA-BB-CC-DD-EE-FF".
        Pattern pattern = Pattern.compile(regexp);
        String strValue = toHexString("-", true);
        return pattern.matcher(strValue).matches();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MacAddress that)) return false;
        return Arrays.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
