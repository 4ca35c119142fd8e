package org.cyberix.softwlc.ted.client.entity.request;

/**
 * Stand-in for a TED request (TED is an outside system); its fields are this stand-in's own.
 */
public class CheckOutRequest {

	private String room;

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}
}
