package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

/**
 * The field names are JsonMsgLabel constant names, so renaming a constant changes the key read.
 */
internal val PARS_GET_SESSION_STAT = arrayOf(
    JsonMsgLabel.ap_domain.name,
    JsonMsgLabel.ap_id.name,
    JsonMsgLabel.ssid_name.name,
    JsonMsgLabel.user_name.name,
    JsonMsgLabel.user_domain.name,
    JsonMsgLabel.nas_ip.name,
    JsonMsgLabel.mac.name,
    JsonMsgLabel.tariff.name,
    JsonMsgLabel.tariff_domain.name
)
