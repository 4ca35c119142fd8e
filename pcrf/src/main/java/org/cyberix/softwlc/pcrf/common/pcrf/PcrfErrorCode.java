/*
 * Holds the PCRF's result codes, each with a number, an English template and, for some, a
 * Cisco-AVPair template. The constructor compiles each AV-pair template into a regex once, so
 * parse(String) only runs matches over the constants in declaration order. parse(int) looks a code
 * up by its number the same way. getMsg(String, Object...) parses the language into a Locale,
 * passes it to getMsg(Locale), which asks Msg for the text under the constant's name, and then
 * fills the arguments in with Msg.format.
 */
package org.cyberix.softwlc.pcrf.common.pcrf;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.softwlc.pcrf.language.Msg;

/**
 * Result codes of the PCRF. Each has a unique number, a key (its name) and an English message
 * template with positional arguments {0}, {1}...; the texts of other locales come from
 * {@link Msg}.
 * <p>
 * Codes that travel in a Cisco-AVPair also have an AV-pair template: the BRAS answers a CoA with
 * the AV-pair of its result, read back by {@link #parse(String)}, and an Access-Reject carries the
 * AV-pair of the refusal, filled with the status arguments.
 */
public enum PcrfErrorCode {
    /**
     * success has no AV-pair template, so parse(String) can never return it, only parse(int).
     */
    success(0, "Success"),

    // requests and internal errors
    unknownInternalServerError(1, "Unknown internal server error: {0}"),
    internalServerError(2, "Internal server error: {0}"),
    unknownCommand(3, "Unknown command {0}"),
    unexpectedCommand(4, "Unexpected command {0} at {1}"),
    incompletePacket(5, "Incomplete packet, no {0}"),
    mandatoryParamNotFound(6, "Mandatory parameter {0} not found"),
    incomingParamIsNull(7, "Incoming parameter of {0} is null"),
    invalidValue(8, "Invalid value of {0}: {1}"),
    wrongType(9, "Wrong type of {0}: {1}"),
    receivedNonJsonBody(10, "Received a body that is not JSON"),
    mysqlStorageError(11, "MySQL storage error at {0}: {1}"),

    // authorization and accounting
    errorWhileProcessAuth(20, "Error while processing authorization: {0}"),
    errorWhileProcessAcct(21, "Error while processing accounting: {0}"),
    acctProcessError(22, "Accounting process error: {0}"),
    errorWhileProcessOttXauth(23, "Error while processing OTT xauth: {0}"),
    errorWhileLoadUserProfile(24, "Error while loading the profile of user {0}@{1}: {2}"),
    /**
     * The placeholders become ".*" in the compiled pattern, so
     * "subscriber:error=simultaneous-use-limit user=a@b limit=3" parses to this code, whatever the
     * user and limit are.
     */
    limitOfConnectionsForUser(25, "Limit of connections for user {0}@{1} is reached: {2}",
            "subscriber:error=simultaneous-use-limit user={0}@{1} limit={2}"),
    ssidIsLocked(26, "SSID {0}@{1} is locked",
            "subscriber:error=ssid-locked ssid={0}@{1}"),
    ssidRequireOpt82(27, "SSID {0}@{1} requires option 82",
            "subscriber:error=ssid-requires-option82 ssid={0}@{1}"),
    userSessionNotFound(28, "User session {0} (vrf {1}) at {2} not found"),
    nasSecretNotFound(29, "NAS secret not found for {0}"),
    sendRadiusError(30, "Error while sending a RADIUS packet: {0}"),
    subnetNotFound(31, "Subnet not found: {0}"),
    subnetCheckError(32, "Subnet check error: {0}"),
    shaperNotFound(33, "Shaper not found for AP domain {0}"),

    // services, scripts and tariffs
    errorWhileRequestService(40, "Error while requesting service {0} for user {1}@{2}"),
    errorWhileUpdatingTariffQuotas(41, "Error while updating tariff quotas: {0}"),
    errorWhileWhileProcessingRadiusNBI(42, "Error while processing RADIUS NBI: {0}"),
    cantGetUserTariffDomain(43, "Cannot get the tariff domain of user {0}@{1}"),
    noServicesAssignedToUser(44, "No services assigned to user {0}@{1}: {2}"),
    serviceNotFound(45, "Service {0} not found"),
    scriptDoesntExists(46, "Script {0}@{1} does not exist"),
    scriptContentDeleteFailed(47, "Failed to delete the content of script {0}@{1}: {2}"),
    getScriptTrackFailed(48, "Failed to get the script track: {0}"),
    sessionToCoaNotFound(49, "No session to send CoA {0}"),
    disabledKafka(50, "Kafka is disabled, topic {0}"),

