// Cyberix attribute Cyberix-Ssid-Security, type 5: an integer with named values, the security of the SSID.
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.NamedValue;

public final class Attr_CyberixSsidSecurity extends VSAttribute
{
    public static final String NAME = "Cyberix-Ssid-Security";
    public static final int VENDOR_ID = VSADictionaryImpl.VENDOR_ID;
    public static final int VSA_TYPE = 5;
    /**
     * (29000 << 16) | 5 = 1900544000 | 5 = 1900544005.
     */
    public static final long TYPE = ((long) VENDOR_ID << 16) | VSA_TYPE;
    public static final long serialVersionUID = TYPE;

    /**
     * Zero is the only named value, and the map below translates it both ways.
     */
    public static final Long PlainText = 0L;

    /**
     * One static map shared by every instance and handed to each new NamedValue in setup.
     */
    private static final NamedValueMap map = new NamedValueMap();

    public void setup()
    {
        attributeName = NAME;
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        // 26 is RADIUS Vendor-Specific. The value is a number, shown by name where the shared map
        // knows it.
        attributeValue = new NamedValue(map);
    }

    public Attr_CyberixSsidSecurity()
    {
        setup();
    }

    public Attr_CyberixSsidSecurity(Serializable o)
    {
        setup(o);
    }

    public static class NamedValueMap implements NamedValue.NamedValueMap, Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Only 0 yields "PlainText"; any other number, or null, yields null, since
         * Long.equals(null) is false.
         */
        public String getNamedValue(Long l)
        {
            return PlainText.equals(l) ? "PlainText" : null;
        }

        /**
         * Exact, case-sensitive match: "plaintext", "" or null all give null.
         */
        public Long getNamedValue(String s)
        {
            return "PlainText".equals(s) ? PlainText : null;
        }

        public Long[] getKnownValues()
        {
            // A new one-element array is built on each call, so a caller that changes it does not
            // affect later calls.
            return new Long[] { PlainText };
        }
    }
}
