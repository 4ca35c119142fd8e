package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the RADIUS NBI's user key bean (the NBI is a SOAP service of an outside RADIUS
 * server): a user name and its domain, as written (not reversed).
 */
public class NbiNameDomain {

	private String name;
	private String domain;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