    // web resources
    urlFilterNotFound(60, "URL filter {0} not found"),
    appsContentNotFound(61, "Apps content {0} not found"),
    appsFileNotFound(62, "Apps file {0} not found"),
    errorWhileBuildAppsFile(63, "Error while building the apps file {0}"),

    // CoA to the BRAS
    coaRequestFailed(70, "CoA request to {0} failed: {1}"),
    noCoaResponse(71, "No CoA response from {0}: {1}"),
    unknownCoaResponseStatus(72, "Unknown CoA response status: {0}"),
    sessionWrongStatus(73, "Session {0} at {1} (vrf {2}) has a wrong status"),
    /**
     * With no placeholders the pattern is the whole literal, so only the exact value matches after
     * trimming; "subscriber:result=account-logon x" would not.
     */
    accountLoggonSuccess(74, "User {0} logged on, session {1} at {2} (vrf {3}), domain {4}",
            "subscriber:result=account-logon"),
    authorizeInvalidPassword(75, "Invalid password of user {0}, session {1} at {2} (vrf {3}), domain {4}",
            "subscriber:error=invalid-password"),
    alreadyAuthorized(76, "User {0} is already logged on, session {1} at {2} (vrf {3}), domain {4}"),
    /**
     * When two templates match one value, parse(String) returns the one declared first, so moving
     * constants can change which code a BRAS answer maps to.
     */
    disconnected(77, "Session {0} (vrf {1}) disconnected at {2}",
            "subscriber:result=disconnected"),
    notDisconnected(78, "Session {0} (vrf {1}) not disconnected at {2}",
            "subscriber:error=not-disconnected"),
    serviceActivated(79, "Service activated for session {0} (vrf {1}) at {2}",
            "subscriber:result=service-activated"),
    serviceNotActivated(80, "Service not activated for session {0} (vrf {1}) at {2}",
            "subscriber:error=service-not-activated"),
    serviceDeactivated(81, "Service deactivated for session {0} (vrf {1}) at {2}",
            "subscriber:result=service-deactivated"),
    serviceNotDeactivated(82, "Service not deactivated for session {0} (vrf {1}) at {2}",
            "subscriber:error=service-not-deactivated"),
    subscriberServicesReauth(83, "Services of session {0} (vrf {1}) at {2} reauthorized",
            "subscriber:result=services-reauth"),
    subscriberServicesNotReauth(84, "Services of session {0} (vrf {1}) at {2} not reauthorized",
            "subscriber:error=services-not-reauth"),
    subscriberFiltersReauth(85, "Filter {0} reauthorized at {1}",
            "subscriber:result=filters-reauth"),
    subscriberFiltersNotReauth(86, "Filter {0} not reauthorized at {1}",
            "subscriber:error=filters-not-reauth"),
    subscriberAppsReauth(87, "Apps {0} reauthorized at {1}",
            "subscriber:result=apps-reauth"),
    subscriberAppsNotReauth(88, "Apps {0} not reauthorized at {1}",
            "subscriber:error=apps-not-reauth"),
    subscriberSessionNotFound(89, "Session {0} at {1} (vrf {2}) not found",
            "subscriber:error=session-not-found"),
    subscriberSessionUnauth(90, "Session {0} at {1} (vrf {2}) is not authorized",
            "subscriber:result=session-unauth"),
    dataTunnelCreated(91, "Data tunnel to AP {0} created at {1}",
            "subscriber:result=data-tunnel-created"),
    dataTunnelCanNotCreateTunnel(92, "Data tunnel to AP {0} cannot be created at {1}",
            "subscriber:error=tunnel-not-created"),
    dataTunnelCanNotCreateSub(93, "Subscriber of the data tunnel to AP {0} cannot be created at {1}",
            "subscriber:error=sub-not-created"),
    dataTunnelCanNotApplyQoS(94, "QoS of the data tunnel to AP {0} cannot be applied at {1}",
            "subscriber:error=qos-not-applied"),
    dataTunnelRadiusNotConfigured(95, "RADIUS is not configured at {0}",
            "subscriber:error=radius-not-configured"),
    dataTunnelBackupStatus(96, "{0} is in backup status",
            "subscriber:error=backup-status"),
    dataTunnelUpdatedLocation(97, "Location of the data tunnel to AP {0} updated at {1}",
            "subscriber:result=location-updated"),
    dataTunnelNotUpdateLocation(98, "Location of the data tunnel to AP {0} not updated at {1}",
            "subscriber:error=location-not-updated"),
    domainUpdated(99, "Domain updated at {0}",
            "subscriber:result=domain-updated"),
    /**
     * Codes 100 to 103 carry no AV-pair template, so parse(String) never yields them.
     */
    domainCanNotCreateTunnel(100, "Tunnel of the domain cannot be created at {0}"),
    domainCanNotCreateSub(101, "Subscriber of the domain cannot be created at {0}"),
    domainCanNotApplyQoS(102, "QoS of the domain cannot be applied at {0}"),
    domainRadiusNotConfigured(103, "RADIUS of the domain is not configured at {0}");

