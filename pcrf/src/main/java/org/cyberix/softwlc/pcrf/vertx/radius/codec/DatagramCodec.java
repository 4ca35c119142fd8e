/*
 * Serializes Vert.x UDP datagrams for the event bus and turns them into java.net.DatagramPacket
 * objects on the receiving side. On the wire the layout is four IPv4 address bytes, a port int, a
 * length int, then the payload, and decodeFromWire reads these fields back in the same order that
 * encodeToWire appends them. Local delivery skips the wire and builds the JDK packet directly in
 * transform.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.codec;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramPacket;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DatagramCodec implements MessageCodec<DatagramPacket, java.net.DatagramPacket> {
    private final Logger logger = LoggerFactory.getLogger(DatagramCodec.class);
    
    @Override
    public void encodeToWire(Buffer buffer, DatagramPacket packet) {
        try {
            // The address is resolved before anything is appended, so a lookup failure leaves the
            // buffer untouched and is only logged.
            InetAddress addr = Inet4Address.getByName(packet.sender().host());
            buffer.appendBuffer(Buffer.buffer(addr.getAddress()));
            buffer.appendInt(packet.sender().port());
            // The length prefix tells the decoder where the payload ends; for example, a 20-byte
            // payload occupies 4 + 4 + 4 + 20 = 32 bytes from the start position.
            buffer.appendInt(packet.data().length());
            buffer.appendBuffer(packet.data());
        } catch (UnknownHostException e) {
            logger.error("Encode buffer from DatagramPacket error", e);
        }
    }
    
    @Override
    public java.net.DatagramPacket decodeFromWire(int pos, Buffer buffer) {
        byte[] addr = buffer.getBytes(pos, pos + 4);
        pos += 4;
        int port = buffer.getInt(pos);
        pos += 4;
        int length = buffer.getInt(pos);
        pos += 4;
        try {
            return new java.net.DatagramPacket(buffer.getBytes(pos, pos + length), length, Inet4Address.getByAddress(addr), port);
        } catch (IOException e) {
            logger.error("Decode buffer to DatagramPacket error", e);
        }
        
        // When the address bytes can't form an address, null is returned, so a consumer can
        // receive a null body.
        return null;
    }
    
    @Override
    public java.net.DatagramPacket transform(DatagramPacket packet) {
        try {
            return new java.net.DatagramPacket(packet.data().getBytes(), 0, packet.data().length(), Inet4Address.getByName(packet.sender().host()), packet.sender().port());
        } catch (IOException e) {
            logger.error("Decode buffer to DatagramPacket error", e);
        }
        return null;
    }
    
    @Override
    public String name() {
        return "datagram.codec";
    }
    
    @Override
    public byte systemCodecID() {
        // -1 marks this as a user codec, so it is registered and selected by the name above.
        return -1;
    }
}
