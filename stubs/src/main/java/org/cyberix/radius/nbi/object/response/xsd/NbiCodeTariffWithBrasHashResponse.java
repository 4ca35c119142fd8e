package org.cyberix.radius.nbi.object.response.xsd;

/** Stand-in for a bean of the outside RADIUS NBI SOAP service; nothing reads its members. */
public class NbiCodeTariffWithBrasHashResponse {
}
