/*
 * Exception for failed NBI calls that carries the command name, the NBI response code and detail,
 * plus a Type that classifies the failure. Type.byMsg maps a message to a Type by finding the
 * Type's text inside it.
 */
package org.cyberix.portal.exception;

import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;

public class NbiException extends CyberixException {

	private String commandName;
	private int nbiResponseCode;
	private String detail;
	private final Type type;

	/**
	 * Passes error code 6006 to the parent with one argument, the formatted text holding the
	 * command, code and detail. The type is always Unknown on this path, so callers must read the
	 * code and detail to tell these failures apart.
	 */
	public NbiException(NbiResponse response, String commandName) {
		super(6006, new Object[]{String.format("Error code from nbi client. Command: '%s', code: %d, detail: [%s]",
				commandName,
				response.getCode(),
				response.getDetail())});
		this.commandName = commandName;
		this.nbiResponseCode = response.getCode();
		this.detail = response.getDetail();
		type = Type.Unknown;
	}

	/**
	 * This constructor leaves commandName, nbiResponseCode and detail at their defaults: null, 0 and null.
	 */
	public NbiException(Type type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public int getNbiResponseCode() {
		return this.nbiResponseCode;
	}

	public String getCommandName() {
		return this.commandName;
	}

	public String getDetail() {
		return detail;
	}

	public Type getType() {
		return type;
	}

	public enum Type {
		Unknown(null),
		SoapFailed(null),
		FailedAuthentication("The security token could not be authenticated or authorized");

		private final String text;

		Type(String text) {
			this.text = text;
		}

		/**
		 * Returns null for a null message and for a message that matches nothing. Unknown and
		 * SoapFailed have null text and are skipped, so only FailedAuthentication can be returned.
		 * For example, a message containing "The security token could not be authenticated or
		 * authorized" yields FailedAuthentication.
		 */
		public static Type byMsg(String msg) {
			if (msg == null) {
				return null;
			}
			for (Type type : Type.values()) {
				if (type.text != null && msg.contains(type.text)) {
					return type;
				}
			}
			return null;
		}

		String getText() {
			return text;
		}
	}
}
