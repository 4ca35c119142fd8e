package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import io.vertx.rxjava.core.AbstractVerticle;

import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;

/**
 * The rxjava flavour of {@link RadiusVerticle} for verticles that answer RADIUS packets sent over
 * the event bus. The packets are built by RadiusVerticle itself, so both flavours answer alike.
 */
public class RadiusVerticleVersion2 extends AbstractVerticle {

	private final RadiusVerticle packets = new RadiusVerticle();

	protected RadiusResponse createAcceptPacket(RadiusPacket request) {
		return packets.createAcceptPacket(request);
	}

	protected RadiusResponse createRawRejectPacket(RadiusPacket pack) {
		return packets.createRawRejectPacket(pack);
	}
}
