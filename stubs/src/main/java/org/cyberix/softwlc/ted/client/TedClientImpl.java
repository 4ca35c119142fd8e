/*
 * Each call is a single postForEntity on the injected RestTemplate, with no retry or error mapping
 * of its own; destroy acts only when the request factory is a DisposableBean, does nothing
 * otherwise, and rethrows a failed close as IllegalStateException.
 */
package org.cyberix.softwlc.ted.client;

import org.cyberix.softwlc.ted.client.entity.request.CheckInRequest;
import org.cyberix.softwlc.ted.client.entity.request.CheckOutRequest;
import org.cyberix.softwlc.ted.client.entity.request.GuestChangeRequest;
import org.cyberix.softwlc.ted.client.entity.request.GuestChargeRequest;
import org.cyberix.softwlc.ted.client.entity.request.SearchRequest;
import org.cyberix.softwlc.ted.client.entity.response.CheckInResponse;
import org.cyberix.softwlc.ted.client.entity.response.CheckOutResponse;
import org.cyberix.softwlc.ted.client.entity.response.GuestChangeResponse;
import org.cyberix.softwlc.ted.client.entity.response.GuestChargeResponse;
import org.cyberix.softwlc.ted.client.entity.response.SearchResponse;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the TED client (TED is an outside system): each call POSTs its request as JSON to a
 * path under the RestTemplate's base URL. The paths are this stand-in's own.
 */
public class TedClientImpl implements TedClient {

	private final RestTemplate restTemplate;

	public TedClientImpl(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	@Override
	public ResponseEntity<CheckInResponse> checkIn(CheckInRequest checkInRequest) {
		return restTemplate.postForEntity("/checkin", checkInRequest, CheckInResponse.class);
	}

	@Override
	public ResponseEntity<CheckOutResponse> checkOut(CheckOutRequest checkOutRequest) {
		return restTemplate.postForEntity("/checkout", checkOutRequest, CheckOutResponse.class);
	}

	@Override
	public ResponseEntity<GuestChangeResponse> guestChange(GuestChangeRequest guestChangeRequest) {
		return restTemplate.postForEntity("/guest/change", guestChangeRequest, GuestChangeResponse.class);
	}

	@Override
	public ResponseEntity<GuestChargeResponse> charge(GuestChargeRequest guestChargeRequest) {
		return restTemplate.postForEntity("/guest/charge", guestChargeRequest, GuestChargeResponse.class);
	}

	@Override
	public ResponseEntity<SearchResponse> search(SearchRequest searchRequest) {
		return restTemplate.postForEntity("/search", searchRequest, SearchResponse.class);
	}

	/**
	 * Closes the HTTP client behind the RestTemplate and with it its pooled connections.
	 */
	@Override
	public void destroy() {
		if (restTemplate.getRequestFactory() instanceof DisposableBean) {
			try {
				((DisposableBean) restTemplate.getRequestFactory()).destroy();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot close the TED HTTP client", e);
			}
		}
	}
}
