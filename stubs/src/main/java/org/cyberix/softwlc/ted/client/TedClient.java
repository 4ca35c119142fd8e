/*
 * Declares five TED calls, each sending one request bean and returning a Spring ResponseEntity
 * typed to the matching response class.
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
import org.springframework.http.ResponseEntity;

/**
 * Stand-in for the client of TED, an outside system: the calls the portal makes to it.
 */
public interface TedClient {

	ResponseEntity<CheckInResponse> checkIn(CheckInRequest checkInRequest);

	ResponseEntity<CheckOutResponse> checkOut(CheckOutRequest checkOutRequest);

	ResponseEntity<GuestChangeResponse> guestChange(GuestChangeRequest guestChangeRequest);

	ResponseEntity<GuestChargeResponse> charge(GuestChargeRequest guestChargeRequest);

	ResponseEntity<SearchResponse> search(SearchRequest searchRequest);

	/**
	 * Releases the client's connections.
	 */
	void destroy();
}
