// Huawei (vendor 2011) attribute HW-FTP-Directory, type 28: a string, registered by this package's VSADictionaryImpl.
package net.jradius.dictionary.vsa_huawei;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.StringValue;

public final class Attr_HWFTPDirectory extends VSAttribute
{
    public static final String NAME = "HW-FTP-Directory";
    public static final int VENDOR_ID = 2011;
    public static final int VSA_TYPE = 28;
    /**
     * The shift is done in long arithmetic: (2011 << 16) | 28 = 131792896 + 28 = 131792924.
     */
    public static final long TYPE = ((long) VENDOR_ID << 16) | VSA_TYPE;
    /**
     * Tied to TYPE, so editing VENDOR_ID or VSA_TYPE makes instances serialized before the edit
     * fail to deserialize.
     */
    public static final long serialVersionUID = TYPE;

    public void setup()
    {
        attributeName = NAME;
        // Every Huawei attribute here goes out as a RADIUS Vendor-Specific (26) attribute, with
        // the vendor and inner type set on the next two lines.
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        attributeValue = new StringValue();
    }

    public Attr_HWFTPDirectory()
    {
        setup();
    }

    public Attr_HWFTPDirectory(Serializable o)
    {
        setup(o);
    }
}
