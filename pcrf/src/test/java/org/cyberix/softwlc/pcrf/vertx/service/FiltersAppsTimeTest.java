/*
 * Checks three verticles against a shared TestCluster with SQL. FiltersVerticle lists filters and
 * writes filter content to files under a temporary cache directory, replying with the file path.
 * AppsVerticle lists app groups and their members. TimeVerticle computes the next fire time of a
 * quota cron. Setup runs the "radius" script, seeds the rows and then deploys all three verticles.
 * The cluster is shared by all tests, and only the filter test touches, and then deletes, filter
 * 7.
 */
package org.cyberix.softwlc.pcrf.vertx.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.ExecutionException;
import org.cyberix.softwlc.pcrf.TestCluster;
import org.cyberix.softwlc.pcrf.vertx.apps.AppsVerticle;
import org.cyberix.softwlc.pcrf.vertx.filters.FiltersVerticle;
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.TimeVerticle;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FiltersAppsTimeTest {
    /**
     * Default delivery options, reused for every request.
     */
    private static final DeliveryOptions OPTIONS = new DeliveryOptions();
    private static TestCluster support;
    private static String cacheDir;

    @BeforeClass
    public static void start() throws Exception {
        support = new TestCluster(true);
        support.script("radius");
        // The trailing slash matters because cache file paths are built by plain concatenation, as
        // in cacheDir + "kids".
        cacheDir = Files.createTempDirectory("filters").toString() + "/";
        support.config.put("filters.cache.dir", cacheDir);
        support.sql("INSERT INTO filters VALUES (7, 'kids', 'example.org', 'deny')");
        // Each content row belongs to filter id 7 and has a kind (urls, ipmasks, regexps) and a
        // value.
        String content = "INSERT INTO filter_content VALUES (7, ?, ?)";
        support.update(content, "urls", "http://пример.рф/путь");
        // A /31 mask covers two addresses, and the filter content expands it into a regex that
        // accepts .0 or .1 with an optional scheme, port and path.
        support.update(content, "ipmasks", "10.1.2.0/31");
        support.update(content, "regexps", "^ads\\.");
        support.sql("INSERT INTO apps VALUES (3, 'social', 'example.org')");
        support.sql("INSERT INTO app_content VALUES (3, 'vk'), (3, 'telegram')");
        support.deploy(new FiltersVerticle(), new DeploymentOptions().setWorker(true));
        support.deploy(new AppsVerticle(), new DeploymentOptions());
        support.deploy(new TimeVerticle(), new DeploymentOptions());
    }

    @AfterClass
    public static void stop() throws Exception {
        support.close();
    }

    private static JsonObject send(String address, JsonObject body) throws Exception {
        return support.request(address, body, OPTIONS);
    }

    private static List<String> lines(JsonObject reply) throws Exception {
        // Each filter reply carries a "filepath"; the file holds one entry per line.
        return Files.readAllLines(Paths.get(reply.getString("filepath")));
    }

    @Test
    public void filterListContentAndDelete() throws Exception {
        JsonObject list = send("filters.verticle.local", new JsonObject().put("command", "getFilterList"));
        assertEquals(new JsonArray().add(new JsonObject().put("name", "kids").put("domain", "example.org")
                .put("type", "deny")), list.getJsonArray("data"));

        List<String> all = lines(send("filters.verticle.local",
                new JsonObject().put("command", "getFilterContent").put("name", "kids")));
        // Without a "content" key, all three kinds are written to one file, with one line per
        // content row.
        assertEquals(3, all.size());
        // The internationalised URL is stored in ASCII form: the host in punycode and the path
        // percent-encoded.
        assertTrue(all.contains("http://xn--e1afmkfd.xn--p1ai/%D0%BF%D1%83%D1%82%D1%8C"));
        assertTrue(all.contains("^(?:https?://)?10\\.1\\.2\\.(?:0|1)(?::\\d+)?(?:[/?#].*)?$"));
        assertTrue(all.contains("^ads\\."));
        // Adding "content" limits the file to the one kind named.
        JsonObject urls = send("filters.verticle.local",
                new JsonObject().put("command", "getFilterContent").put("name", "kids").put("content", "urls"));
        assertEquals(List.of("http://xn--e1afmkfd.xn--p1ai/%D0%BF%D1%83%D1%82%D1%8C"), lines(urls));

        // Deleting a filter removes its cache files and its content rows; the COUNT(*) of 0 checks
        // the rows.
        send("filters.verticle.local", new JsonObject().put("command", "deleteFilter").put("name", "kids"));
        assertFalse(new File(cacheDir + "kids").exists());
        assertFalse(new File(urls.getString("filepath")).exists());
        assertEquals(List.of(0L), support.column("SELECT COUNT(*) FROM filter_content"));
    }

    @Test
    public void appsListAndContent() throws Exception {
        JsonObject list = send("apps.verticle", new JsonObject().put("command", "getAppsList"));
        assertEquals(new JsonArray().add(new JsonObject().put("name", "social").put("domain", "example.org")),
                list.getJsonArray("data"));
        JsonObject content = send("apps.verticle", new JsonObject().put("command", "getAppsContent").put("name", "social"));
        // The members are sorted before comparing, so their order in the reply does not matter.
        assertEquals(List.of("telegram", "vk"), content.getJsonArray("apps").stream().sorted().toList());
        // An unknown group name yields a reply without an "apps" array, not a failure.
        assertNull(send("apps.verticle", new JsonObject().put("command", "getAppsContent").put("name", "x"))
                .getJsonArray("apps"));
    }

    @Test
    public void nextFireTimeOfAQuotaCron() throws Exception {
        // The cron fires daily at midnight, so the expected value is the next local midnight in
        // the same "MM/dd/yyyy - HH:mm:ss Z" format.
        JsonObject reply = send("time.veticle", new JsonObject().put("command", "getNextTime")
                .put("quota_cron", "0 0 0 * * ?").put("user_domain", "example.org"));
        ZonedDateTime midnight = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).plusDays(1);
        assertEquals(DateTimeFormatter.ofPattern("MM/dd/yyyy - HH:mm:ss Z").format(midnight), reply.getString("quota_cron"));
        try {
            // A cron that cannot be parsed fails the request. The ReplyException arrives wrapped
            // in an ExecutionException, and its failure code is checked.
            send("time.veticle", new JsonObject().put("command", "getNextTime").put("quota_cron", "every day"));
            fail();
        } catch (ExecutionException e) {
            assertEquals(8, ((ReplyException) e.getCause()).failureCode());
        }
    }
}
