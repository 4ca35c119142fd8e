// Cyberix attribute Cyberix-Portal-Authentication, type 4: a string, the portal authentication state, e.g. Authenticated.
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.StringValue;

public final class Attr_CyberixPortalAuthentication extends VSAttribute
{
    public static final String NAME = "Cyberix-Portal-Authentication";
    public static final int VENDOR_ID = VSADictionaryImpl.VENDOR_ID;
    public static final int VSA_TYPE = 4;
    /**
     * (29000 << 16) | 4 = 1900544000 | 4 = 1900544004. The VSA type fits in the low 16 bits that
     * the shift leaves zero, so nothing overlaps.
     */
    public static final long TYPE = ((long) VENDOR_ID << 16) | VSA_TYPE;
    /**
     * The serial id reuses the combined type, so it changes whenever the VSA type does.
     */
    public static final long serialVersionUID = TYPE;

    public void setup()
    {
        attributeName = NAME;
        // RADIUS type 26 marks a Vendor-Specific attribute; the vendor id and VSA type fields say
        // which one.
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        attributeValue = new StringValue();
    }

    public Attr_CyberixPortalAuthentication()
    {
        setup();
    }

    public Attr_CyberixPortalAuthentication(Serializable o)
    {
        setup(o);
    }
}
