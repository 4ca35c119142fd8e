package org.cyberix.portal.core.property;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Properties every module with a client pool has.
 */
public final class PoolProperties {

	public static final Property<Integer> MAX_TOTAL = new Property<>("pool_max_total", Integer::valueOf, GenericObjectPoolConfig.DEFAULT_MAX_TOTAL);

	private PoolProperties() {
	}
}
