package org.cyberix.portal.core;

/**
 * Languages of the portal's pages and messages.
 */
public enum PortalLanguage {
	ENGLISH,
	RUSSIAN
}
