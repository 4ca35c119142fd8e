package org.cyberix.radius.nbi;

import org.cyberix.radius.nbi.object.response.xsd.NbiCodeRadiusUserItemSingleResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiNameDomain;

/**
 * Stand-in for the RADIUS NBI service port (the NBI is a SOAP service of an outside RADIUS server):
 * the operations the code calls, answered by the port of {@link org.cyberix.radius.nbi.client.RadiusNbiClient}.
 */
public interface RadiusNbiServicePortType {

	/**
	 * Sets the user's portal scenario index, the state the periodic tariffs move through
	 * (radreply Cyberix-User-State). Code 0 on success.
	 */
	NbiCodeRadiusUserItemSingleResponse updateRadiusUserPortalScenarioIndex(NbiNameDomain user, Integer index);
}
