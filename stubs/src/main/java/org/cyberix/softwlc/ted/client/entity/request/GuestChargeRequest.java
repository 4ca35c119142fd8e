package org.cyberix.softwlc.ted.client.entity.request;

import java.math.BigDecimal;

/**
 * Stand-in for a TED request (TED is an outside system); its fields are this stand-in's own.
 */
public class GuestChargeRequest {

	private String room;
	private BigDecimal amount;

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
