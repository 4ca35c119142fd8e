/*
 * Turns one module's stored name-to-text map into typed values through Property definitions.
 */
package org.cyberix.portal.core.property;

import java.util.Map;

/**
 * The stored properties of one module, by name.
 */
public class Values {

	private final Map<String, String> values;

	public Values(Map<String, String> values) {
		this.values = values;
	}

	public <T> T getOrDefault(Property<T> property) {
		String value = values.get(property.getName());
		// Only a missing name gives the default; stored text, even empty, always goes through the
		// parser.
		return value == null ? property.getDefaultValue() : property.parse(value);
	}
}
