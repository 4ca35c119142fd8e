// Cyberix attribute Cyberix-Group, type 3: a string, the NAS group, e.g. CiscoWLC.
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.StringValue;

public final class Attr_CyberixGroup extends VSAttribute
{
    public static final String NAME = "Cyberix-Group";
    public static final int VENDOR_ID = VSADictionaryImpl.VENDOR_ID;
    public static final int VSA_TYPE = 3;
    /**
     * (29000 << 16) | 3 = 1900544000 | 3 = 1900544003, with the vendor in the high bits and the
     * VSA type in the low 16.
     */
    public static final long TYPE = ((long) VENDOR_ID << 16) | VSA_TYPE;
    /**
     * The serial id is the combined type, unique to each VSA type under this vendor.
     */
    public static final long serialVersionUID = TYPE;

    public void setup()
    {
        attributeName = NAME;
        // 26 is RADIUS Vendor-Specific; vendorId and vsaAttributeType identify the attribute it
        // carries.
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        attributeValue = new StringValue();
    }

    public Attr_CyberixGroup()
    {
        setup();
    }

    public Attr_CyberixGroup(Serializable o)
    {
        setup(o);
    }
}
