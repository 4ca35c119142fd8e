// Huawei (vendor 2011) attribute HW-Output-Committed-Burst-Size, type 6: an integer, registered by this package's VSADictionaryImpl.
package net.jradius.dictionary.vsa_huawei;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.IntegerValue;

public final class Attr_HWOutputCommittedBurstSize extends VSAttribute
{
    public static final String NAME = "HW-Output-Committed-Burst-Size";
    public static final int VENDOR_ID = 2011;
    public static final int VSA_TYPE = 6;
    /**
     * Works out to (2011 << 16) | 6 = 131792896 + 6 = 131792902.
     */
    public static final long TYPE = ((long) VENDOR_ID << 16) | VSA_TYPE;
    /**
     * Reuses TYPE, so renumbering the attribute invalidates instances serialized earlier.
     */
    public static final long serialVersionUID = TYPE;

    public void setup()
    {
        attributeName = NAME;
        // Outer type 26 marks it as a RADIUS Vendor-Specific attribute wrapping Huawei type 6.
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        attributeValue = new IntegerValue();
    }

    public Attr_HWOutputCommittedBurstSize()
    {
        setup();
    }

    public Attr_HWOutputCommittedBurstSize(Serializable o)
    {
        setup(o);
    }
}
