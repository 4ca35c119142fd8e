// Huawei (vendor 2011) attribute HW-Web-Authen-Info, type 237: a string, registered by this package's VSADictionaryImpl.
package net.jradius.dictionary.vsa_huawei;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.StringValue;

public final class Attr_HWWebAuthenInfo extends VSAttribute
{
    public static final String NAME = "HW-Web-Authen-Info";
    public static final int VENDOR_ID = 2011;
    public static final int VSA_TYPE = 237;
    /**
     * Works out to (2011 << 16) | 237 = 131792896 + 237 = 131793133.
     */
    public static final long TYPE = ((long) VENDOR_ID << 16) | VSA_TYPE;
    /**
     * Equal to TYPE, so any change to VENDOR_ID or VSA_TYPE also changes the serialization
     * version.
     */
    public static final long serialVersionUID = TYPE;

    /**
     * Resets the name, the outer type, the vendor and the inner type, then installs a new string
     * holder, discarding any value set before.
     */
    public void setup()
    {
        attributeName = NAME;
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        attributeValue = new StringValue();
    }

    public Attr_HWWebAuthenInfo()
    {
        setup();
    }

    /**
     * Delegates to the inherited one-argument setup with the given value, not to the setup()
     * declared above.
     */
    public Attr_HWWebAuthenInfo(Serializable o)
    {
        setup(o);
    }
}
