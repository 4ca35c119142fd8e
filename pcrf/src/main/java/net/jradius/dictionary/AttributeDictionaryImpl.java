// The RADIUS dictionary the program loads by name: JRadius's own (standard attributes and vendors) plus the Cyberix vendor; loading it also makes PacketFactory parse Status-Server.
package net.jradius.dictionary;

import java.lang.reflect.Field;
import java.util.Map;

import net.jradius.packet.PacketFactory;
import net.jradius.packet.StatusServer;

public class AttributeDictionaryImpl extends JRadiusAttributeDictionaryImpl
{
    static
    {
        // PacketFactory offers no way to add a packet code, so code 12 goes into its private map.
        try {
            Field codeMap = PacketFactory.class.getDeclaredField("codeMap");
            codeMap.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Integer, Class<?>> map = (Map<Integer, Class<?>>) codeMap.get(null);
            map.put((int) StatusServer.CODE, StatusServer.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public void loadVendorCodes(Map<Long, Class<?>> map)
    {
        super.loadVendorCodes(map);
        map.put((long) net.jradius.dictionary.vsa_cyberix.VSADictionaryImpl.VENDOR_ID, net.jradius.dictionary.vsa_cyberix.VSADictionaryImpl.class);
    }
}
