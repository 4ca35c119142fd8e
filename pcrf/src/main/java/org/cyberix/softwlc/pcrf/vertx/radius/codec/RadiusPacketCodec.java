/*
 * Carries jradius RadiusPacket objects over the Vert.x event bus as a length-prefixed byte image
 * of the packed packet, which decodeFromWire reparses with PacketFactory. Local delivery passes
 * the same object through unchanged.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.codec;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jradius.exception.RadiusException;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;

import org.cyberix.softwlc.pcrf.common.PcrfConst;

public class RadiusPacketCodec implements MessageCodec<RadiusPacket,RadiusPacket> {
    private final RadiusFormat jformat = RadiusFormat.getInstance();
    private final Logger logger = LoggerFactory.getLogger(RadiusPacketCodec.class);
    
    @Override
    public void encodeToWire(Buffer buffer, RadiusPacket packet) {
        // The scratch buffer holds at most RADIUS_PACK_LEN bytes. After packing, flip sets the
        // limit to the number of bytes written, and that count is appended as the length prefix
        // ahead of the bytes.
        ByteBuffer tmp = ByteBuffer.allocate(PcrfConst.RADIUS_PACK_LEN);
        try {
            jformat.packPacket(packet,"testing123",tmp,true);
            tmp.flip();
            buffer.appendInt(tmp.limit());
            buffer.appendBytes(tmp.array(),0,tmp.limit());
        } catch (IOException e) {
            logger.error("Encode RADIUS to buffer error",e);
        }
    }
    
    @Override
    public RadiusPacket decodeFromWire(int pos, Buffer buffer) {
        // Reads the four-byte prefix written by encodeToWire and then exactly that many bytes; on
        // a parse error it logs and returns null.
        int length = buffer.getInt(pos);
        pos+=4;
        try {
            byte[] bytes = buffer.getBytes(pos, pos + length);
            return PacketFactory.parseUDP(ByteBuffer.wrap(bytes), false);
        } catch (IOException | RadiusException ra) {
            logger.error("Decode buffer to RADIUS error",ra);
        }
        return null;
    }
    
    @Override
    public RadiusPacket transform(RadiusPacket packet) {
        // Local consumers get the same instance, so a change made on either side is visible to
        // both.
        return packet;
    }
    
    @Override
    public String name() {
        return "radius.packet.codec";
    }
    
    @Override
    public byte systemCodecID() {
        return -1;
    }
}
