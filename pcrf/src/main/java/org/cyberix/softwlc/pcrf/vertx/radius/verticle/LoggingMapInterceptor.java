/*
 * Hazelcast map interceptor that logs every get, put and remove at debug level without changing
 * them, because each intercept method returns null. The transient logger is created lazily in
 * logger(), so it is rebuilt after the interceptor is serialized to another member.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.map.MapInterceptor;

import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

public class LoggingMapInterceptor implements MapInterceptor {

    private transient Logger logger = null;

    /**
     * Creates the logger on first use, since the transient field is null after deserialization.
     */
    public Logger logger() {
        if (logger == null) {
            logger = LoggerFactory.getLogger(LoggingMapInterceptor.class);
            return logger;
        } else {
            return logger;
        }
    }

    @Override
    public Object interceptGet(Object value) {
        logger().debug("Get {}", value);
        // Returning null leaves the value of the get unchanged.
        return null;
    }

    @Override
    public void afterGet(Object value) {
        logger().debug("Get complete {}", value);
    }

    @Override
    public Object interceptPut(Object oldValue, Object newValue) {
        logger().debug("Put {}", newValue);
        return null;
    }

    @Override
    public void afterPut(Object value) {
        logger().debug("Put complete {}", value);
    }

    @Override
    public Object interceptRemove(Object removedValue) {
        logger().debug("Remove {}", removedValue);
        return null;
    }

    @Override
    public void afterRemove(Object value) {
        logger().debug("Remove complete {}", value);
    }

}
