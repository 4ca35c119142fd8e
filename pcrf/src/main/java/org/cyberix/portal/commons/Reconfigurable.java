package org.cyberix.portal.commons;

/**
 * A part that rereads its settings on request, e.g. after a property was changed.
 */
public interface Reconfigurable {

	void reconfigure();
}
