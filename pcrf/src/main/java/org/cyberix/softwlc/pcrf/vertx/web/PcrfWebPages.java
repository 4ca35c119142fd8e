/*
 * Lists the pages of the REST API as enum constants, each holding a route path, an index entry and
 * a description, and exposes the three values through getters without changing them. Every
 * constant but doc passes only a path and a description, so the two-argument constructor reuses
 * the path as the index entry. The enum keeps no state beyond these three final strings per
 * constant, set once when the constant is built.
 */
package org.cyberix.softwlc.pcrf.vertx.web;

/**
 * Pages of the REST API: the route path, the link shown on the index page (also its sort key) and
 * a description. Methods other than GET are named in the description.
 */
public enum PcrfWebPages {
    /**
     * The text after the path is only description; the first constant's path is "/metrics" and
     * nothing here ties it to a metrics library.
     */
    metricsMicrometerPrometheus("/metrics", "Metrics in the Prometheus text format"),
    system("/system", "Version, time, memory, Java, CPU, Vert.x and Hazelcast of this node"),
    cluster("/cluster", "Hazelcast cluster members configured and active"),
    radius_nas_secrets("/radius/nas/secrets", "NAS secrets list"),
    radius_nas_evict_all("/radius/nas/evict/all", "Evict all NAS secrets; they are reloaded on next use"),
    radius_nas_evict("/radius/nas/evict", "Evict one NAS: nas_ip"),
    /**
     * In the descriptions, the names after a colon list the inputs the page takes. For entries
     * marked POST, the shape after "body" is the request body instead.
     */
    session_open("/session/open", "Open sessions: user_name, user_domain, session, nas_ip, vrf, l2interface, limit, offset"),
    session_stat("/session/stat", "POST: session statistics, body {type:[...], avpair:[...]}"),
    lru_session_open("/lru/session/open", "Sessions cached on this node: limit, offset"),
    lru_session_open_total("/lru/session/open/total", "Number of sessions cached on this node"),
    service_profiles("/service/profiles", "Service profiles"),
    service_reload("/service/reload", "Reload a service (service_name, service_domain) or all services"),
    service_personal("/service/personal", "Personal services of a user: user_name, user_domain, limit, offset"),
    service_personal_reinit("/service/personal/reinit", "Reinit personal services: user_name, user_domain, session, nas_ip, vrf, service_name"),
    service_personal_reauth("/service/personal/reauth", "Reauth a personal service: session, nas_ip, vrf, service_name"),
    proxy("/proxy", "AAA proxy counters: errors, passed"),
    script_delete("/script/delete", "Delete a script: title, domain, db"),
    script_listing("/script/listing", "Scripts list: title, domain"),
    script_tracking("/script/tracking", "Scripts tracking: title, domain, user_name, limit, offset"),
    script_wipe("/script/wipe", "Wipe a script's content: title, domain"),
    script_reload("/script/reload", "Reload scripts: title, domain"),
    subnet_find("/subnet/find", "Find a subnet: nas_ip, location, vrf"),
    lru_subnet("/lru/subnet", "Subnets cached"),
    evict_subnet("/evict/subnet", "POST: evict subnets, body {subnets:[{nas_ip, l2interface}]}"),
    coa_log("/coa/log", "CoA log: nas_ip, subCommand, queued_date, queued_start, queued_finish, _id, node_id, limit, offset"),
    esr_list("/esr/list", "ESR list"),
    esr_reload("/esr/reload", "Reload the ESR list"),
    message_map("/message/map", "Error codes and their messages: locale"),
    filter_url_list("/filter/url/list", "URL filters list: name, limit, offset"),
    filter_url_file("/filter/url/file", "URL filter file: name, content"),
    filter_url_reauth("/filter/url/reauth", "Reauth a URL filter on the BRAS: filter_id"),
    filter_url_delete("/filter/url/delete", "Delete a URL filter: name, content"),
    apps_list("/apps/list", "Applications list: name, limit, offset"),
    apps_file("/apps/file", "Applications file: name"),
    apps_reauth("/apps/reauth", "Reauth applications on the BRAS: apps_id"),
    data_tunnel_create("/data/tunnel/create", "Create a data tunnel: ap_ip, nas_ip"),
    accountSessionQuery("/account/session/query", "Query a session on the NAS: nas_ip, session, vrf"),
    accountLoggon("/account/loggon", "POST: log on an account, body {session, user_name, user_password, vrf, domain, nas_ip}"),
    ssid_changed("/ssid/changed", "SSID shaper changed: ssid_name, ssid_domain, ap_domain"),
    shaper_changed("/shaper/changed", "Shaper changed: ap_domain, ssid_name, ssid_domain"),
    shaper_inserted("/shaper/inserted", "Shaper inserted: ap_domain"),
    shaper_deleted("/shaper/deleted", "Shaper deleted: ap_domain"),
    shaper_get("/shaper/get", "Shaper of an AP domain: name"),
    shaper_evict("/shaper/evict", "POST: evict a shaper from this node's cache: name"),
    ssid_lru("/ssid/lru", "SSIDs cached"),
    ssid_evict("/ssid/evict", "Evict an SSID: ssid_name, ssid_domain, ap_domain"),
    vrf_get("/vrf/get", "VRF: name"),
    vrf_lru("/vrf/lru", "VRFs cached"),
    tariff_lru("/tariff/lru", "Tariffs cached"),
    tariff_evict("/tariff/evict", "POST: evict tariffs, body {tariff:[...]}"),
    accountAccept("/account/accept", "Accept a MAC account: mac, service_domain, session, nas_ip, vrf"),
    accountReject("/account/reject", "Reject a MAC account: mac, service_domain, session, nas_ip, vrf"),
    accountDisconnect("/account/disconnect", "Disconnect: user_name, user_domain, session, nas_ip, vrf, single, mac, remove_mac"),
    accountIpDisconnect("/account/ip/disconnect", "POST: disconnect by IP, body {framedipaddress}"),
    accountDomainDisconnect("/account/domain/disconnect", "POST: disconnect a domain, body {user_domain}"),
    accountSsidDisconnect("/account/ssid/disconnect", "POST: disconnect an SSID, body {ssid_name, user_domain}"),
    hazelcast_local("/hazelcast/local", "Hazelcast maps on this node: size, gets, puts, misses, stores"),
    hazelcast_local_evict("/hazelcast/local/evict", "Evict all Hazelcast maps"),
    /**
     * macGet, macDelete and macPost all have the path "/mac", so the path alone does not pick out
     * one constant. Only the method word at the start of the description tells them apart, and GET
     * entries carry no such word.
     */
    macGet("/mac", "MAC account: mac, user_domain"),
    macDelete("/mac", "DELETE: remove a MAC account: mac, user_domain"),
    macPost("/mac", "POST: add a MAC account, body {mac, user_domain, ...}"),
    doc("/doc/*", "/doc/", "Documentation"),
    trap_apexists("/trap/apexists", "POST: AP trap, body {mac, ip, ...}"),
    getCellList("/cell/list", "Cells: offset, limit"),
    getGenericAPQueue("/generic/ap/queue", "Access points queued for registration: offset, limit"),
    getGenericAPRegistered("/generic/ap/registered", "Access points registered: offset, limit");

    /**
     * The route path, as given to the constructor.
     */
    private final String url;
    /**
     * Equal to url for every constant except doc.
     */
    private final String index;
    private final String descr;

    /**
     * Delegates with the path passed twice, so system, for example, gets url "/system" and index
     * "/system".
     */
    PcrfWebPages(String url, String descr) {
        this(url, url, descr);
    }

    /**
     * Stores the values as given, with no null or format checks, so a constant must be written
     * with a usable path.
     */
    PcrfWebPages(String url, String index, String descr) {
        this.url = url;
        this.index = index;
        this.descr = descr;
    }

    public String getUrl() {
        return url;
    }

    public String getIndex() {
        return index;
    }

    public String getDescr() {
        return descr;
    }
}
