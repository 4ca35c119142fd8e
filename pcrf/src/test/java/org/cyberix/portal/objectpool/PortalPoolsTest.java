/*
 * Shares one portal database across the class and writes TED and NBI settings before each pool or
 * factory reads them. With TED disabled, the pool hands out a DisabledTedClient. After TED is
 * enabled and the pool reconfigured, the idle client is destroyed at once, the borrowed one is
 * destroyed when it comes back, and new borrows are TedClientImpl. The NBI factory builds its
 * client from host, port and login. Changing the login and reconfiguring makes the old client fail
 * validation, and an unknown protocol makes create throw.
 */
package org.cyberix.portal.objectpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.cyberix.portal.PortalTestDatabase;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.core.property.modules.TedProperties;
import org.cyberix.portal.objectpool.nbi.NbiClientFactory;
import org.cyberix.portal.objectpool.ted.DisabledTedClient;
import org.cyberix.portal.objectpool.ted.TedClientFactoryImpl;
import org.cyberix.portal.objectpool.ted.TedPool;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.softwlc.ted.client.TedClient;
import org.cyberix.softwlc.ted.client.TedClientImpl;
import org.cyberix.softwlc.ted.client.entity.request.SearchRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;

public class PortalPoolsTest {

	private static PortalTestDatabase db;

	@BeforeClass
	public static void createDatabase() throws Exception {
		db = new PortalTestDatabase("portal_pools_test");
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		db.drop();
	}

	@Test
	public void tedPoolFollowsEnabledAndReconfigureRetiresOldClients() throws Exception {
		db.set(Module.TED, TedProperties.ENABLED, false);
		TedPool pool = new TedPool(new TedClientFactoryImpl(db.database), db.database);
		Thread.sleep(5); // a client borrowed in the millisecond of a reconfigure is never valid
		TedClient borrowed = pool.borrowObject();
		// Borrowing a second client and returning it leaves exactly one idle client, which
		// reconfigure then destroys.
		pool.returnObject(pool.borrowObject());
		assertTrue(borrowed instanceof DisabledTedClient);
		assertEquals(HttpStatus.NO_CONTENT, borrowed.search(new SearchRequest()).getStatusCode());
		assertEquals(1, pool.getNumIdle());

		db.set(Module.TED, TedProperties.ENABLED, true);
		pool.reconfigure();
		assertEquals(1, pool.getDestroyedCount());
		pool.returnObject(borrowed);
		// The client borrowed before the reconfigure is destroyed on return rather than kept idle.
		assertEquals(2, pool.getDestroyedCount());
		TedClient enabled = pool.borrowObject();
		assertTrue(enabled instanceof TedClientImpl);
		pool.invalidateObject(enabled);
		pool.close();
	}

	@Test
	public void nbiClientFactoryBuildsClientFromProperties() throws Exception {
		db.set(Module.NBI, NbiProperties.HOST, "127.0.0.1");
		db.set(Module.NBI, NbiProperties.PORT, 8081);
		db.set(Module.NBI, NbiProperties.LOGIN, "portal");
		NbiClientFactory factory = new NbiClientFactory(db.database);
		RadiusNbiClient client = factory.create();
		assertEquals("http://127.0.0.1:8081/axis2/services/RadiusNbiService?wsdl", client.getWsdlLocation().toString());
		assertEquals("portal", client.getLogin());
		// No PASSWORD property is written in this class, so this is the value the factory uses
		// when the property is absent.
		assertEquals("password", client.getPassword());
		assertTrue(factory.validateObject(factory.wrap(client)));

		db.set(Module.NBI, NbiProperties.LOGIN, "other");
		factory.reconfigure();
		// Reconfigure rereads the login, and the client built with the old login "portal" no
		// longer validates.
		assertFalse(factory.validateObject(factory.wrap(client)));

		db.set(Module.NBI, NbiProperties.PROTOCOL, "foo");
		factory.reconfigure();
		try {
			factory.create();
			// Thrown outside the catch, because AssertionError is not an IllegalStateException, so
			// a create that succeeds fails the test.
			throw new AssertionError("a bad protocol must leave the factory without a URL");
		} catch (IllegalStateException expected) {
			assertEquals("NBI client is unavailable", expected.getMessage());
		}
	}
}
