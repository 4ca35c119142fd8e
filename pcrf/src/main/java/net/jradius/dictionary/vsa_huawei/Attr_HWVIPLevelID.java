// Huawei (vendor 2011) attribute HW-VIP-Level-ID, type 203: an integer, registered by this package's VSADictionaryImpl.
package net.jradius.dictionary.vsa_huawei;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.IntegerValue;

public final class Attr_HWVIPLevelID extends VSAttribute
{
    public static final String NAME = "HW-VIP-Level-ID";
    public static final int VENDOR_ID = 2011;
    public static final int VSA_TYPE = 203;
    /**
     * Works out to (2011 << 16) | 203 = 131792896 + 203 = 131793099.
     */
    public static final long TYPE = ((long) VENDOR_ID << 16) | VSA_TYPE;
    /**
     * Tied to TYPE, so changing either constant changes the serialization version.
     */
    public static final long serialVersionUID = TYPE;

    public void setup()
    {
        attributeName = NAME;
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        // An integer holder, so the level is a number rather than a text label.
        attributeValue = new IntegerValue();
    }

    public Attr_HWVIPLevelID()
    {
        setup();
    }

    public Attr_HWVIPLevelID(Serializable o)
    {
        setup(o);
    }
}
