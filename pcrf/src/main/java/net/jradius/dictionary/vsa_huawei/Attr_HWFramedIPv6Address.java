// Huawei (vendor 2011) attribute HW-Framed-IPv6-Address, type 253: an IPv6 address, registered by this package's VSADictionaryImpl.
package net.jradius.dictionary.vsa_huawei;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.IPv6AddrValue;

public final class Attr_HWFramedIPv6Address extends VSAttribute
{
    public static final String NAME = "HW-Framed-IPv6-Address";
    public static final int VENDOR_ID = 2011;
    public static final int VSA_TYPE = 253;
    /**
     * Packs vendor and type into one key: (2011 << 16) | 253 = 131792896 + 253 = 131793149.
     */
    public static final long TYPE = ((long) VENDOR_ID << 16) | VSA_TYPE;
    public static final long serialVersionUID = TYPE;

    /**
     * Each call resets all five fields and replaces any earlier value holder with a new one.
     */
    public void setup()
    {
        attributeName = NAME;
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        // Of the attributes in this package shown here, only this one uses an IPv6 address holder;
        // the IPv6 filter and ACL names carry strings.
        attributeValue = new IPv6AddrValue();
    }

    public Attr_HWFramedIPv6Address()
    {
        setup();
    }

    public Attr_HWFramedIPv6Address(Serializable o)
    {
        setup(o);
    }
}
