/*
 * Consumes RADIUS packets on one event-bus address and replies with an Access-Accept or an
 * Access-Reject. processMessage parses the request to JSON once, checks the AP domain and asks the
 * shared ShaperCached for the merged shaper. createShaperPacket then picks an SSID entry and, rate
 * by rate, takes the SSID's value or falls back to the AP domain's. add writes each non-zero rate
 * twice, as a Huawei and as a WISPr attribute. Every reply carries the request's identifier and is
 * sent with VertxRadiusC.RADIUS_DELIV.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.rxjava.core.AbstractVerticle;
import io.vertx.rxjava.core.eventbus.Message;

import net.jradius.dictionary.vsa_huawei.Attr_HWInputCommittedInformationRate;
import net.jradius.dictionary.vsa_huawei.Attr_HWInputPeakInformationRate;
import net.jradius.dictionary.vsa_huawei.Attr_HWOutputCommittedInformationRate;
import net.jradius.dictionary.vsa_huawei.Attr_HWOutputPeakInformationRate;
import net.jradius.dictionary.vsa_wispr.Attr_WISPrBandwidthMaxDown;
import net.jradius.dictionary.vsa_wispr.Attr_WISPrBandwidthMaxUp;
import net.jradius.dictionary.vsa_wispr.Attr_WISPrBandwidthMinDown;
import net.jradius.dictionary.vsa_wispr.Attr_WISPrBandwidthMinUp;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.RadiusAttribute;

import java.io.Serializable;
import java.util.function.Function;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.hazelcast.shaper.ShaperSsid;
import org.cyberix.softwlc.pcrf.hazelcast.shaper.ShaperValue;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;

/**
 * Answers the ip-shaper and office-shaper Access-Requests that AuthVerticle passes on
 * (shaper.verticle) with the rates of the shaper of the request's AP domain (Cyberix-AP-Domain),
 * merged over its parent domains. When the request names an SSID that the shaper has rates for,
 * those rates come first. Access-Reject when there is no AP domain or no shaper.
 * <p>
 * Rates are in kbit/s: average is the committed rate and peak the peak rate, input the upload and
 * output the download (HW-*-Information-Rate). WISPr-Bandwidth-Min/Max-Up/Down carry the same
 * rates in bit/s. A rate of 0 is not set and is left out.
 */
public class ShaperRadiusVerticle extends AbstractVerticle {

    private final ShaperCached shaperCached;
    private Logger logger;

    public ShaperRadiusVerticle(ShaperCached shaperCached) {
        this.shaperCached = shaperCached;
    }

    @Override
    public void start(Future<Void> startFuture) {
        logger = LoggerFactory.getLogger(ShaperRadiusVerticle.class);
        vertx.eventBus().consumer(PcrfConst.SHAPER_VERTICLE, this::processMessage).completionHandler(r -> {
            if (r.succeeded()) {
                logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                startFuture.complete();
            } else {
                logger.error("Error while open consumer {}", r.cause(), PcrfConst.SHAPER_VERTICLE);
                startFuture.fail(r.cause());
            }
        });
    }

    private void processMessage(Message<RadiusPacket> message) {
        RadiusPacket request = message.body();
        JsonObject json = PcrfJsonTools.parsePacketToJson(request, logger);
        String apDomain = json.getString(JsonMsgLabel.ap_domain.name());
        // An empty AP domain is treated like an absent one, and no shaper lookup is made.
        if (apDomain == null || apDomain.isEmpty()) {
            logger.error("No AP domain at shaper request {}. Reject!", json);
            message.reply(new AccessReject(request.getIdentifier(), null), VertxRadiusC.RADIUS_DELIV);
            return;
        }
        shaperCached.get(apDomain).setHandler(r -> {
            // A failed lookup and a missing shaper are both answered with a reject, so the NAS
            // sees no difference between them.
            if (r.failed() || r.result() == null) {
                logger.error("No shaper for AP domain {}. Reject!", r.cause(), apDomain);
                message.reply(new AccessReject(request.getIdentifier(), null), VertxRadiusC.RADIUS_DELIV);
                return;
            }
            RadiusResponse response = createShaperPacket(r.result(), json, request);
            logger.debug("Shaper of {}: {}", apDomain, response);
            message.reply(response, VertxRadiusC.RADIUS_DELIV);
        });
    }

    private RadiusResponse createShaperPacket(ShaperValue shaper, JsonObject json, RadiusPacket request) {
        String ssidName = json.getString(JsonMsgLabel.ssid_name.name());
        // ssid_domain falls back to user_domain; when both are absent, the domain is not compared
        // and any SSID entry with the name matches.
        String ssidDomain = json.getString(JsonMsgLabel.ssid_domain.name(),
                json.getString(JsonMsgLabel.user_domain.name()));
        // Without an ssid_name no entry matches; when several match, the first in the shaper's
        // list wins.
        ShaperSsid ssid = shaper.getSsids().stream()
                .filter(s -> ssidName != null && ssidName.equals(s.getSsidName())
                        && (ssidDomain == null || ssidDomain.equals(s.getSsidDomain())))
                .findFirst().orElse(null);

        // Each rate falls back on its own: with SSID averageUp 0 and peakUp 2048 under an AP
        // averageUp of 1024, the reply gets averageUp 1024 and peakUp 2048.
        long averageUp = rate(ssid == null ? 0 : ssid.getAverageUp(), shaper.getAverageUp());
        long averageDown = rate(ssid == null ? 0 : ssid.getAverageDown(), shaper.getAverageDown());
        long peakUp = rate(ssid == null ? 0 : ssid.getPeakUp(), shaper.getPeakUp());
        long peakDown = rate(ssid == null ? 0 : ssid.getPeakDown(), shaper.getPeakDown());

        AccessAccept response = new AccessAccept(request.getIdentifier(), null);
        // Upload rates go to the HW-Input attributes and download rates to HW-Output; committed
        // pairs with WISPr Min and peak with Max.
        add(response, averageUp, Attr_HWInputCommittedInformationRate::new, Attr_WISPrBandwidthMinUp::new);
        add(response, peakUp, Attr_HWInputPeakInformationRate::new, Attr_WISPrBandwidthMaxUp::new);
        add(response, averageDown, Attr_HWOutputCommittedInformationRate::new, Attr_WISPrBandwidthMinDown::new);
        add(response, peakDown, Attr_HWOutputPeakInformationRate::new, Attr_WISPrBandwidthMaxDown::new);
        return response;
    }

    /**
     * 0 stands for not set, so an SSID rate of 0 yields the AP domain's rate, which may itself be
     * 0.
     */
    private static long rate(long ssidRate, long apRate) {
        return ssidRate != 0 ? ssidRate : apRate;
    }

    private static void add(AccessAccept response, long kbits, Function<Serializable, RadiusAttribute> huawei,
            Function<Serializable, RadiusAttribute> wispr) {
        // A rate still 0 after the fallback adds neither attribute; if all four are 0, the
        // Access-Accept carries no rate at all.
        if (kbits != 0) {
            response.addAttribute(huawei.apply(kbits));
            // WISPr takes bit/s: 1024 kbit/s is sent as 1024 in the HW attribute and as 1024000 in
            // the WISPr one.
            response.addAttribute(wispr.apply(kbits * 1000));
        }
    }
}
