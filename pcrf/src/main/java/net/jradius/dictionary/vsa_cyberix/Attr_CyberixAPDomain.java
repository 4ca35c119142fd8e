// Cyberix attribute Cyberix-AP-Domain, type 2: a string, the domain of the access point.
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.StringValue;

public final class Attr_CyberixAPDomain extends VSAttribute
{
    public static final String NAME = "Cyberix-AP-Domain";
    public static final int VENDOR_ID = VSADictionaryImpl.VENDOR_ID;
    public static final int VSA_TYPE = 2;
    /**
     * Vendor id in the high bits, VSA type in the low 16: (29000 << 16) | 2 = 1900544000 | 2 =
     * 1900544002.
     */
    public static final long TYPE = ((long) VENDOR_ID << 16) | VSA_TYPE;
    /**
     * The serial id reuses the combined type, so it differs from every class whose VSA type
     * differs.
     */
    public static final long serialVersionUID = TYPE;

    public void setup()
    {
        attributeName = NAME;
        // RADIUS attribute 26 is Vendor-Specific; vendorId and vsaAttributeType set next select
        // this attribute inside it.
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        attributeValue = new StringValue();
    }

    public Attr_CyberixAPDomain()
    {
        setup();
    }

    public Attr_CyberixAPDomain(Serializable o)
    {
        setup(o);
    }
}
