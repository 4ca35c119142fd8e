package org.cyberix.softwlc.pcrf.vertx.radius;

/**
 * The shown implementations match the entire canonical string, not a substring.
 */
public interface Matching {

    /**
     *
     * @param regexp regular expression string
     * @return true if equals
     */
    boolean matches(String regexp);

}
