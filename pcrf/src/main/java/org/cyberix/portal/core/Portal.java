package org.cyberix.portal.core;

/**
 * A portal, known by its id in the portals table.
 */
public class Portal {

	private final int id;

	public Portal(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
