/*
 * Ties each kind of filter content to a JsonMsgLabel and finds a kind by that label's name, giving
 * empty when no label matches.
 */
package org.cyberix.softwlc.pcrf.vertx.filters;

import java.util.Arrays;
import java.util.Optional;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

// Типы данных которые можно хранить в файлах фильтрации.
public enum FilterContentType {
    TCP_IP_MASKS(JsonMsgLabel.tcpipmasks), IP_MASKS(JsonMsgLabel.ipmasks), REGEXPS(JsonMsgLabel.regexps), URLS(JsonMsgLabel.urls);

    private final JsonMsgLabel msgLabel;

    FilterContentType(JsonMsgLabel msgLabel) {
        this.msgLabel = msgLabel;
    }

    public JsonMsgLabel getMsgLabel() {
        return msgLabel;
    }

    public static Optional<FilterContentType> findByName(final String name) {
        // The match is on the label name, not the constant name, and is case-sensitive, so "urls"
        // gives URLS while "URLS" or null gives empty.
        return Arrays.stream(FilterContentType.values()).filter(val -> val.msgLabel.name().equals(name)).findFirst();
    }
}
