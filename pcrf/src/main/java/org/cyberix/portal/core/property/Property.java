package org.cyberix.portal.core.property;

import java.util.function.Function;

/**
 * A module property: its name in the properties table, how its stored text is read, and the value
 * used when it is not stored.
 */
public final class Property<T> {

	private final String name;
	private final Function<String, T> parser;
	private final T defaultValue;

	public Property(String name, Function<String, T> parser, T defaultValue) {
		this.name = name;
		this.parser = parser;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	T parse(String value) {
		return parser.apply(value);
	}

	T getDefaultValue() {
		return defaultValue;
	}
}
