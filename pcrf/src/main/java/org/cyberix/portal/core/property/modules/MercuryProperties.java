/*
 * Declares the Mercury module's host and port properties, with localhost and 7000 used when no row
 * is stored.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Property;

/**
 * Properties of the Mercury module.
 */
public final class MercuryProperties {

	public static final Property<String> HOST = new Property<>("host", String::valueOf, "localhost");
	public static final Property<Integer> PORT = new Property<>("port", Integer::valueOf, 7000);

	private MercuryProperties() {
	}
}
