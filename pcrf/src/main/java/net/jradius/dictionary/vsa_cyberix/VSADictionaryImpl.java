// The Cyberix vendor dictionary: registers the Cyberix-* attribute classes by type number and by name.
package net.jradius.dictionary.vsa_cyberix;

import java.util.Map;

import net.jradius.packet.attribute.VSADictionary;

public class VSADictionaryImpl implements VSADictionary
{
    // The vendor id (29000), the type numbers 1 to 6 and the named values (0) appear nowhere in the code: they are chosen here.
    public static final int VENDOR_ID = 29000;

    @Override
    public String getVendorName()
    {
        return "Cyberix";
    }

    @Override
    public void loadAttributes(Map<Long, Class<?>> dictionary)
    {
        dictionary.put(1L, Attr_CyberixDomain.class);
        dictionary.put(2L, Attr_CyberixAPDomain.class);
        dictionary.put(3L, Attr_CyberixGroup.class);
        dictionary.put(4L, Attr_CyberixPortalAuthentication.class);
        dictionary.put(5L, Attr_CyberixSsidSecurity.class);
        dictionary.put(6L, Attr_CyberixSsidType.class);
    }

    @Override
    public void loadAttributesNames(Map<String, Class<?>> dictionary)
    {
        dictionary.put(Attr_CyberixDomain.NAME, Attr_CyberixDomain.class);
        dictionary.put(Attr_CyberixAPDomain.NAME, Attr_CyberixAPDomain.class);
        dictionary.put(Attr_CyberixGroup.NAME, Attr_CyberixGroup.class);
        dictionary.put(Attr_CyberixPortalAuthentication.NAME, Attr_CyberixPortalAuthentication.class);
        dictionary.put(Attr_CyberixSsidSecurity.NAME, Attr_CyberixSsidSecurity.class);
        dictionary.put(Attr_CyberixSsidType.NAME, Attr_CyberixSsidType.class);
    }
}
