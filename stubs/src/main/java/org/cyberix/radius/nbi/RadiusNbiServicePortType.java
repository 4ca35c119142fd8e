package org.cyberix.radius.nbi;

/**
 * Stand-in for the RADIUS NBI service port (the NBI is a SOAP service of an outside RADIUS server):
 * the operations the code calls, answered by the port of {@link org.cyberix.radius.nbi.client.RadiusNbiClient}.
 * The portal calls none yet.
 */
public interface RadiusNbiServicePortType {
}
