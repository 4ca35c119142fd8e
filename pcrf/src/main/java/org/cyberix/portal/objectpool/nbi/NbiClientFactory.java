/*
 * Spring-managed Commons Pool factory for RadiusNbiClient. It builds the WSDL URL from the NBI
 * module's protocol, host, port and path, and reads the login and password from the same
 * properties. reconfigure re-reads all of them. Validation rejects pooled clients whose URL, login
 * or password differ from the current values. createNbiClient makes an extra client with other
 * credentials outside the pool.
 */
package org.cyberix.portal.objectpool.nbi;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.springframework.stereotype.Component;

/**
 * Фабрика NBI-клиентов
 */
@Component
public class NbiClientFactory extends BasePooledObjectFactory<RadiusNbiClient> implements Reconfigurable {

	private static final Logger logger = LogManager.getFormatterLogger(NbiClientFactory.class);

	private static final int NBI_TIMEOUT = 80000;

	private final PropertiesDao propertiesDao;

	/**
	 * Null when the URL could not be built. create and createNbiClient then throw
	 * IllegalStateException.
	 */
	private volatile URL wsdlLocation;
	private volatile String login;
	private volatile String password;

	public NbiClientFactory(PortalDatabase database) {
		this.propertiesDao = database.getProperties();
		this.initialize();
	}

	public void initialize() {
		logger.trace("Initializing NBI client factory");
		final Values properties = this.propertiesDao.getProperties(Module.NBI);

		String protocol = properties.getOrDefault(NbiProperties.PROTOCOL);
		String host = properties.getOrDefault(NbiProperties.HOST);
		Integer port = properties.getOrDefault(NbiProperties.PORT);
		String file = properties.getOrDefault(NbiProperties.PATH);

		try {
			// URL rejects an unknown protocol with MalformedURLException. Catching it lets
			// initialize and reconfigure finish and marks the client as unavailable instead.
			this.wsdlLocation = new URL(protocol, host, port, file);
		} catch (MalformedURLException e) {
			this.wsdlLocation = null;
		}

		this.login = properties.getOrDefault(NbiProperties.LOGIN);
		this.password = properties.getOrDefault(NbiProperties.PASSWORD);
	}

	@Override
	public void reconfigure() {
		this.initialize();
	}

	@Override
	public RadiusNbiClient create() throws Exception {
		if (wsdlLocation == null) {
			throw new IllegalStateException("NBI client is unavailable");
		}

		// The same NBI_TIMEOUT value is passed for both timeout arguments.
		return new RadiusNbiClient(wsdlLocation, login, password, logger, NBI_TIMEOUT, NBI_TIMEOUT);
	}

	@Override
	public PooledObject<RadiusNbiClient> wrap(RadiusNbiClient nbi) {
		return new DefaultPooledObject<>(nbi);
	}

	@Override
	public void passivateObject(PooledObject<RadiusNbiClient> p) {
		// Passivation only logs how long the object was out of the pool. It does not reset any
		// client state.
		long activeTimeMillis = p.getActiveTimeMillis();
		logger.trace("NBI client released after being used for %d ms", activeTimeMillis);
	}

	@Override
	public boolean validateObject(PooledObject<RadiusNbiClient> p) {
		RadiusNbiClient nbiClient = p.getObject();
		// After a reconfigure that changes the URL, login or password, older clients fail this
		// check and the pool can discard them.
		return nbiClient.getWsdlLocation().equals(wsdlLocation)
				&& nbiClient.getLogin().equals(login)
				&& nbiClient.getPassword().equals(password);
	}

	/**
	 * The client is not wrapped or tracked by the pool, so the caller owns it. It shares the
	 * pool's URL and timeouts but uses the given credentials.
	 */
	public RadiusNbiClient createNbiClient(String login, String password) throws Exception {
		if (wsdlLocation == null) {
			throw new IllegalStateException("NBI client is unavailable");
		}

		return new RadiusNbiClient(wsdlLocation, login, password, logger, NBI_TIMEOUT, NBI_TIMEOUT);
	}
}
