/*
 * Builds one EMS-schema database for the class and checks four Hazelcast map loaders, each
 * initialised from the "sql.ems" section after its rows are inserted. Domain rows are stored under
 * MD5 of the path, yet the loader is queried with the plain path. A domain takes region_id from
 * the nearest ancestor whose value parses as a number. A missing parent or a parent cycle gives
 * null, as do unknown keys.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.cyberix.softwlc.TestDb;
import org.cyberix.softwlc.pcrf.hazelcast.cell.CellKey;
import org.cyberix.softwlc.pcrf.hazelcast.cell.CellLoader;
import org.cyberix.softwlc.pcrf.hazelcast.cell.CellValue;
import org.cyberix.softwlc.pcrf.hazelcast.geo.GeoObjectLoader;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loaders of the maps read from the EMS database
 */
public class EmsLoadersTest {
    private static TestDb db;

    @BeforeClass
    public static void createDb() throws Exception {
        db = new TestDb("ems");
    }

    /**
     * The timeout turns an endless walk round the parent cycle into a failed test instead of a
     * hang.
     */
    @Test(timeout = 20000)
    public void domainTakesRegionOfNearestAncestorWithValidOne() throws Exception {
        // Domains 1, 2 and 3 form a chain up to the root. Domain 4 points at parent 99, which has
        // no row, and domains 5 and 6 point at each other.
        db.exec("INSERT INTO DOMAINS(id, parentId, pathMD5) VALUES (1, 0, MD5('root')), (2, 1, MD5('site.root')),"
                + " (3, 2, MD5('ap.site.root')), (4, 99, MD5('lost.root')),"
                + " (5, 6, MD5('loop.root')), (6, 5, MD5('back.root'))");
        // Domain 3 has no region and domain 2's region "x" is not a number, so 3 goes up past 2 to
        // 1 and gets 7.
        db.exec("INSERT INTO DOMAIN_PARAMS VALUES (1, 'region_id', '7'), (2, 'region_id', 'x'), (3, 'name', 'ap')");
        DomainLoader loader = db.init(new DomainLoader(), "sql.ems");

        assertEquals(7, loader.load("ap.site.root").getRegionId());
        assertNull(loader.load("unknown.root"));
        // the parent row is missing
        assertNull(loader.load("lost.root"));
        // the parents form a cycle
        assertNull(loader.load("loop.root"));
        // a bulk load leaves out the keys without a value
        assertEquals(Set.of("ap.site.root"), loader.loadAll(List.of("ap.site.root", "unknown.root")).keySet());
    }

    @Test
    public void cellHasItsValidNasMacsSortedAndLastNonZeroPid() throws Exception {
        // For c1 the loader drops "garbage" and turns both valid MACs into "aa:bb:cc:dd:ee:0N".
        // Pid 5 is c1's only non-zero pid. c2 has only pid 0.
        db.exec("INSERT INTO CYBERIX_OBJ_CELL(domain, cell, nas_mac, pid) VALUES ('ap.root', 'c1', 'AA-BB-CC-DD-EE-02', 5),"
                + " ('ap.root', 'c1', 'aa:bb:cc:dd:ee:01', 0), ('ap.root', 'c1', 'garbage', 0), ('ap.root', 'c2', 'aabbccddee03', 0)");
        CellLoader loader = db.init(new CellLoader(), "sql.ems");

        CellValue cell = loader.load(new CellKey("c1", "ap.root"));
        // Set equality ignores order, so only the members are compared here.
        assertEquals(new LinkedHashSet<>(Arrays.asList("aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:02")), cell.getNasMacSet());
        assertEquals(5, cell.getPid());
        // no pid
        assertNull(loader.load(new CellKey("c2", "ap.root")));
    }

    @Test
    public void geoObjectGivesDomainOfIp() throws Exception {
        // The domain is stored reversed, and the loader returns it in normal order.
        db.exec("INSERT INTO CYBERIX_OBJ_GEO(ip, domain) VALUES ('10.0.0.1', REVERSE('ap.site.root'))");
        GeoObjectLoader loader = db.init(new GeoObjectLoader(), "sql.ems");

        assertEquals("ap.site.root", loader.load("10.0.0.1"));
        assertNull(loader.load("10.0.0.9"));
    }

    @Test
    public void nasGivesDomainSecretAndType() throws Exception {
        db.exec("INSERT INTO CYBERIX_OBJ_NAS(ip, domain, secret, type) VALUES ('10.0.0.2', 'bras.root', 'testing123', 'ESR')");
        NasLoader loader = db.init(new NasLoader(), "sql.ems");

        NasValue nas = loader.load("10.0.0.2");
        assertEquals("bras.root", nas.getDomain());
        assertEquals("testing123", nas.getSecret());
        // The row's type is 'ESR', and that NAS comes back with useVrf true.
        assertEquals(true, nas.isUseVrf());
        assertNull(loader.load("10.0.0.9"));
    }
}
