/*
 * Parses a Called-Station-Id value into a MAC address and an optional SSID, and exposes it in a
 * normalized form for regular-expression matching.
 */
package org.cyberix.softwlc.pcrf.vertx.radius;

import java.util.Objects;
import java.util.regex.Pattern;

public class CalledStationIDValue implements Matching {

    /**
     * The first 17 characters are the MAC. The character at index 17 is a separator, and the SSID
     * starts at index 18.
     */
    private final static int MAC_STRING_LENGTH = 18;
    private final MacAddress mac;
    private String ssid = "";

    private boolean ssidIsPresent = false;

    /**
     *
     * @param macAddressAndOptSSID value of called station id
     * @throws IllegalArgumentException if mac is empty or has a wrong format
     */
    public CalledStationIDValue(String macAddressAndOptSSID) throws IllegalArgumentException {
        try {
            // For "aa:bb:cc:dd:ee:ff:Lobby" the MAC is "aa:bb:cc:dd:ee:ff" and the SSID is
            // "Lobby". A value of exactly 18 characters has no SSID, and one shorter than 17 fails
            // in substring and is rethrown as IllegalArgumentException.
            mac = new MacAddress(macAddressAndOptSSID.substring(0, 17));
            if (macAddressAndOptSSID.length() > MAC_STRING_LENGTH) {
                ssid = macAddressAndOptSSID.substring(MAC_STRING_LENGTH);
                ssidIsPresent = true;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Error occurred while parsing value " + macAddressAndOptSSID, e);
        }
    }

    /**
     *
     * @return true if ssid was presented in called-station-id
     */
    public boolean ssidIsPresent() {
        return ssidIsPresent;
    }

    /**
     * clear ssid (set an empty string)
     * @return self
     */
    public CalledStationIDValue removeSsid(){
        this.ssid = "";
        ssidIsPresent = false;
        return this;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * Rebuilds the value as an uppercase, dash-separated MAC and adds ":" and the SSID only when
     * present, so "aa:bb:cc:dd:ee:ff:Lobby" becomes "AA-BB-CC-DD-EE-FF:Lobby".
     */
    public String getAsString() {
        if (ssidIsPresent) {
            return mac.toHexString("-", true).concat(":").concat(ssid);
        } else {
            return mac.toHexString("-", true);
        }
    }

    @Override
    public boolean matches(String regexp) {
        // The pattern must match the whole normalized string, not just a part of it.
        return Pattern.compile(regexp).matcher(getAsString()).matches();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CalledStationIDValue that)) return false;
        return ssidIsPresent == that.ssidIsPresent &&
                Objects.equals(mac, that.mac) &&
                Objects.equals(ssid, that.ssid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mac, ssid, ssidIsPresent);
    }
}
