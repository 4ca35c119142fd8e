/*
 * Holds constant property definitions only; values are read per module through
 * Values.getOrDefault, which falls back to these defaults for any name with no stored row.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Property;

/**
 * Properties of the RADIUS NBI module: the parts of the service's WSDL URL and its credentials.
 */
public final class NbiProperties {

	public static final Property<String> PROTOCOL = new Property<>("protocol", String::valueOf, "http");
	public static final Property<String> HOST = new Property<>("host", String::valueOf, "localhost");
	/**
	 * Parsed with Integer.valueOf, so a stored non-numeric port throws when read instead of
	 * falling back to 8080.
	 */
	public static final Property<Integer> PORT = new Property<>("port", Integer::valueOf, 8080);
	public static final Property<String> PATH = new Property<>("path", String::valueOf, "/axis2/services/RadiusNbiService?wsdl");
	public static final Property<String> LOGIN = new Property<>("login", String::valueOf, "admin");
	public static final Property<String> PASSWORD = new Property<>("password", String::valueOf, "password");

	private NbiProperties() {
	}
}
