// Stand-in for the RADIUS client io.vertx.ext.radius.client.impl.RadiusClientAsync, which no
// public repository serves: sends one RADIUS request over UDP (a Vert.x datagram socket on an
// ephemeral port) and hands back the parsed response, resending on timeout as often as it is told.
package io.vertx.ext.radius.client.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramSocket;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeoutException;

import net.jradius.packet.AccessRequest;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusRequest;
import net.jradius.packet.RadiusResponse;
import net.jradius.util.MessageAuthenticator;

/**
 * Accounting requests (and CoA/Disconnect, which extend them) go to acctPort, all others to
 * authPort. An Access-Request keeps its identifier, authenticator and hidden User-Password, so
 * a request relayed from a NAS stays valid for a server that shares the NAS secret; an accounting
 * request gets its authenticator computed with this client's secret.
 */
public class RadiusClientAsync {
    private final Vertx vertx;
    private final String host;
    private final String secret;
    private final int authPort;
    private final int acctPort;
    private DatagramSocket socket;

    public RadiusClientAsync(Vertx vertx, String host, String secret, int authPort, int acctPort) {
        this.vertx = vertx;
        this.host = host;
        this.secret = secret;
        this.authPort = authPort;
        this.acctPort = acctPort;
    }

    /**
     * Sends request, waits timeoutSeconds for the answer and resends it up to retries times; the
     * handler gets the first answer that matches the request, or a TimeoutException.
     */
    public void sendReceive(RadiusRequest request, int retries, int timeoutSeconds,
                           Handler<AsyncResult<RadiusResponse>> handler) {
        Buffer data;
        try {
            data = pack(request);
        } catch (Exception e) {
            handler.handle(Future.failedFuture(e));
            return;
        }
        int port = request instanceof AccountingRequest ? acctPort : authPort;
        byte[] requestAuthenticator = Arrays.copyOfRange(data.getBytes(), 4, 20);
        Future<RadiusResponse> result = Future.future();
        result.setHandler(handler);
        long[] timer = {-1};
        socket = vertx.createDatagramSocket();
        socket.handler(packet -> {
            if (result.isComplete() || packet.sender().port() != port) {
                return;
            }
            byte[] bytes = packet.data().getBytes();
            if (bytes.length < 20 || (bytes[1] & 0xFF) != request.getIdentifier()
                    || !authentic(bytes, requestAuthenticator)) {
                return;
            }
            try {
                RadiusPacket response = PacketFactory.parseUDP(ByteBuffer.wrap(bytes), false);
                vertx.cancelTimer(timer[0]);
                result.tryComplete((RadiusResponse) response);
            } catch (Exception e) {
                vertx.cancelTimer(timer[0]);
                result.tryFail(e);
            }
        });
        socket.listen(0, "0.0.0.0", bound -> {
            if (bound.failed()) {
                result.tryFail(bound.cause());
                return;
            }
            send(data, port, retries, timeoutSeconds, result, timer);
        });
    }

    private void send(Buffer data, int port, int retriesLeft, int timeoutSeconds,
                      Future<RadiusResponse> result, long[] timer) {
        socket.send(data, port, host, sent -> {
            if (sent.failed()) {
                result.tryFail(sent.cause());
                return;
            }
            timer[0] = vertx.setTimer(Math.max(1, timeoutSeconds) * 1000L, t -> {
                if (result.isComplete()) {
                    return;
                }
                if (retriesLeft > 0) {
                    send(data, port, retriesLeft - 1, timeoutSeconds, result, timer);
                } else {
                    result.tryFail(new TimeoutException("No answer from " + host + ":" + port));
                }
            });
        });
    }

    public void close(Handler<AsyncResult<Void>> handler) {
        if (socket == null) {
            handler.handle(Future.succeededFuture());
        } else {
            socket.close(handler);
        }
    }

    private Buffer pack(RadiusRequest request) throws Exception {
        if (request.getIdentifier() < 0) {
            request.setIdentifier(ThreadLocalRandom.current().nextInt(256));
        }
        if (request instanceof AccountingRequest) {
            request.setAuthenticator(null);
        } else if (request instanceof AccessRequest && request.findAttribute(80L) != null) {
            MessageAuthenticator.generateRequestMessageAuthenticator(request, secret);
        }
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        RadiusFormat.getInstance().packPacket(request, secret, buffer, true);
        return Buffer.buffer().appendBytes(buffer.array(), 0, buffer.position());
    }

    /**
     * RFC 2865 response authenticator: MD5(code, identifier, length, request authenticator,
     * attributes, secret).
     */
    private boolean authentic(byte[] bytes, byte[] requestAuthenticator) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(bytes, 0, 4);
            md5.update(requestAuthenticator);
            md5.update(bytes, 20, bytes.length - 20);
            md5.update(secret.getBytes());
            return Arrays.equals(md5.digest(), Arrays.copyOfRange(bytes, 4, 20));
        } catch (Exception e) {
            return false;
        }
    }
}
