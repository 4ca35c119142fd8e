package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the RADIUS NBI's answer to a change of one user (the NBI is a SOAP service of an
 * outside RADIUS server): the result code, 0 on success, and its detail.
 */
public class NbiCodeRadiusUserItemSingleResponse extends NbiResponse {
}
