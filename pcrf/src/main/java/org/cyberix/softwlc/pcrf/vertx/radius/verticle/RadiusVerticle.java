/*
 * Base Vert.x verticle with shared RADIUS helpers for subclasses: it parses datagrams into jradius
 * packets, screens them by User-Name and Cyberix-AP-Domain, forwards requests over the event bus,
 * and builds, signs and sends replies on a UDP socket. start must run before the two-argument
 * proxyPacket, which uses the delivery options start builds. A reply flows through
 * prepareResponse, packResponse and sendPacket, whose future yields the code actually sent.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramPacket;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.logging.Logger;
import io.vertx.core.net.SocketAddress;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.jradius.exception.UnknownAttributeException;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.AccountingResponse;
import net.jradius.packet.CoAACK;
import net.jradius.packet.CoANAK;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.StatusServer;
import net.jradius.packet.attribute.RadiusAttribute;
import net.jradius.util.MessageAuthenticator;

import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.ResponsePack;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;

public class RadiusVerticle extends AbstractVerticle {
		
	/**
	 * Built in start from VertxRadiusC.RADIUS_DELIV plus a send timeout; null until then.
	 */
	protected DeliveryOptions proxyDeliveryOptions = null;
	
	/**
	 * Leaves 20 bytes for the header, packs the attributes into a RADIUS_PACK_LEN buffer, then
	 * writes the header with the secret. Returns true only if nothing overflowed the buffer and no
	 * attribute is flagged as overflowing. An overflow or IOException gives false, and a null
	 * packet throws IllegalArgumentException.
	 */
	public static boolean validatePacketSize(RadiusPacket packet,String secret) {
		if (packet == null) {
			throw new IllegalArgumentException("Packet is null.");
		}
		ByteBuffer buffer = ByteBuffer.allocate(PcrfConst.RADIUS_PACK_LEN);	    
	    try {
	    	buffer.clear();	    	
	    	int idx = buffer.position();	    	
	    	// skip RADIUS header (20 bytes)
	    	buffer.position(idx + 20);
	    	RadiusFormat.getInstance().packAttributeList(packet.getAttributes(), buffer, true);
	    	int sz = buffer.position() - idx;
	    	int sz2 = sz - 20;	        
	        buffer.position(idx);
	        RadiusFormat.getInstance().packHeader(buffer, packet, buffer.array(), idx + 20, sz2, secret);
	        buffer.position(sz + idx);	    
	        return packet.getAttributes().getAttributeList().stream().noneMatch(RadiusAttribute::isOverflow);	        
	    } catch (BufferOverflowException | IOException e) {
	    	return false;
    	}	   
	}
	
	@Override
	public void start(Future<Void> startFuture) throws Exception {
		// The send timeout covers every AAA attempt plus a 30 s margin: aaa.timeout 5 and
		// aaa.attempts 3 give 5000 * 3 + 30000 = 45000 ms.
		int aaaTimeoutSec = config().getInteger("aaa.timeout", PcrfConst.AAA_TIMEOUT_DEFAULT);
		long aaaTimeout = TimeUnit.SECONDS.toMillis(aaaTimeoutSec);
		int aaaAttempts = config().getInteger("aaa.attempts", PcrfConst.AAA_ATTEMPTS_DEFAULT);		
		proxyDeliveryOptions = new DeliveryOptions(VertxRadiusC.RADIUS_DELIV)
				.setSendTimeout(aaaTimeout*aaaAttempts + 30000);
	}
	
	/**
	 * Request code 4 (Accounting-Request) gets an Accounting-Response, since accounting has no
	 * reject type, and 43 (CoA-Request) gets a CoA-NAK; any other code gets an Access-Reject. The
	 * identifier is copied so the NAS can match the reply.
	 */
	protected RadiusResponse createRejectPacket(RadiusPacket pack){
		RadiusResponse result;
		switch(pack.getCode()){
			case 4:{
				result = new AccountingResponse();
				break;
			}
			case 43:{
				result = new CoANAK();
				break;
			}
			default: {
				result = new AccessReject();
			}
		}	
		result.setIdentifier(pack.getIdentifier());
		return result;
	}
	
	/**
	 * Same code mapping as createRejectPacket, so an accounting request gets an
	 * Accounting-Response either way.
	 */
	protected RadiusResponse createAcceptPacket(RadiusPacket request){
		RadiusResponse result;
		switch(request.getCode()){
			case 4:{
				result = new AccountingResponse();
				break;
			}
			case 43:{
				result = new CoAACK();
				break;
			}
			default: {
				result = new AccessAccept();
			}
		}
		result.setIdentifier(request.getIdentifier());
		return result;		
	}
	
	/**
	 * Always an Access-Reject carrying the request identifier, whatever the request code.
	 */
	protected RadiusResponse createRawRejectPacket(RadiusPacket pack){
		return new AccessReject(pack.getIdentifier(),null);		
	}
	
	protected RadiusResponse createRawAcceptPacket(RadiusPacket pack){
		return new AccessAccept(pack.getIdentifier(),null);		
	}
	
	protected RadiusPacket parseRadiusPacket(Buffer buffer) throws Exception {		
		return PacketFactory.parseUDP(ByteBuffer.wrap(buffer.getBytes()), false);
	}
	
	/**
	 * Meant for logging: returns the parsed packet as text, or the exception message if parsing
	 * fails, instead of throwing.
	 */
	protected String printRadius(DatagramPacket event) {		
		try{
		    return Objects.toString(PacketFactory.parse(new java.net.DatagramPacket(event.data().getBytes(), 
		    		event.data().length()), false));	
		} catch (Exception e) {
			return e.getMessage();
		}		
	}
	
	protected void proxyPacket(RadiusPacket request,
			Handler<AsyncResult<Message<RadiusResponse>>> handler) {
		// Sends to the proxy.verticle address; relies on start having run, because
		// proxyDeliveryOptions is null before then.
		proxyPacket(request, "proxy.verticle", proxyDeliveryOptions, handler);
	}
	
	protected void proxyPacket(RadiusPacket request, String address,
			DeliveryOptions options, Handler<AsyncResult<Message<RadiusResponse>>> handler) {
		vertx.eventBus().send(address, request, options, handler);
	}
	
	/**
	 * Message-Authenticator is added before the response authenticator because that hash covers
	 * the whole reply, including this attribute. Returns false instead of throwing, so
	 * packResponse can fall back to a reject.
	 */
	protected boolean prepareResponse(RadiusPacket request, RadiusResponse response, String nasSecret, Logger logger) {
		boolean valid = true;
		try {
			// 80 = Message-Authenticator attribute
			if (request.getAttributeValue(80L) != null) {
				// generate and add message authenticator attribute, if need
				MessageAuthenticator.generateResponseMessageAuthenticator(request, response, nasSecret);
			}
			// generate authenticator depend of code response and request authenticator
			response.generateAuthenticator(request.getAuthenticator(), nasSecret);
		} catch (Exception e) {
			logger.error("Error while preparing response: {}", e, e.getMessage());
			valid = false;
		}
		return valid;
	}
	
	protected Future<Integer> sendPacket(RadiusPacket request, RadiusResponse response, SocketAddress destination, 
			DatagramSocket socket, String secret, Logger logger, Handler<AsyncResult<Integer>> handler) {
		// Future.future runs this body at once, with the handler attached before completion. The
		// future completes with the code that was packed, which is a reject code if packResponse
		// substituted one. It fails if packing throws or the send fails.
		return Future.future(future -> {
			if (handler != null) {
				future.setHandler(handler);
			}
			try{									
				// Pack response to buffer
				ResponsePack pack = packResponse(request, response, secret, destination.host(), logger);
				Buffer res = pack.getBuffer();
				// Send
				socket.send(res, destination.port(), destination.host(), result -> {
					if (result.succeeded()) {
						future.complete(pack.getCode());
					} else {
						future.fail(result.cause());
						logger.error("Error while send response to {}", result.cause(), destination);
					};
				});
			} catch (Exception e) {
    			logger.error(PcrfErrorCode.sendRadiusError.getMsg(null, destination), e);
    			future.fail(e);
			}
		});
	}
	
	protected Future<Integer> sendPacket(RadiusPacket request, RadiusResponse response, SocketAddress destination, 
			DatagramSocket socket, String secret, Logger logger) {
		return sendPacket(request, response, destination, socket, secret, logger, null);		
	}
	
	/**
	 * Signs and packs the response, then checks it for overflowing attributes. If signing failed
	 * or anything overflowed, it packs a signed reject of the type createRejectPacket picks into
	 * the same buffer and reports that reject's code. Only the bytes up to the buffer position are
	 * copied out.
	 */
	protected ResponsePack packResponse(RadiusPacket request, RadiusResponse response, 
			String secret, String destination, Logger logger) throws IOException {		
		// Pack response to buffer
		ByteBuffer rbuffer = ByteBuffer.allocate(PcrfConst.RADIUS_PACK_LEN);	    	   
		rbuffer.clear();
		// Prepare response parts
		boolean valid = prepareResponse(request, response, secret, logger);
		int code = response.getCode();
		// try to pack packet
		RadiusFormat.getInstance().packPacket(response, secret, rbuffer, true);
		valid &= response.getAttributes().getAttributeList().stream().noneMatch(RadiusAttribute::isOverflow);
		// prepare and reject packet, if incorrect size
		if (!valid) {
			RadiusResponse reject = createRejectPacket(request);
			prepareResponse(request, reject, secret, logger);
			code = reject.getCode();
			// Resets the position to zero, so the reject overwrites the packed response instead of
			// following it.
			rbuffer.clear();
			RadiusFormat.getInstance().packPacket(reject, secret, rbuffer, true);			
		}
		if (!valid) {
			logger.debug("Invalid RADIUS packet! Maybe its too big PDU. Reject to '{}'", destination);			
		}
		return new ResponsePack(code, Buffer.buffer().appendBytes(rbuffer.array(),0,rbuffer.position()));
	}
	
	/**
	 * The handler is called on success, on send failure and on a thrown exception, so it must not
	 * be null.
	 */
	protected void sendBuffer(Buffer res, SocketAddress destination, DatagramSocket socket, Logger logger, Handler<AsyncResult<Void>> handler) {
		try{										
			socket.send(res, destination.port(), destination.host(), result -> {
				if (result.succeeded()) {
					handler.handle(Future.succeededFuture());
				} else {
					handler.handle(Future.failedFuture(result.cause()));
					logger.error("Error while send response to {}", result.cause(), destination);
				};
			});
		} catch (Exception e) {
			logger.error(PcrfErrorCode.sendRadiusError.getMsg(null, destination), e);
			handler.handle(Future.failedFuture(e));
		}
	}

	/**
	 * A present User-Name with a null or empty value passes; any other value must match
	 * USER_NAME_PATTERN in full.
	 */
	protected boolean checkUserName(RadiusPacket packet) throws UnknownAttributeException {
		RadiusAttribute attr = packet.getAttributes().get("User-Name");		
		if (attr != null) {
			String val = attr.getValue()!=null?attr.getValue().toString():null;
			if (val != null && !val.isEmpty() && !PcrfConst.USER_NAME_PATTERN.matcher(val).matches()) {
				return false;
			}			
		} else {
			// only AccountingRequest and Status-Server may come without userName attribute
			if (!(packet instanceof AccountingRequest || packet instanceof StatusServer)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * With root example.org, ap.example.org is longer and ends with .example.org, so it passes.
	 * myexample.org is longer but lacks the dot, so it fails. A value no longer than root passes
	 * only when it equals root. A null value is rejected, and root must not be null.
	 */
	protected boolean checkDomain(RadiusPacket packet, String root) throws UnknownAttributeException {
		RadiusAttribute attr = packet.getAttributes().get("Cyberix-AP-Domain");		
		if (attr != null) {
			String value = attr.getValue()!=null?attr.getValue().toString():null;			
			if (value == null) {
				return false;
			}
			if (root.length() < value.length()) {
				// ok for subdomain
				return value.endsWith("." + root);
		    } else {
		    	// only for root domain
				return value.endsWith(root);
			}				
		}  else {
			// only AccountingRequest may come without acctApDomain attribute
			if (!(packet instanceof AccountingRequest)) {
				return false;
			}
		}
		// correct domain
		return true;
	}
	
	/**
	 * User-Name is checked first, so only the first failure is logged. Attribute lookups may throw
	 * UnknownAttributeException.
	 */
	protected boolean checkPacket(RadiusPacket packet, String root, DatagramPacket event, Logger logger) throws UnknownAttributeException {
		// verify UserName
		if (!checkUserName(packet)) {
			// package skip without error
			logger.debug("Unexpected characters in userName at packet from '{}':{}. Reject!", event.sender(), packet);
			return false;
		}
		// verify root domain
		if (!checkDomain(packet, root)) {
			// package skip without error
			logger.debug("Incorrect acctapdomain at packet from '{}':{}. Reject!", event.sender(), packet);
			return false;
		}	
		return true;
	}
		
}
