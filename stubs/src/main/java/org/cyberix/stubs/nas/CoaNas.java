package org.cyberix.stubs.nas;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jradius.dictionary.Attr_ErrorCause;
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.CoAACK;
import net.jradius.packet.CoANAK;
import net.jradius.packet.CoARequest;
import net.jradius.packet.DisconnectACK;
import net.jradius.packet.DisconnectNAK;
import net.jradius.packet.DisconnectRequest;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.AttributeFactory;

/**
 * Stand-in for a NAS (BRAS) that takes CoA and Disconnect requests (RFC 5176) from the PCRF: it
 * listens on UDP, parses each request with the RADIUS library, checks its authenticator with the
 * shared secret (a bad one is dropped, as a NAS does) and answers CoA-ACK / Disconnect-ACK, or
 * CoA-NAK / Disconnect-NAK with an Error-Cause, or nothing, as its settings say. The settings are
 * read for every request, so they may change while it runs:
 * <ul>
 * <li>nas.address (127.0.0.1), nas.port (3799; 0 picks a free port), nas.secret (testing123);</li>
 * <li>nas.answer: ack (default), nak or none;</li>
 * <li>nas.error.cause: the Error-Cause number of a NAK (503, Session-Context-Not-Found);</li>
 * <li>nas.avpair: a Cisco-AVPair added to every answer, e.g. subscriber:result=services-reauth.</li>
 * </ul>
 * Run: {@code java -cp <pcrf classpath> -Dnas.port=3799 -Dnas.answer=nak org.cyberix.stubs.nas.CoaNas}
 */
public class CoaNas implements AutoCloseable {

    private final Properties settings;
    private final DatagramSocket socket;
    private final List<RadiusPacket> requests = new CopyOnWriteArrayList<>();

    public CoaNas(Properties settings) throws IOException {
        this.settings = settings;
        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
        socket = new DatagramSocket(Integer.parseInt(settings.getProperty("nas.port", "3799")),
                InetAddress.getByName(settings.getProperty("nas.address", "127.0.0.1")));
        Thread thread = new Thread(this::serve, "coa-nas");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        try (CoaNas nas = new CoaNas(System.getProperties())) {
            System.out.println("CoA NAS stand-in on UDP " + nas.socket.getLocalSocketAddress());
            Thread.currentThread().join();
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * The requests taken so far, in order of arrival.
     */
    public List<RadiusPacket> getRequests() {
        return requests;
    }

    private void serve() {
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(new byte[RadiusPacket.MAX_PACKET_LENGTH], RadiusPacket.MAX_PACKET_LENGTH);
            try {
                socket.receive(datagram);
                RadiusPacket request = PacketFactory.parse(datagram, false);
                String secret = settings.getProperty("nas.secret", "testing123");
                if (!(request instanceof CoARequest || request instanceof DisconnectRequest)
                        || !((AccountingRequest) request).verifyAuthenticator(secret)) {
                    System.err.println("CoA NAS stand-in: dropped " + request);
                    continue;
                }
                requests.add(request);
                RadiusResponse response = answer(request);
                if (response == null) {
                    continue;
                }
                response.setIdentifier(request.getIdentifier());
                response.generateAuthenticator(request.getAuthenticator(), secret);
                ByteBuffer buffer = ByteBuffer.allocate(RadiusPacket.MAX_PACKET_LENGTH);
                RadiusFormat.getInstance().packPacket(response, secret, buffer, true);
                socket.send(new DatagramPacket(buffer.array(), buffer.position(), datagram.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.err.println("CoA NAS stand-in: " + e);
                }
            }
        }
    }

    private RadiusResponse answer(RadiusPacket request) {
        boolean coa = request instanceof CoARequest;
        RadiusResponse response;
        switch (settings.getProperty("nas.answer", "ack")) {
            case "none":
                return null;
            case "nak":
                response = coa ? new CoANAK() : new DisconnectNAK();
                response.addAttribute(new Attr_ErrorCause(Long.valueOf(settings.getProperty("nas.error.cause", "503"))));
                break;
            default:
                response = coa ? new CoAACK() : new DisconnectACK();
        }
        String avPair = settings.getProperty("nas.avpair");
        if (avPair != null) {
            response.addAttribute(new Attr_CiscoAVPair(avPair));
        }
        return response;
    }

    @Override
    public void close() {
        socket.close();
    }
}
