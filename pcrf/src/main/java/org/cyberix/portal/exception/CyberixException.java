package org.cyberix.portal.exception;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the portal's exceptions: either a numbered error with the arguments of its message, or a
 * message with its cause.
 */
public class CyberixException extends Exception {

	private final int code;

	public CyberixException(int code, Object[] args) {
		super(StringUtils.join(args, ", "));
		this.code = code;
	}

	public CyberixException(String message, Throwable cause) {
		super(message, cause);
		this.code = 0;
	}

	public int getCode() {
		return code;
	}
}
