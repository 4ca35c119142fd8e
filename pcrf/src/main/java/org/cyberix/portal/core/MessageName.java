package org.cyberix.portal.core;

/**
 * Names of the messages a portal stores per language.
 */
public enum MessageName {
	SMS_TEMPLATE
}
