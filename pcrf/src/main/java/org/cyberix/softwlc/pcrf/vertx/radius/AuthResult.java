/*
 * Outcome of a profile attribute check: fail on a processing error, reject the user, or contin to
 * go on checking.
 */
package org.cyberix.softwlc.pcrf.vertx.radius;

public enum AuthResult {fail, reject, contin }
