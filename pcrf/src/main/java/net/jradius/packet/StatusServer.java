// RADIUS Status-Server (RFC 5997, code 12), which JRadius 1.1.5 lacks; AttributeDictionaryImpl makes PacketFactory parse code 12 as this class.
package net.jradius.packet;

public class StatusServer extends RadiusRequest
{
    public static final byte CODE = 12;
    private static final long serialVersionUID = 12L;

    public StatusServer()
    {
        code = CODE;
    }
}
