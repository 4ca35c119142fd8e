package org.cyberix.portal.objectpool;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.PoolProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;

/**
 * A pool of one module's clients. A reconfigure rereads the module's settings in the factory and
 * the pool and retires the clients made with the old ones.
 */
public class ReconfigurablePool<T> extends GenericObjectPool<T> implements Reconfigurable {

	private static final Logger logger = LogManager.getFormatterLogger(ReconfigurablePool.class);

	private final PropertiesDao propertiesDao;
	private final Module module;

	public ReconfigurablePool(PooledObjectFactory<T> factory, PortalDatabase database, Module module) {
		super(factory);
		this.propertiesDao = database.getProperties();
		this.module = module;
		// The factories fail clients borrowed before their last reconfigure. A borrow refreshes
		// the borrow time before validating, so the check is made when a client is returned.
		setTestOnReturn(true);
		initialize();
	}

	private void initialize() {
		setMaxTotal(propertiesDao.getProperties(module).getOrDefault(PoolProperties.MAX_TOTAL));
	}

	@Override
	public void reconfigure() {
		logger.debug("Reconfiguring %s pool", module);
		if (getFactory() instanceof Reconfigurable) {
			((Reconfigurable) getFactory()).reconfigure();
		}
		initialize();
		// Idle clients were made with the old settings; borrowed ones are retired when returned.
		clear();
	}
}
