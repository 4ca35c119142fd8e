/*
 * Mutable holder for a tariff name, its domain, a session timeout and an accounting interval.
 * Jackson maps each field to the JSON key named in its annotation, and the no-argument constructor
 * lets Jackson create instances. The fields are boxed, so a value missing from the JSON stays
 * null. TariffStorage.getTariffWithAttributes delivers this type.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TariffWithAttributes {

    @JsonProperty("tariff")
    private String tariff;
    @JsonProperty("tariffDomain")
    private String tariffDomain;
    @JsonProperty("sessionTimeout")
    private Long sessionTimeout;
    @JsonProperty("acctInterval")
    private Integer acctInterval;

    /**
     * Field-by-field copy. Every field is a String, Long or Integer, all immutable, so the copy
     * shares no mutable state with other.
     */
    public TariffWithAttributes(TariffWithAttributes other) {
        this.tariff = other.tariff;
        this.tariffDomain = other.tariffDomain;
        this.sessionTimeout = other.sessionTimeout;
        this.acctInterval = other.acctInterval;
    }

    public TariffWithAttributes() {
    }

    public String getTariff() {
        return tariff;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public String getTariffDomain() {
        return tariffDomain;
    }

    public void setTariffDomain(String tariffDomain) {
        this.tariffDomain = tariffDomain;
    }

    public Long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(Long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public Integer getAcctInterval() {
        return acctInterval;
    }

    public void setAcctInterval(Integer acctInterval) {
        this.acctInterval = acctInterval;
    }

    /**
     * Null fields print as null, and text fields are wrapped in single quotes.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("TariffWithAttributes{");
        sb.append("tariff='").append(tariff).append('\'');
        sb.append(", tariffDomain='").append(tariffDomain).append('\'');
        sb.append(", sessionTimeout=").append(sessionTimeout);
        sb.append(", acctInterval=").append(acctInterval);
        sb.append('}');
        return sb.toString();
    }
}
