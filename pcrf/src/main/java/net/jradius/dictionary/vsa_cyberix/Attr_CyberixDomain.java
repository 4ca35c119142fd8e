// Cyberix attribute Cyberix-Domain, type 1: a string, the service domain of the user.
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.StringValue;

public final class Attr_CyberixDomain extends VSAttribute
{
    public static final String NAME = "Cyberix-Domain";
    public static final int VENDOR_ID = VSADictionaryImpl.VENDOR_ID;
    public static final int VSA_TYPE = 1;
    /**
     * (29000 << 16) | 1 = 1900544000 | 1 = 1900544001. The OR acts as addition because the shift
     * leaves the low 16 bits zero.
     */
    public static final long TYPE = ((long) VENDOR_ID << 16) | VSA_TYPE;
    /**
     * The serial id reuses the combined type, so classes with different VSA types get different
     * ids.
     */
    public static final long serialVersionUID = TYPE;

    public void setup()
    {
        attributeName = NAME;
        // 26 is the RADIUS Vendor-Specific attribute; the vendor id and VSA type below pick this
        // attribute within it.
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        attributeValue = new StringValue();
    }

    public Attr_CyberixDomain()
    {
        setup();
    }

    public Attr_CyberixDomain(Serializable o)
    {
        setup(o);
    }
}
