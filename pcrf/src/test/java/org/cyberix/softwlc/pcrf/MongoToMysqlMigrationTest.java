/*
 * Checks the Flyway Java migration that copies a MongoDB database, GridFS files included, into
 * MySQL tables. Each test starts an in-memory Mongo server and a TestCluster whose fresh database
 * already holds the SQL migrations, seeds Mongo, runs migrate() and reads the tables back through
 * rows(). tearDown stops Mongo first, then closes the cluster, which drops its database.
 */
package org.cyberix.softwlc.pcrf;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import de.bwaldvogel.mongo.MongoServer;
import io.vertx.core.json.JsonObject;
import org.bson.Document;
import org.cyberix.mongo.MongoLauncher;
import org.flywaydb.core.Flyway;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Flyway's V2__Mongo_To_Mysql copies the Mongo database pcrf (the in-memory stand-in at the default
 * connection string, as there is no config file) into the tables of a database holding V1.
 */
public class MongoToMysqlMigrationTest {
    private MongoServer mongo;
    private TestCluster env;

    @Before
    public void setUp() throws Exception {
        mongo = MongoLauncher.start(new JsonObject());
        // true gives the cluster its own database, migrated from Flyway's default location only;
        // no maps are bound, so its Hazelcast member has no loaders.
        env = new TestCluster(true);
        env.script("radius");
    }

    @After
    public void tearDown() throws Exception {
        mongo.shutdownNow();
        env.close();
    }

    /**
     * The cluster has already applied classpath:db/migration, so adding
     * classpath:db/javamigrations here is what brings in the pending Java migration;
     * baselineOnMigrate matters only if the history table were absent.
     */
    private void migrate() {
        Flyway.configure().dataSource(env.url(), "root", "").baselineOnMigrate(true)
                .locations("classpath:db/migration", "classpath:db/javamigrations").load().migrate();
    }

    /** The rows of the query, each as its columns joined by '|', sorted and joined by ';'. */
    private String rows(String columns, String from) throws Exception {
        // CONCAT_WS skips NULL arguments, so a NULL column vanishes from the row; the assertions
        // wrap nullable columns in ISNULL or IFNULL to make them visible.
        String row = "CONCAT_WS('|'," + columns + ")";
        // Ordering by the row text makes the result independent of insertion order; with no rows
        // GROUP_CONCAT yields NULL and value() returns null.
        return env.value("SELECT GROUP_CONCAT(" + row + " ORDER BY " + row + " SEPARATOR ';') FROM " + from);
    }

    @Test
    public void copiesEveryCollection() throws Exception {
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:27017")) {
            MongoDatabase db = client.getDatabase("pcrf");
            db.getCollection("subnets").insertOne(new Document("subnet_name", "sn").append("location", "loc")
                    .append("user_domain", "ud").append("ssid_name", "ssid").append("mac", "aa:bb").append("portal_id", "p")
                    .append("vrf", "v").append("nas_ip", "10.0.0.1").append("ap_domain", "ap.d").append("ap_id", "7")
                    .append("subnet_type", 2));
            db.getCollection("vrf").insertOne(new Document("vrf", "v").append("secret", "s").append("port", 3799));
            // 1700000000000 ms comes back from UNIX_TIMESTAMP as 1700000000 s; last_activity is
            // never set and is expected NULL.
            db.getCollection("macs").insertOne(new Document("mac", "aa:bb").append("user_name", "u")
                    .append("user_domain", "ud").append("open_timeout", 60).append("expires", new Date(1700000000000L)));
            // ssid_shaper_list is keyed by SSID name, so its key ssid becomes one ssid_shapers row
            // with ssid_name ssid.
            db.getCollection("shapers").insertOne(new Document("ap_domain", "ap.d").append("average_up", 1)
                    .append("average_down", 2).append("peak_up", 3).append("ssid_shaper_list", new Document("ssid",
                            new Document("ssid_domain", "sd").append("average_up", 4).append("peak_down", 5))));
            db.getCollection("hotspotDefAccessLists").insertOne(new Document("name", "phones").append("domain", "d")
                    .append("list_type", "white").append("id_list", List.of("79001", "79002")));
            db.getCollection("hotspotAccessLists").insertOne(new Document("name", "macs").append("domain", "d")
                    .append("list_type", "black").append("id_list", List.of("aa:bb")));
            // Each service_list key gives one services row, and the document without a list gives
            // none; 5000000000 is beyond the int range. The expected 1704178800 is 2 January 2024
            // 07:00 UTC, i.e. 10:00 at +0300, so 01/02 is read month first.
            db.getCollection("service").insertMany(List.of(new Document("user_name", "u").append("user_domain", "ud")
                    .append("quota_cron", "01/02/2024 - 10:00:00 +0300").append("service_list", new Document("s1",
                            new Document("service_domain", "sd").append("quota_time", 100).append("quota_volume", 5000000000L))
                            .append("s2", new Document("service_domain", "sd"))), new Document("user_name", "nolist")));
            db.getCollection("scripts").insertOne(new Document("title", "t").append("user_name", "u").append("domain", "d"));
            // The second document has no apps list, so it gets an apps row but no app_content
            // rows; the LEFT JOIN still shows it.
            db.getCollection("apps").insertMany(List.of(new Document("name", "social").append("domain", "d")
                    .append("apps", List.of("vk", "ok")), new Document("name", "none").append("domain", "d")));
            // All three files carry metadata name ads, so together they make one filters row,
            // checked by the COUNT below, and one filter_content row per line.
            upload(db, "urls", "http://example.com/a%20b\n");
            upload(db, "regexps", "a%20b\n");
            upload(db, "ipmasks", "10.0.0.0/8\n192.168.0.0/16\n");
        }

