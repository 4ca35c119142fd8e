// Cyberix attribute Cyberix-Ssid-Type, type 6: an integer with named values, the type of the SSID.
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.NamedValue;

public final class Attr_CyberixSsidType extends VSAttribute
{
    public static final String NAME = "Cyberix-Ssid-Type";
    public static final int VENDOR_ID = VSADictionaryImpl.VENDOR_ID;
    public static final int VSA_TYPE = 6;
    /**
     * (29000 << 16) | 6 = 1900544000 | 6 = 1900544006.
     */
    public static final long TYPE = ((long) VENDOR_ID << 16) | VSA_TYPE;
    public static final long serialVersionUID = TYPE;

    /**
     * Zero is the only named value; the map below converts it to and from "Hotspot".
     */
    public static final Long Hotspot = 0L;

    /**
     * Static, so all instances share one map, passed into each NamedValue created by setup.
     */
    private static final NamedValueMap map = new NamedValueMap();

    public void setup()
    {
        attributeName = NAME;
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        // 26 is RADIUS Vendor-Specific. The stored number maps to a name only when the map knows
        // it.
        attributeValue = new NamedValue(map);
    }

    public Attr_CyberixSsidType()
    {
        setup();
    }

    public Attr_CyberixSsidType(Serializable o)
    {
        setup(o);
    }

    public static class NamedValueMap implements NamedValue.NamedValueMap, Serializable
    {
        private static final long serialVersionUID = 1L;

        public String getNamedValue(Long l)
        {
            // Only 0 maps to "Hotspot"; any other number, or null, gives null.
            return Hotspot.equals(l) ? "Hotspot" : null;
        }

        public Long getNamedValue(String s)
        {
            // Case-sensitive exact match: "hotspot" or null gives null.
            return "Hotspot".equals(s) ? Hotspot : null;
        }

        public Long[] getKnownValues()
        {
            // A fresh array on each call, holding the single known value.
            return new Long[] { Hotspot };
        }
    }
}
