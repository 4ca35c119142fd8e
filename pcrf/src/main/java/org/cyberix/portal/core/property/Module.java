package org.cyberix.portal.core.property;

/**
 * The portal's modules; each has its own set of properties.
 */
public enum Module {
	TED,
	MERCURY,
	NBI
}
