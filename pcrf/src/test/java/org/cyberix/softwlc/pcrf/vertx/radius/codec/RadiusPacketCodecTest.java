/*
 * Checks RADIUS packets at two boundaries. RadiusPacketCodec must carry an Access-Request through
 * the event-bus wire format with its identifier, a standard attribute and two vendor attributes
 * intact. PacketFactory must parse a raw Status-Server datagram. The jradius dictionary is loaded
 * once first, because the vendor attributes can only be encoded and decoded by name or type after
 * that.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.buffer.Buffer;
import java.nio.ByteBuffer;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixAPDomain;
import net.jradius.dictionary.vsa_huawei.Attr_HWInputPeakInformationRate;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.StatusServer;
import net.jradius.packet.attribute.AttributeFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class RadiusPacketCodecTest {
    @BeforeClass
    public static void loadDictionary() {
        // as ManagerVerticles.deployRadius does
        assertTrue(AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl"));
    }

    @Test
    public void accessRequestKeepsVendorAttributesOnTheWire() throws Exception {
        AccessRequest request = new AccessRequest();
        request.addAttribute(new Attr_UserName("bob"));
        request.addAttribute(new Attr_CyberixAPDomain("ap1.root"));
        request.addAttribute(new Attr_HWInputPeakInformationRate(2048L));
        RadiusPacketCodec codec = new RadiusPacketCodec();
        // A leading byte before the encoded packet, with decoding started at position 1, checks
        // that the codec honours the position it is given rather than assuming 0.
        Buffer wire = Buffer.buffer().appendByte((byte) 0);
        codec.encodeToWire(wire, request);

        RadiusPacket back = codec.decodeFromWire(1, wire);
        assertTrue(back instanceof AccessRequest);
        assertEquals(request.getIdentifier(), back.getIdentifier());
        assertEquals("bob", back.getAttributeValue(Attr_UserName.TYPE).toString());
        // RadiusVerticle.checkDomain looks the Cyberix attribute up by name
        assertEquals("ap1.root", back.getAttributes().get("Cyberix-AP-Domain").getValue().toString());
        // The Huawei rate attribute decodes back to a Long equal to the 2048 put in.
        assertEquals(2048L, back.getAttributeValue(Attr_HWInputPeakInformationRate.TYPE));
    }

    @Test
    public void statusServerDatagramIsParsedAsStatusServer() throws Exception {
        // code 12, identifier 7, length 38: the header and a Message-Authenticator, as AuthVerticle receives it
        byte[] datagram = new byte[38];
        datagram[0] = 12;
        datagram[1] = 7;
        // The length is big-endian in bytes 2 and 3: a 20-byte header plus one 18-byte attribute
        // gives 38.
        datagram[3] = 38;
        // Attribute type 80 with length 18, a two-byte header and 16 value bytes left as zeros,
        // fills the datagram to its end.
        datagram[20] = 80;
        datagram[21] = 18;
        RadiusPacket packet = PacketFactory.parseUDP(ByteBuffer.wrap(datagram), false);
        assertTrue(packet instanceof StatusServer);
        assertEquals(7, packet.getIdentifier());
    }
}
