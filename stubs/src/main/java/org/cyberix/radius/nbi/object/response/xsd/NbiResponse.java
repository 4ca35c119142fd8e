package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the NBI's response bean (the NBI is a SOAP service of an outside RADIUS server): a
 * result code, 0 on success, and its detail.
 */
public class NbiResponse {

	private int code;
	private String detail;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
