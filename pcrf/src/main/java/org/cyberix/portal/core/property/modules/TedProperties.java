/*
 * Defines the TED module's switch, endpoint, timeout and connection limit as typed properties with
 * defaults.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Property;

/**
 * Properties of the TED module.
 */
public final class TedProperties {

	/**
	 * Boolean.valueOf gives false for any text other than a case-insensitive "true", so the module
	 * stays off unless a row says true.
	 */
	public static final Property<Boolean> ENABLED = new Property<>("enabled", Boolean::valueOf, false);
	public static final Property<String> API_URL = new Property<>("api_url", String::valueOf, "http://localhost:8080/api");
	/**
	 * In seconds.
	 */
	public static final Property<Integer> CONNECTION_TIMEOUT = new Property<>("connection_timeout", Integer::valueOf, 10);
	public static final Property<Integer> MAX_TOTAL_CONNECTIONS = new Property<>("max_total_connections", Integer::valueOf, 20);

	private TedProperties() {
	}
}
