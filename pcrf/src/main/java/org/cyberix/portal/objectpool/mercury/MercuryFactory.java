/*
 * Spring-managed Commons Pool factory that makes MercuryClient instances for the host and port
 * read from the MERCURY module properties. reconfigure re-reads the properties and records the
 * time. validateObject compares that time with each pooled object's last borrow time, so clients
 * from before a change can be dropped.
 */
package org.cyberix.portal.objectpool.mercury;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.mercury.MercuryClient;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.MercuryProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.stereotype.Component;

@Component
public class MercuryFactory extends BasePooledObjectFactory<MercuryClient> implements Reconfigurable {

    private static final Logger logger = LogManager.getFormatterLogger(MercuryFactory.class);

    private final PropertiesDao propertiesDao;

    /**
     * These fields are volatile so that values written by reconfigure are visible to the pool
     * threads that call create and validateObject.
     */
    private volatile String host;
    private volatile Integer port;
    private volatile long lastReconfigured;

    /**
     * Reads the properties here so that host and port are set before the first create.
     */
    public MercuryFactory(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
        this.initialize();
    }

    @Override
    public MercuryClient create() {
        // Uses the host and port current at the moment of the call, so only clients created after
        // a reconfigure pick up new settings.
        return new MercuryClient(host, port, true);
    }

    @Override
    public void destroyObject(PooledObject<MercuryClient> p) {
        p.getObject().close();
    }

    public void initialize() {
        // The time is stamped before the properties are read.
        this.lastReconfigured = System.currentTimeMillis();

        logger.debug("Initializing Mercury client factory");
        Values properties = propertiesDao.getProperties(Module.MERCURY);

        host = properties.getOrDefault(MercuryProperties.HOST);
        port = properties.getOrDefault(MercuryProperties.PORT);
    }

    @Override
    public PooledObject<MercuryClient> wrap(MercuryClient mercuryClient) {
        return new DefaultPooledObject<>(mercuryClient);
    }

    /**
     * Example: with a reconfigure at time 1000 and a last borrow at 900, 1000 < 900 is false and
     * the object is rejected.
     */
    @Override
    public boolean validateObject(PooledObject<MercuryClient> p) {
        // клиенты, выданные до последней переконфигурации, считаются недействительными
        return lastReconfigured < p.getLastBorrowTime();
    }

    @Override
    public void reconfigure() {
        this.initialize();
    }
}
