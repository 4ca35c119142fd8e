/*
 * Identifies a subnet entry by NAS IP and interface; equality and hash use both fields, and either
 * may be null.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of the subnets map: NAS IP and the location (L2 interface) behind it
 */
public class SubnetKey implements Serializable {

    private final String nas;
    private final String intf;

    public SubnetKey(String nas, String intf) {
        this.nas = nas;
        this.intf = intf;
    }

    public String getNas() {
        return nas;
    }

    public String getIntf() {
        return intf;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof admits subclasses, which then compare equal on the two fields alone.
        if (!(o instanceof SubnetKey)) {
            return false;
        }
        SubnetKey that = (SubnetKey) o;
        return Objects.equals(nas, that.nas) && Objects.equals(intf, that.intf);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys land together; changing
        // one method requires changing the other.
        return Objects.hash(nas, intf);
    }

    @Override
    public String toString() {
        return "SubnetKey{nas=" + nas + ", intf=" + intf + '}';
    }
}
