/*
 * Holds shared Radius event-bus delivery options and a numeric constant; the class cannot be
 * instantiated.
 */
package org.cyberix.softwlc.pcrf.vertx.radius;

import io.vertx.core.eventbus.DeliveryOptions;

/**
 * Константы Radius
 */
public final class VertxRadiusC {
    private VertxRadiusC() {
    } //утилитный класс


    /**
     * Sends with the codec registered under "radius.packet.codec"; the event bus rejects the send
     * if no codec has that name.
     */
    public static final DeliveryOptions RADIUS_DELIV = new DeliveryOptions().
            setCodecName("radius.packet.codec");

    public static final DeliveryOptions DATAGRAM_DELIV = new DeliveryOptions().
            setCodecName("datagram.codec");

    /**
     * Не запакованые атрибуты
     */
    public static final long NOT_PACKED_ATTR = 3000L;
}
