package org.cyberix.radius.nbi.client;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.logging.log4j.Logger;
import org.cyberix.radius.nbi.RadiusNbiServicePortType;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeRadiusUserItemSingleResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiNameDomain;

/**
 * Stand-in for the RADIUS NBI client (the NBI is a SOAP service of an outside RADIUS server). It
 * keeps the service's WSDL location and credentials, and gives a port that makes the change the NBI
 * would make straight in the RADIUS database: the JDBC URL (with user and password) in the system
 * property {@value #DB_URL_PROPERTY}, by default {@value #DB_URL_DEFAULT}. The locale, the logger
 * and the timeouts would serve the SOAP calls, which this stand-in does not make.
 */
public class RadiusNbiClient {

	private final URL wsdlLocation;
	private final String login;
	private final String password;
	private final RadiusNbiServicePortType port = new LocalPort();

	public static final String DB_URL_PROPERTY = "radius.nbi.stub.db.url";
	public static final String DB_URL_DEFAULT = "jdbc:mysql://127.0.0.1:3306/radius?user=root";

	public RadiusNbiClient(URL wsdlLocation, String login, String password, Logger logger, int connectTimeout, int requestTimeout) throws Exception {
		this.wsdlLocation = wsdlLocation;
		this.login = login;
		this.password = password;
	}

	public RadiusNbiClient(URL wsdlLocation, String login, String password, Locale locale, Logger logger, int connectTimeout, int requestTimeout) throws Exception {
		this(wsdlLocation, login, password, logger, connectTimeout, requestTimeout);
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
	 * The NBI service over the RADIUS database. Codes: 0 done, 1 a bad request, 2 no such user with
	 * a state, 3 a database error.
	 */
	private static class LocalPort implements RadiusNbiServicePortType {

		private static final String UPDATE_USER_STATE =
				"UPDATE radreply SET value=? WHERE username=? AND domain=REVERSE(?) AND attribute='Cyberix-User-State'";

		@Override
		public NbiCodeRadiusUserItemSingleResponse updateRadiusUserPortalScenarioIndex(NbiNameDomain user, Integer index) {
			if (user == null || user.getName() == null || user.getDomain() == null || index == null || index < 1) {
				return response(1, "user name, domain and an index from 1 are required");
			}
			try (Connection connection = DriverManager.getConnection(System.getProperty(DB_URL_PROPERTY, DB_URL_DEFAULT));
				 PreparedStatement update = connection.prepareStatement(UPDATE_USER_STATE)) {
				update.setString(1, index.toString());
				update.setString(2, user.getName());
				update.setString(3, user.getDomain());
				if (update.executeUpdate() == 0) {
					return response(2, "no user " + user.getName() + "@" + user.getDomain() + " with a state");
				}
				return response(0, null);
			} catch (SQLException e) {
				return response(3, e.getMessage());
			}
		}

		private static NbiCodeRadiusUserItemSingleResponse response(int code, String detail) {
			NbiCodeRadiusUserItemSingleResponse response = new NbiCodeRadiusUserItemSingleResponse();
			response.setCode(code);
			response.setDetail(detail);
			return response;
		}
	}
}
