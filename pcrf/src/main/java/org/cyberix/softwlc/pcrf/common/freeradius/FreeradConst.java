package org.cyberix.softwlc.pcrf.common.freeradius;

/**
 * Names in the FreeRADIUS database (radius): tables, columns and user categories.
 */
public final class FreeradConst {

    private FreeradConst() {
    }

    /**
     * The columns of radacct, in the order of its insert; max is the length of a text column.
     */
    public enum AcctFields {
        radacctid(0),
        acctsessionid(64),
        acctuniqueid(32),
        username(64),
        groupname(64),
        domain(64),
        realm(64),
        nasipaddress(15),
        nasportid(32),
        nasporttype(32),
        acctstarttime(0),
        acctupdatetime(0),
        acctstoptime(0),
        acctsessiontime(0),
        acctauthentic(32),
        connectinfo_start(50),
        connectinfo_stop(50),
        acctinputoctets(0),
        acctoutputoctets(0),
        calledstationid(50),
        callingstationid(50),
        acctterminatecause(32),
        servicetype(32),
        framedprotocol(32),
        framedipaddress(15),
        xascendsessionsvrkey(10),
        inputpacketsdrop(0),
        outputpacketsdrop(0),
        inputbytesdrop(0),
        outputbytesdrop(0),
        outputpacketlost(0),
        acctstartdelay(0),
        acctstopdelay(0),
        acctl2interface(64),
        acctapdomain(255),
        acctapid(64),
        acctssid(64),
        acctinterval(0),
        security(0),
        ssidtype(0);

        private final int max;

        AcctFields(int max) {
            this.max = max;
        }

        public int getMax() {
            return max;
        }
    }

    /**
     * Columns of radcheck/radreply.
     */
    public enum RadFields {
        username,
        domain,
        attribute,
        value
    }

    /**
     * Columns of radusergroup/radgroupreply.
     */
    public enum RadGroupFields {
        username,
        userdomain,
        groupname,
        groupdomain
    }

    public enum RadTables {
        radusergroup,
        radgroupreply,
        radreply
    }

    /**
     * Values of the Cyberix-User-Category check attribute.
     */
    public enum UserCategory {
        bras,
        voucher_bras
    }
}
