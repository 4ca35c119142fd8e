package org.cyberix.softwlc.hazelcast.mysql;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * All fields are final and set only in the constructor. No argument is checked, so any of them may
 * be null.
 */
public class NasValue implements Serializable{

    /**
     * Виды NAS устройств
     */
    public static final String NAS_TYPE_CISCO = "CiscoWLC";
    public static final String NAS_TYPE_HUAWEI = "HuaweiWLC";
    public static final String NAS_TYPE_WEP = "WEP";
    public static final String NAS_TYPE_ESR = "ESR";

    /**
     * Пароль NAS устройства
     */
    private final String secret;

    private final String domain;

    /**
     * Тип NAS устройства, одно из значений NAS_TYPE_*
     */
    private final String type;

    public NasValue(String domain, String secret, String type) {
        this.domain = domain;
        this.secret = secret;
        this.type = type;

    }

    /**
     * This form includes the secret, so its output carries the password.
     */
    public JsonObject toJson(){
        return new JsonObject()
                .put(JsonMsgLabel.domain.name(), domain)
                .put(JsonMsgLabel.secret.name(), secret)
                .put(JsonMsgLabel.nas_type.name(), type);
    }

    /**
     * Unlike toJson, this form adds the given NAS IP and leaves the secret out.
     */
    public JsonObject toIpJson(String ip){
        return new JsonObject()
                .put(JsonMsgLabel.nas_ip.name(), ip)
                .put(JsonMsgLabel.domain.name(), domain)
                .put(JsonMsgLabel.nas_type.name(), type);
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NasValue{");
        sb.append("type=").append(type).append(", ");
        sb.append("domain=").append(domain).append(", ");
        // the secret is masked so it never ends up in logs
        sb.append("secret=").append(secret == null ? "null" : "****");
        sb.append('}');
        return sb.toString();
    }

    public String getDomain() {
        return domain;
    }

    public String getSecret() {
        return secret;
    }

    public String getType() {
        return type;
    }

    /**
     * @return true - device is ESR and uses VRF
     */
    public boolean isUseVrf(){
        // The match is exact and case-sensitive. A null or unlisted type makes this check and the
        // other is*Nas checks return false.
        return NAS_TYPE_ESR.equals(type);
    }

    /**
     * @return true - device is cisco wlc
     */
    public boolean isCiscoNas(){
        return NAS_TYPE_CISCO.equals(getType());
    }

    /**
     * @return true - device is huawei wlc
     */
    public boolean isHuaweiNas(){
        return NAS_TYPE_HUAWEI.equals(getType());
    }

}
