/*
 * TedClient that does nothing. It is returned by TedClientFactoryImpl when the TED module is
 * disabled. Every request method returns an HTTP 204 No Content response with no body, and destroy
 * has nothing to release.
 */
package org.cyberix.portal.objectpool.ted;

import org.cyberix.softwlc.ted.client.TedClient;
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

public class DisabledTedClient implements TedClient {

	@Override
	public ResponseEntity<CheckInResponse> checkIn(CheckInRequest checkInRequest) {
		// Built with build() and no body, so getBody() on any of these responses returns null.
		// Callers must check the 204 status before reading the body.
		return ResponseEntity.noContent().build();
	}

	@Override
	public ResponseEntity<CheckOutResponse> checkOut(CheckOutRequest checkOutRequest) {
		return ResponseEntity.noContent().build();
	}

	@Override
	public ResponseEntity<GuestChangeResponse> guestChange(GuestChangeRequest guestChangeRequest) {
		return ResponseEntity.noContent().build();
	}

	@Override
	public ResponseEntity<GuestChargeResponse> charge(GuestChargeRequest guestChargeRequest) {
		return ResponseEntity.noContent().build();
	}

	@Override
	public ResponseEntity<SearchResponse> search(SearchRequest searchRequest) {
		return ResponseEntity.noContent().build();
	}

	@Override
	public void destroy() {
		// ничего не делаем
	}
}