    /**
     * The numbers are distinct across all constants, and parse(int) returns the first constant
     * whose number matches.
     */
    private final int code;
    private final String original;
    private final String errorAvPair;
    /**
     * Null exactly when errorAvPair is null; parse(String) relies on this to skip codes that never
     * travel in an AV-pair.
     */
    private final Pattern avPairPattern;

    PcrfErrorCode(int code, String original) {
        // Codes built through this constructor get no AV-pair template and no pattern.
        this(code, original, null);
    }

    PcrfErrorCode(int code, String original, String errorAvPair) {
        this.code = code;
        this.original = original;
        this.errorAvPair = errorAvPair;
        // Compiled here so each lookup reuses the Pattern instead of rebuilding it per parse call.
        this.avPairPattern = errorAvPair == null ? null : toPattern(errorAvPair);
    }

    public int getCode() {
        return code;
    }

    public String getKey() {
        // The key is the constant's name, so renaming a constant changes the key Msg looks up for
        // other locales.
        return name();
    }

    /**
     * The English template, as written here.
     */
    public String getOriginal() {
        return original;
    }

    /**
     * The Cisco-AVPair template of this code, or null when the code never travels in one.
     */
    public String getErrorAvPair() {
        return errorAvPair;
    }

    /**
     * The template of locale (null: the default bundle), without arguments filled in.
     */
    public String getMsg(Locale locale) {
        // Returns the unfilled template for the given locale, not the text with arguments filled
        // in.
        return Msg.get(locale, getKey(), original);
    }

    /**
     * The message in language lang (null: the default bundle) with the arguments filled in.
     */
    public String getMsg(String lang, Object... args) {
        // lang is turned into a Locale first, and only then are the arguments filled in, so args
        // must follow the {0}, {1} positions of the template for that locale.
        return Msg.format(getMsg(Msg.parseLocale(lang)), args);
    }

    /**
     * The code with this number, or null.
     */
    public static PcrfErrorCode parse(int code) {
        // A linear scan over every constant, run on each call.
        for (PcrfErrorCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        // An unknown number gives null, not an error code, so callers must check the result.
        return null;
    }

    /**
     * The code whose AV-pair template the Cisco-AVPair value matches (arguments match anything),
     * or null.
     */
    public static PcrfErrorCode parse(String avPairValue) {
        // A null value returns null at once and is never matched against the patterns.
        if (avPairValue == null) {
            return null;
        }
        for (PcrfErrorCode value : values()) {
            // The value is trimmed before matching, so surrounding blanks are ignored; matches()
            // still requires the rest of the value to fit the whole template.
            if (value.avPairPattern != null && value.avPairPattern.matcher(avPairValue.trim()).matches()) {
                return value;
            }
        }
        // Also null for any value that fits no template, for example a result the BRAS sends that
        // is missing here.
        return null;
    }

    private static Pattern toPattern(String template) {
        StringBuilder regex = new StringBuilder();
        // Finds placeholders such as {0} or {12}; braces holding anything else stay literal text.
        Matcher placeholder = Pattern.compile("\\{\\d+}").matcher(template);
        int last = 0;
        while (placeholder.find()) {
            // Each stretch of text between placeholders is quoted so characters such as "." or ":"
            // match only themselves. For "subscriber:error=ssid-locked ssid={0}@{1}" this yields
            // the quoted prefix, ".*", the quoted "@" and ".*".
            regex.append(Pattern.quote(template.substring(last, placeholder.start()))).append(".*");
            last = placeholder.end();
        }
        // The text after the last placeholder is quoted and appended even when it is empty, and
        // for a template with no placeholders it is the whole template.
        return Pattern.compile(regex.append(Pattern.quote(template.substring(last))).toString());
    }
}
