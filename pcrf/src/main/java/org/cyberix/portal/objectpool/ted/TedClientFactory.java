/*
 * Pooled TedClient factory that also exposes the HttpClient and RestTemplate it builds clients on.
 */
package org.cyberix.portal.objectpool.ted;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.http.client.HttpClient;
import org.cyberix.softwlc.ted.client.TedClient;
import org.springframework.web.client.RestTemplate;

public interface TedClientFactory extends PooledObjectFactory<TedClient> {

	TedClient create();

	HttpClient getHttpClient();

	RestTemplate getRestTemplate();
}
