/*
 * Spring-managed pool of TedClient objects built by TedClientFactory. It passes the factory, the
 * database and Module.TED to ReconfigurablePool.
 */
package org.cyberix.portal.objectpool.ted;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.objectpool.ReconfigurablePool;
import org.cyberix.softwlc.ted.client.TedClient;
import org.springframework.stereotype.Component;

@Component
public final class TedPool extends ReconfigurablePool<TedClient> {

	public TedPool(TedClientFactory factory, PortalDatabase database) {
		super(factory, database, Module.TED);
	}
}
