/*
 * Spring-managed TedClient factory that reads the TED module properties: enabled flag, API URL,
 * timeout in seconds and connection limit. When enabled it builds a TedClientImpl on a new
 * RestTemplate backed by a new pooling Apache HttpClient. Otherwise it returns DisabledTedClient.
 * reconfigure re-reads the properties and records the time. validateObject rejects clients last
 * borrowed before that time.
 */
package org.cyberix.portal.objectpool.ted;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.TedProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.softwlc.ted.client.TedClient;
import org.cyberix.softwlc.ted.client.TedClientImpl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestInitializer;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

@Component
public class TedClientFactoryImpl extends BasePooledObjectFactory<TedClient> implements Reconfigurable, TedClientFactory {

	private static final Logger logger = LogManager.getFormatterLogger(TedClientFactoryImpl.class);

	private final PropertiesDao propertiesDao;

	/**
	 * Volatile so that values written by reconfigure are seen by pool threads calling create and
	 * validateObject.
	 */
	private volatile boolean enabled;
	private volatile String url;
	private volatile int connectionTimeout;
	private volatile int maxTotalConnections;
	private volatile long lastReconfigured;

	public TedClientFactoryImpl(PortalDatabase database) {
		this.propertiesDao = database.getProperties();
		this.initialize();
	}

	public void initialize() {
		logger.debug("Initializing Ted client factory");
		this.lastReconfigured = System.currentTimeMillis();
		Values properties = propertiesDao.getProperties(Module.TED);

		this.enabled = properties.getOrDefault(TedProperties.ENABLED);
		this.url = properties.getOrDefault(TedProperties.API_URL);

		int connectionTimeoutSeconds = properties.getOrDefault(TedProperties.CONNECTION_TIMEOUT);
		// Converts seconds to milliseconds. For example, 30 becomes 30000, which is used below for
		// the connect, connection-request and socket timeouts.
		this.connectionTimeout = connectionTimeoutSeconds * 1000;

		this.maxTotalConnections = properties.getOrDefault(TedProperties.MAX_TOTAL_CONNECTIONS);
	}

	public HttpClient getHttpClient() {
		// Every call builds a new connection manager and HttpClient, so no two clients share
		// connections.
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
		connManager.setMaxTotal(maxTotalConnections);
		// The per-route limit equals the total, so all connections can go to the one TED host. For
		// example, 20 allows 20 concurrent connections to it.
		connManager.setDefaultMaxPerRoute(maxTotalConnections);

		RequestConfig.Builder configBuilder = RequestConfig.custom()
				.setConnectTimeout(connectionTimeout)
				.setConnectionRequestTimeout(connectionTimeout)
				.setSocketTimeout(connectionTimeout);

		// With automatic retries disabled, a failed request is not resent by HttpClient and the
		// error reaches the caller.
		return HttpClientBuilder.create()
				.setConnectionManager(connManager)
				.setDefaultRequestConfig(configBuilder.build())
				.disableAutomaticRetries()
				.build();
	}

	public RestTemplate getRestTemplate() {
		HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(getHttpClient());
		RestTemplate restTemplate = new RestTemplate(requestFactory);
		// Relative request URIs are resolved against the configured API URL.
		restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(url));
		// Replaces the default converters with Jackson alone, so request and response bodies are
		// handled only as JSON.
		restTemplate.setMessageConverters(Arrays.asList(new MappingJackson2HttpMessageConverter()));
		// Adds an Accept: application/json header to every request this template sends.
		ClientHttpRequestInitializer jsonInitializer = request -> {
			HttpHeaders headers = request.getHeaders();
			headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		};
		restTemplate.setClientHttpRequestInitializers(Collections.singletonList(jsonInitializer));
		return restTemplate;
	}

	@Override
	public TedClient create() {
		// The enabled flag is read when the client is created, so a pooled client keeps its kind
		// until it is destroyed.
		return this.enabled ? new TedClientImpl(getRestTemplate()) : new DisabledTedClient();
	}

	@Override
	public void destroyObject(PooledObject<TedClient> p) {
		// For a DisabledTedClient this call does nothing.
		p.getObject().destroy();
	}

	@Override
	public PooledObject<TedClient> wrap(TedClient tedClient) {
		return new DefaultPooledObject<>(tedClient);
	}

	@Override
	public boolean validateObject(PooledObject<TedClient> p) {
		// Example: with a reconfigure at time 5000 and a last borrow at 4000, the object is
		// rejected.
		return this.lastReconfigured < p.getLastBorrowTime();
	}

	@Override
	public void reconfigure() {
		this.initialize();
	}
}