        migrate();

        assertEquals("sn|loc|ud|ssid|aa:bb|p|v|10.0.0.1|ap.d|7|2", rows("subnet_name,location,user_domain,ssid_name,"
                + "mac,portal_id,vrf,nas_ip,ap_domain,ap_id,subnet_type", "subnets"));
        assertEquals("v|s|3799", rows("name,secret,port", "vrf"));
        assertEquals("aa:bb|u|ud|60|1700000000|1", rows("mac,user_name,user_domain,open_timeout,"
                + "UNIX_TIMESTAMP(expires),ISNULL(last_activity)", "macs"));
        assertEquals("ap.d|0|1|2|3|1|ssid|sd|4|1|5", rows("s.ap_domain,s.auto_created,s.average_up,s.average_down,"
                + "s.peak_up,ISNULL(s.peak_down),t.ssid_name,t.ssid_domain,t.average_up,ISNULL(t.average_down),t.peak_down",
                "shapers s JOIN ssid_shapers t ON t.shaper_id=s.id"));
        assertEquals("macs|d|black|MAC|aa:bb;phones|d|white|PHONE|79001;phones|d|white|PHONE|79002",
                rows("l.name,l.domain,l.access_type,l.list_type,c.content",
                        "access_lists l JOIN access_list_content c ON c.access_list_id=l.id"));
        assertEquals("1", env.value("SELECT COUNT(*) FROM filters"));
        // The urls line comes out with %20 decoded to a space; the regexps line keeps it as
        // written.
        assertEquals("ads|d|black|ipmasks|10.0.0.0/8;ads|d|black|ipmasks|192.168.0.0/16;"
                + "ads|d|black|regexps|a%20b;ads|d|black|urls|http://example.com/a b",
                rows("f.name,f.domain,f.access_type,c.content_type,c.content",
                        "filters f JOIN filter_content c ON c.filter_id=f.id"));
        // IFNULL(x, ISNULL(x)) prints the value, or 1 when it is NULL, as for the missing quotas
        // of s2.
        assertEquals("u|ud|s1|sd|100|5000000000|1704178800;u|ud|s2|sd|1|1|1704178800", rows("user_name,user_domain,"
                + "service_name,service_domain,IFNULL(quota_time,ISNULL(quota_time)),"
                + "IFNULL(quota_volume,ISNULL(quota_volume)),UNIX_TIMESTAMP(quota_cron)", "services"));
        assertEquals("t|u|d|0", rows("title,user_name,domain,step", "scripts"));
        assertEquals("1|social|d|ok;1|social|d|vk;2|none|d", rows("a.id,a.name,a.domain,c.app_name",
                "apps a LEFT JOIN app_content c ON c.app_id=a.id"));
    }

    /**
     * Stores text in the GridFS bucket fsfilters as ads-CONTENT; its metadata gives the filter's
     * name, domain, access type and content type.
     */
    private static void upload(MongoDatabase db, String content, String text) {
        GridFSBuckets.create(db, "fsfilters").uploadFromStream("ads-" + content,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), new GridFSUploadOptions().metadata(
                        new Document("name", "ads").append("domain", "d").append("type", "black").append("content", content)));
    }

    @Test
    public void emptyCollectionsLeaveTablesEmpty() throws Exception {
        migrate();

        String tables = "subnets vrf macs shapers ssid_shapers access_lists access_list_content filters filter_content "
                + "services scripts apps app_content";
        // The regex turns each name and its trailing space into +(SELECT COUNT(*) FROM name). For
        // example, subnets vrf gives SELECT 0+(SELECT COUNT(*) FROM subnets)+(SELECT COUNT(*) FROM
        // vrf), and a sum of 0 means every listed table is empty.
        assertEquals("0", env.value("SELECT 0" + tables.replaceAll("(\\w+) ?", "+(SELECT COUNT(*) FROM $1)")));
        assertEquals("2", env.value("SELECT MAX(version) FROM flyway_schema_history"));
    }
}
