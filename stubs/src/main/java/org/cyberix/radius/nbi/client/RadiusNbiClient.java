package org.cyberix.radius.nbi.client;

import java.net.URL;

import org.apache.logging.log4j.Logger;
import org.cyberix.radius.nbi.RadiusNbiServicePortType;

/**
 * Stand-in for the RADIUS NBI client (the NBI is a SOAP service of an outside RADIUS server). It
 * keeps the service's WSDL location and credentials, and gives a port that answers in memory. The
 * logger and the timeouts would serve the SOAP calls, which this stand-in does not make.
 */
public class RadiusNbiClient {

	private final URL wsdlLocation;
	private final String login;
	private final String password;
	private final RadiusNbiServicePortType port = new LocalPort();

	public RadiusNbiClient(URL wsdlLocation, String login, String password, Logger logger, int connectTimeout, int requestTimeout) throws Exception {
		this.wsdlLocation = wsdlLocation;
		this.login = login;
		this.password = password;
	}

	public RadiusNbiServicePortType getPort() {
		return port;
	}

	public URL getWsdlLocation() {
		return wsdlLocation;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * The in-memory NBI service.
	 */
	private static class LocalPort implements RadiusNbiServicePortType {
	}
}
