package org.cyberix.softwlc.hazelcast.tools;

import java.util.regex.Pattern;

/**
 * Domain paths are dot-separated with the child first, e.g. "ap.site.root" lies under "site.root".
 */
public final class DomainTools {

    private static final Pattern DOMAIN_PATTERN = Pattern.compile("[^\\s.]+(\\.[^\\s.]+)*");

    private DomainTools() {}

    /**
     * @param domain domain path
     * @return the path without its first part, or null for a top domain or null
     */
    public static String getParentDomain(String domain) {
        if (domain == null) {
            return null;
        }
        int dot = domain.indexOf('.');
        return dot < 0 || dot == domain.length() - 1 ? null : domain.substring(dot + 1);
    }

    /**
     * @param domain domain path
     * @return true when it is non-empty parts without blanks joined by single dots
     */
    public static boolean isValidDomain(String domain) {
        return domain != null && DOMAIN_PATTERN.matcher(domain).matches();
    }
}
