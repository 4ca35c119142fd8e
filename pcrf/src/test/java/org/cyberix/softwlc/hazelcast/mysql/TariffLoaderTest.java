/*
 * Loads tariff 'gold' from a fresh radius-schema database. It expects the domain, a
 * Simultaneous-Use of 2 and an Acct-Interim-Interval left at 0 for a non-numeric value. The
 * state-timeout map holds only state 3 with 600; the row for state 12 does not appear in it. An
 * unknown tariff gives null.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.cyberix.softwlc.TestDb;
import org.junit.Test;

public class TariffLoaderTest {

    @Test
    public void tariffHasDomainLimitsAndStateTimeouts() throws Exception {
        TestDb db = new TestDb("radius");
        db.exec("INSERT INTO TARIFF(id, tariff_code, domain_name) VALUES (3, 'gold', 'root')");
        db.exec("INSERT INTO TARIFF_PARAMS VALUES (3, 'Simultaneous-Use', '2'), (3, 'Acct-Interim-Interval', 'x'),"
                + " (3, 'Cyberix-State-Session-Timeout-3', '600'), (3, 'Cyberix-State-Session-Timeout-12', '5')");
        TariffLoader loader = db.init(new TariffLoader(), "radius");

        TariffValue tariff = loader.load("gold");
        assertEquals("root", tariff.getDomain());
        assertEquals(2, tariff.getSimuse());
        // not a number: stays 0
        assertEquals(0, tariff.getAcctinterval());
        assertEquals(Collections.singletonMap(3, 600L), tariff.getStateTimeouts());
        assertNull(loader.load("silver"));
    }
}
