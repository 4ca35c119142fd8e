/*
 * Copies PCRF data out of a MongoDB database into the SQL schema that Flyway manages, as a
 * Java-based Flyway migration. migrate reads the Mongo connection string from the application
 * config, opens a client and runs one copy step per collection in a fixed sequence, all writing
 * through the connection Flyway supplies. Most steps stream a collection with find() and bind each
 * document's fields into a prepared INSERT that is batched and executed once at the end. Shapers,
 * access lists and filters insert each parent row on its own to read its generated key, then
 * attach child rows to that key. Apps instead number parents from a local counter, so child rows
 * can be batched without generated keys.
 */
package db.javamigrations;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.GridFSFindIterable;
import com.mongodb.client.gridfs.model.GridFSFile;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.filters.CommonUrlUtils;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.server.PcrfServer;
import org.cyberix.softwlc.pcrf.vertx.tools.SqlTools;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

/**
 * Flyway takes the schema version and description from the class name, so renaming the class
 * changes how the migration is recorded.
 */
public class V2__Mongo_To_Mysql extends BaseJavaMigration {

    private static final Logger logger = LogManager.getLogger(V2__Mongo_To_Mysql.class);

    @Override
    public void migrate(Context context) throws Exception {
        // When the config has no "mongo.pcrf" object, the PcrfConst default is used, so the
        // connection string comes from whichever of the two is present.
        JsonObject applicationConfig = PcrfServer.Companion.getApplicationConfig("/etc/cyberix-pcrf/cyberix-pcrf.json");
        JsonObject mongoConfig = applicationConfig.getJsonObject("mongo.pcrf", PcrfConst.MONGO_PCRF_DEFAULT);
        String mongoConnectionString = mongoConfig.getString("connection_string");

        // The try-with-resources closes the Mongo client only after every copy step has returned
        // or one has thrown.
        try (MongoClient mongoClient = MongoClients.create(mongoConnectionString)) {
            MongoDatabase pcrfMongoDatabase = mongoClient.getDatabase(PcrfConst.PCRF);

            // The connection belongs to Flyway's context and is not closed here; every step writes
            // through this same connection.
            Connection pcrfConnection = context.getConnection();

            // Steps run one after another, and an exception from any of them skips the remaining
            // steps and propagates out of migrate to Flyway.
            migrateSubnets(pcrfConnection, pcrfMongoDatabase);
            migrateVrf(pcrfConnection, pcrfMongoDatabase);
            migrateMacs(pcrfConnection, pcrfMongoDatabase);
            migrateShapers(pcrfConnection, pcrfMongoDatabase);
            migrateAccessLists(pcrfConnection, pcrfMongoDatabase, AccessListType.PHONE);
            migrateAccessLists(pcrfConnection, pcrfMongoDatabase, AccessListType.MAC);
            migrateFsFilters(pcrfConnection, pcrfMongoDatabase);
            migrateService(pcrfConnection, pcrfMongoDatabase);
            migrateScripts(pcrfConnection, pcrfMongoDatabase);
            migrateApps(pcrfConnection, pcrfMongoDatabase);
        }
    }

    /**
     * Each subnet document becomes one subnets row; rows are queued with addBatch and sent
     * together in a single executeBatch.
     */
    private void migrateSubnets(Connection pcrfMysqlConnection, MongoDatabase pcrfMongoDatabase) throws SQLException {
        logger.debug("Starting to migrate data for 'subnets' collection");

        FindIterable<Document> subnets = pcrfMongoDatabase
                .getCollection(PcrfConst.MONGO_SUBNETS_COLLECTION)
                .find();

        String insertSubnetQuery = """
                INSERT INTO subnets (subnet_name, location, user_domain, ssid_name, mac, portal_id, vrf, nas_ip,
                ap_domain, ap_id, subnet_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""";

        try (PreparedStatement statement = pcrfMysqlConnection.prepareStatement(insertSubnetQuery)) {
            for (Document subnet : subnets) {
                statement.setString(1, subnet.getString(JsonMsgLabel.subnet_name.name()));
                statement.setString(2, subnet.getString(JsonMsgLabel.location.name()));
                statement.setString(3, subnet.getString(JsonMsgLabel.user_domain.name()));
                statement.setString(4, subnet.getString(JsonMsgLabel.ssid_name.name()));
                statement.setString(5, subnet.getString(JsonMsgLabel.mac.name()));
                statement.setString(6, subnet.getString(JsonMsgLabel.portal_id.name()));
                statement.setString(7, subnet.getString(JsonMsgLabel.vrf.name()));
                statement.setString(8, subnet.getString(JsonMsgLabel.nas_ip.name()));
                statement.setString(9, subnet.getString(JsonMsgLabel.ap_domain.name()));
                statement.setString(10, subnet.getString(JsonMsgLabel.ap_id.name()));
                // subnet_type is unboxed into setInt, so a document without an integer subnet_type
                // throws NullPointerException and stops the migration.
                statement.setInt(11, subnet.getInteger(JsonMsgLabel.subnet_type.name()));
                statement.addBatch();
            }

            // For an empty collection the batch is empty and no rows are written.
            statement.executeBatch();
            logger.debug("Batch executed for statement {}", statement);
        }

        logger.debug("Data migration finished for 'subnets' collection");
    }

    private void migrateVrf(Connection pcrfMysqlConnection, MongoDatabase pcrfMongoDatabase) throws SQLException {
        logger.debug("Starting to migrate data for 'vrf' collection");

        FindIterable<Document> vrfs = pcrfMongoDatabase
                .getCollection(PcrfConst.MONGO_VRF_COLLECTION)
                .find();

        // The vrf field of each document fills the name column.
        String insertVrfQuery = "INSERT INTO vrf (name, secret, port) VALUES (?, ?, ?)";

        try (PreparedStatement statement = pcrfMysqlConnection.prepareStatement(insertVrfQuery)) {
            for (Document vrf : vrfs) {
                statement.setString(1, vrf.getString(JsonMsgLabel.vrf.name()));
                statement.setString(2, vrf.getString(JsonMsgLabel.secret.name()));
                // port is unboxed, so every vrf document must carry an integer port.
                statement.setInt(3, vrf.getInteger(JsonMsgLabel.port.name()));
                statement.addBatch();
            }

            statement.executeBatch();
            logger.debug("Batch executed for statement {}", statement);
        }

        logger.debug("Data migration finished for 'vrf' collection");
    }

    private void migrateMacs(Connection pcrfMysqlConnection, MongoDatabase pcrfMongoDatabase) throws SQLException {
        logger.debug("Starting to migrate data for 'macs' collection");

        FindIterable<Document> macs = pcrfMongoDatabase
                .getCollection(PcrfConst.MONGO_MACS_COLLECTION)
                .find();

        String insertMacsQuery = """
                INSERT INTO macs (mac, user_name, user_domain, open_timeout, expires, last_activity)
                VALUES (?, ?, ?, ?, ?, ?)""";

        try (PreparedStatement macsInsertStatement = pcrfMysqlConnection.prepareStatement(insertMacsQuery)) {
            for (Document mac : macs) {
                macsInsertStatement.setString(1, mac.getString(JsonMsgLabel.mac.name()));
                macsInsertStatement.setString(2, mac.getString(JsonMsgLabel.user_name.name()));
                macsInsertStatement.setString(3, mac.getString(JsonMsgLabel.user_domain.name()));
                macsInsertStatement.setInt(4, mac.getInteger(JsonMsgLabel.open_timeout.name()));
                // expires must be present, since toInstant is called on it directly; last_activity
                // is optional and becomes SQL NULL when absent.
                Date expiresDate = mac.getDate(JsonMsgLabel.expires.name());
                macsInsertStatement.setTimestamp(5, Timestamp.from(expiresDate.toInstant()));
                Date lastActivityDate = mac.getDate(JsonMsgLabel.last_activity.name());
                if (lastActivityDate != null) {
                    macsInsertStatement.setTimestamp(6, Timestamp.from(lastActivityDate.toInstant()));
                } else {
                    macsInsertStatement.setNull(6, Types.TIMESTAMP);
                }
                macsInsertStatement.addBatch();
            }

            macsInsertStatement.executeBatch();
            logger.debug("Batch executed for statement {}", macsInsertStatement);
        }

        logger.debug("Data migration finished for 'macs' collection");
    }

    /**
     * Each shaper is inserted with its own executeUpdate rather than a batch, because its
     * generated id must be read before its ssid_shapers rows can reference it.
     */
    private void migrateShapers(Connection pcrfMysqlConnection, MongoDatabase pcrfMongoDatabase) throws Exception {
        String insertShapersQuery = """
                    INSERT INTO shapers(ap_domain,auto_created,average_up,average_down,peak_up,peak_down)
                    VALUES(?,?,?,?,?,?)
                """;
        String insertSsidShapersQuery = """
                    INSERT INTO ssid_shapers(shaper_id,ssid_name,ssid_domain,average_up,average_down,peak_up,peak_down)
                    VALUES(?,?,?,?,?,?,?)
                """;

        try (
                PreparedStatement shaperPreparedStatement = pcrfMysqlConnection.prepareStatement(insertShapersQuery,
                        Statement.RETURN_GENERATED_KEYS);
                PreparedStatement ssidShaperPreparedStatement =
                        pcrfMysqlConnection.prepareStatement(insertSsidShapersQuery)
        ) {
            MongoCollection<Document> shapersCollection = pcrfMongoDatabase.getCollection(PcrfConst.MONGO_SHAPERS_COLLECTION);
            FindIterable<Document> shapersIterable = shapersCollection.find();

            for (Document shaperObject : shapersIterable) {

                String apDomain = shaperObject.getString(JsonMsgLabel.ap_domain.name());
                Boolean autoCreated = shaperObject.getBoolean(JsonMsgLabel.auto_created.name());
                // A missing auto_created is stored as false, not NULL.
                autoCreated = autoCreated == null ? false : autoCreated;
                Integer averageUp = shaperObject.getInteger(JsonMsgLabel.average_up.name());
                Integer averageDown = shaperObject.getInteger(JsonMsgLabel.average_down.name());
                Integer peakUp = shaperObject.getInteger(JsonMsgLabel.peak_up.name());
                Integer peakDown = shaperObject.getInteger(JsonMsgLabel.peak_down.name());

                shaperPreparedStatement.setString(1, apDomain);
                shaperPreparedStatement.setBoolean(2, autoCreated);
                // The four bandwidth values stay boxed Integers that may be null and are passed to
                // the SqlTools helper rather than setLong, which would need a non-null value.
                SqlTools.Companion.setLongFromIntegerOrNull(shaperPreparedStatement, 3, averageUp);
                SqlTools.Companion.setLongFromIntegerOrNull(shaperPreparedStatement, 4, averageDown);
                SqlTools.Companion.setLongFromIntegerOrNull(shaperPreparedStatement, 5, peakUp);
                SqlTools.Companion.setLongFromIntegerOrNull(shaperPreparedStatement, 6, peakDown);
                shaperPreparedStatement.executeUpdate();
                // Only the first generated key is read, which is the id of the shaper row just
                // inserted.
                ResultSet generatedKeys = shaperPreparedStatement.getGeneratedKeys();
                if (generatedKeys.next()) {
                    long shaperId = generatedKeys.getLong(1);

                    //Inserting ssid shapers if they are defined
                    Document ssidShapers =
                            (Document) shaperObject.get(JsonMsgLabel.ssid_shaper_list.name());
                    if (ssidShapers != null) {
                        Set<String> ssidShaperSet = ssidShapers.keySet();

                        for (String ssidName : ssidShaperSet) {
                            // Each value under an SSID key must be a Document, or the cast throws
                            // ClassCastException.
                            Document ssidShaperDocument = (Document) ssidShapers.get(ssidName);
                            String ssidDomain = ssidShaperDocument.getString(JsonMsgLabel.ssid_domain.name());
                            Integer ssidAverageUp = ssidShaperDocument.getInteger(JsonMsgLabel.average_up.name());
                            Integer ssidAverageDown = ssidShaperDocument.getInteger(JsonMsgLabel.average_down.name());
                            Integer ssidPeakUp = ssidShaperDocument.getInteger(JsonMsgLabel.peak_up.name());
                            Integer ssidPeakDown = ssidShaperDocument.getInteger(JsonMsgLabel.peak_down.name());

                            ssidShaperPreparedStatement.setLong(1, shaperId);
                            ssidShaperPreparedStatement.setString(2, ssidName);
                            ssidShaperPreparedStatement.setString(3, ssidDomain);
                            SqlTools.Companion.setLongFromIntegerOrNull(ssidShaperPreparedStatement, 4, ssidAverageUp);
                            SqlTools.Companion.setLongFromIntegerOrNull(ssidShaperPreparedStatement, 5, ssidAverageDown);
                            SqlTools.Companion.setLongFromIntegerOrNull(ssidShaperPreparedStatement, 6, ssidPeakUp);
                            SqlTools.Companion.setLongFromIntegerOrNull(ssidShaperPreparedStatement, 7, ssidPeakDown);
                            ssidShaperPreparedStatement.addBatch();
                        }
                        // This batch is flushed once per shaper, so the child rows are written
                        // before the next shaper is read.
                        ssidShaperPreparedStatement.executeBatch();
                    }
                } else {
                    // Throwing here aborts the whole migration instead of leaving SSID rows
                    // without a parent id.
                    throw new Exception("Failed to insert shapers. No generated key returned");
                }

                logger.debug(() -> "Successfully migrated shaper for apdomain:" + apDomain);
            }
        }
        logger.debug("Shapers migrated successfully");
    }

    /**
     * Called once per AccessListType, so PHONE and MAC lists end up in the same two tables, told
     * apart by the list_type column.
     */
    private void migrateAccessLists(
            Connection pcrfMysqlConnection, MongoDatabase pcrfMongoDatabase, AccessListType accessListType
    ) throws Exception {
        String insertListQuery = "INSERT INTO access_lists(name,domain,access_type,list_type) VALUES(?,?,?,?)";
        String insertListContentQuery = "INSERT INTO access_list_content(access_list_id,content) VALUES(?,?)";

        try (
                PreparedStatement insertListPs = pcrfMysqlConnection.prepareStatement(
                        insertListQuery, Statement.RETURN_GENERATED_KEYS
                );
                PreparedStatement insertContentPs = pcrfMysqlConnection.prepareStatement(insertListContentQuery)
        ) {
            MongoCollection<Document> accessListCollection =
                    pcrfMongoDatabase.getCollection(accessListType.getMongoCollection());

            FindIterable<Document> accessListsIterable = accessListCollection.find();

            for (Document accessListObj : accessListsIterable) {
                String name = accessListObj.getString(JsonMsgLabel.name.name());
                String domain = accessListObj.getString(JsonMsgLabel.domain.name());
                // The Mongo list_type field fills the access_type column, while the list_type
                // column gets the enum name passed in.
                String accessType = accessListObj.getString(JsonMsgLabel.list_type.name());

                insertListPs.setString(1, name);
                insertListPs.setString(2, domain);
                insertListPs.setString(3, accessType);
                insertListPs.setString(4, accessListType.name());

                // Parent rows are inserted one at a time so that each generated id can be read
                // right away.
                insertListPs.executeUpdate();
                ResultSet generatedKeys = insertListPs.getGeneratedKeys();
                if (generatedKeys.next()) {
                    long accessListId = generatedKeys.getLong(1);

                    // A document without id_list gets the empty default, which produces an
                    // access_lists row with no content rows.
                    List<String> contentList = accessListObj.getList(JsonMsgLabel.id_list.name(), String.class, Collections.emptyList());
                    for (String content : contentList) {
                        insertContentPs.setLong(1, accessListId);
                        insertContentPs.setString(2, content);
                        insertContentPs.addBatch();
                    }
                } else {
                    throw new Exception("Failed to insert access lists. No generated key returned");
                }
            }

            // Content rows for all lists of this type build up in one batch that runs only after
            // every parent row exists; ids are bound per row, so each content row still points to
            // its own list.
            insertContentPs.executeBatch();
        }

        logger.debug(() -> "Access lists with type " + accessListType.name() + " migrated successfully");
    }

    /**
     * Filters live as GridFS files; files are grouped by the name in their metadata, each group
     * becomes one filters row, and every line of every file in the group becomes a filter_content
     * row.
     */
    private void migrateFsFilters(Connection pcrfMysqlConnection, MongoDatabase pcrfMongoDatabase) throws Exception {
        String insertFilterQuery = "INSERT INTO filters(name,domain,access_type) VALUES(?,?,?)";
        String insertFilterContentQuery = "INSERT INTO filter_content(filter_id, content_type, content) VALUES(?,?,?)";

        // Maps a filter name to all GridFS files whose metadata carries that name.
        Map<String, List<GridFSFile>> filesToFilterName = new HashMap<>();

        GridFSBucket bucket
                = GridFSBuckets.create(pcrfMongoDatabase, PcrfConst.MONGO_FILTERS_COLLECTION);
        logger.debug("Selecting all grid fs objects from mongo db");
        GridFSFindIterable gridFSFiles = bucket.find();

        for (GridFSFile file : gridFSFiles) {
            // Every file must have metadata, since getString is called on it directly.
            Document metadata = file.getMetadata();
            String name = metadata.getString(JsonMsgLabel.name.name());
            // For example, two files named "kids", one holding urls and one holding regexps, land
            // in the same list and later produce a single filters row.
            filesToFilterName.putIfAbsent(name, new ArrayList<>());
            filesToFilterName.get(name).add(file);
        }
        try (
                PreparedStatement insertFilterStatement
                        = pcrfMysqlConnection.prepareStatement(insertFilterQuery, Statement.RETURN_GENERATED_KEYS);
                PreparedStatement insertFilterContentStatement
                        = pcrfMysqlConnection.prepareStatement(insertFilterContentQuery)
        ) {

            for (Map.Entry<String, List<GridFSFile>> entry : filesToFilterName.entrySet()) {
                List<GridFSFile> filterContents = entry.getValue();
                // Every list holds at least one file, since a key is added only together with its
                // first file; the name, domain and type of the parent row come from that first
                // file's metadata alone.
                GridFSFile file = filterContents.get(0);
                Document metadata = file.getMetadata();
                String name = metadata.getString(JsonMsgLabel.name.name());
                String domain = metadata.getString(JsonMsgLabel.domain.name());
                // The metadata field type fills the access_type column.
                String accessType = metadata.getString(JsonMsgLabel.type.name());

                insertFilterStatement.setString(1, name);
                insertFilterStatement.setString(2, domain);
                insertFilterStatement.setString(3, accessType);
                logger.debug(String.format("Insert parent filter object %s", name));
                insertFilterStatement.executeUpdate();

                ResultSet generatedKeys = insertFilterStatement.getGeneratedKeys();
                int filterId = 0;
                if (generatedKeys.next()) {
                    // The generated key is read as an int here, whereas shapers and access lists
                    // read it as a long.
                    filterId = generatedKeys.getInt(1);
                    logger.debug(String.format("Filter object generated id = %d", filterId));
                    for (GridFSFile filterContent : filterContents) {
                        // The metadata field content names the kind of lines the file holds; it
                        // also serves as the temp file suffix and as the content_type column
                        // value.
                        String contentType = filterContent.getMetadata().getString(JsonMsgLabel.content.name());

                        //Downloading filter content to creating temporary file
                        File tmpFile = Files.createTempFile("downloadFilter", contentType).toFile();
                        FileOutputStream streamToDownloadTo = new FileOutputStream(tmpFile);
                        bucket.downloadToStream(filterContent.getObjectId(), streamToDownloadTo);
                        streamToDownloadTo.close();

                        //Reading data from temporary file line by line
                        LineIterator lineIterator
                                = FileUtils.lineIterator(tmpFile, StandardCharsets.UTF_8.displayName());

                        // URL lines are passed through CommonUrlUtils.humanize before storing;
                        // regexps, ipmasks and tcpipmasks lines are stored unchanged; any other
                        // content type adds no rows, but its temp file is still deleted.
                        if (JsonMsgLabel.urls.name().equals(contentType)) {
                            while (lineIterator.hasNext()) {
                                insertFilterContent(insertFilterContentStatement, filterId, contentType,
                                        CommonUrlUtils.humanize(lineIterator.nextLine()));
                            }
                        } else if (JsonMsgLabel.regexps.name().equals(contentType)
                                || JsonMsgLabel.ipmasks.name().equals(contentType)
                                || JsonMsgLabel.tcpipmasks.name().equals(contentType)) {
                            while (lineIterator.hasNext()) {
                                insertFilterContent(insertFilterContentStatement, filterId, contentType,
                                        lineIterator.nextLine());
                            }
                        }

                        // The reader is closed before delete so the file is no longer held open.
                        lineIterator.close();
                        tmpFile.delete();
                    }
                } else {
                    throw new Exception("Error inserting parent filter, generated keys result set is empty");
                }
            }
            logger.debug("Insert filter contents batch");
            // A single batch holds the content of all filters and runs after every parent row has
            // been inserted.
            insertFilterContentStatement.executeBatch();
        }
    }

    /**
     * Queues one filter_content row; it is written only when the caller runs executeBatch.
     */
    private void insertFilterContent(PreparedStatement insertFilterContentStatement, int filterId, String contentType,
                                     String content) throws SQLException {
        insertFilterContentStatement.setInt(1, filterId);
        insertFilterContentStatement.setString(2, contentType);
        insertFilterContentStatement.setString(3, content);
        insertFilterContentStatement.addBatch();
    }

    /**
     * Each user document expands into one services row per entry of its embedded service_list,
     * with user name and domain repeated on every row.
     */
    private void migrateService(Connection pcrfMysqlConnection, MongoDatabase pcrfMongoDatabase) throws SQLException {
        logger.debug("Starting to migrate data for 'service' collection");

        FindIterable<Document> services = pcrfMongoDatabase
                .getCollection(PcrfConst.MONGO_SERVICES_COLLECTION)
                .find();

        String insertServicesQuery = """
                INSERT INTO services (user_name, user_domain, service_name, service_domain, quota_time, quota_volume,
                quota_cron) VALUES (?, ?, ?, ?, ?, ?, ?)""";

        try (PreparedStatement statement = pcrfMysqlConnection.prepareStatement(insertServicesQuery)) {
            // Parses quota_cron strings shaped as month/day/year, a spaced dash, 24-hour time and
            // a numeric zone offset such as +0300.
            final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy - HH:mm:ss Z");

            for (Document service : services) {
                // Documents whose service_list is missing or not a sub-document are skipped
                // entirely; the pattern match also binds it as servicesList.
                if (!(service.get(JsonMsgLabel.service_list.name()) instanceof Document servicesList)) {
                    continue;
                }

                for (Map.Entry<String, Object> serviceInfo : servicesList.entrySet()) {
                    statement.setString(1, service.getString(JsonMsgLabel.user_name.name()));
                    statement.setString(2, service.getString(JsonMsgLabel.user_domain.name()));
                    statement.setString(3, serviceInfo.getKey()); // Service name - key of service_list document

                    Document serviceType = (Document) serviceInfo.getValue();
                    // service_domain is required, because toString on a missing value throws
                    // NullPointerException.
                    statement.setString(4, serviceType
                            .get(JsonMsgLabel.service_domain.name()) // These fields are the subfields of service_list document
                            .toString());

                    var quotaTime = serviceType.get(JsonMsgLabel.quota_time.name());
                    // Quotas are read through toString, so Integer, Long or numeric string values
                    // are all accepted, e.g. Integer 3600 becomes 3600L; text that is not a plain
                    // integer, such as 3600.0, makes parseLong throw.
                    if (quotaTime != null) statement.setLong(5, Long.parseLong(quotaTime.toString()));
                    else statement.setNull(5, Types.BIGINT);

                    var quotaVolume = serviceType.get(JsonMsgLabel.quota_volume.name());
                    if (quotaVolume != null) statement.setLong(6, Long.parseLong(quotaVolume.toString()));
                    else statement.setNull(6, Types.BIGINT);

                    // Quota cron is not a type of service's document - it is the next of the services object
                    String quotaCron = service.getString(JsonMsgLabel.quota_cron.name());
                    if (quotaCron != null) {
                        // The parsed zone offset is applied when converting to an Instant, so the
                        // stored timestamp is the same moment whatever offset the string used.
                        ZonedDateTime cronDateTime = ZonedDateTime.parse(quotaCron, formatter);
                        statement.setTimestamp(7, Timestamp.from(cronDateTime.toInstant()));
                    }
                    else statement.setNull(7, Types.TIMESTAMP);

                    statement.addBatch();
                }
            }

            statement.executeBatch();
            logger.debug("Batch executed for statement {}", statement);
        }

        logger.debug("Data migration finished for 'service' collection");
    }

    /**
     * One scripts row per document, sent in a single batch.
     */
    private void migrateScripts(Connection pcrfMysqlConnection, MongoDatabase pcrfMongoDatabase) throws SQLException {
        logger.debug("Starting to migrate data for 'scripts' collection");

        FindIterable<Document> scripts = pcrfMongoDatabase
                .getCollection(PcrfConst.MONGO_SCRIPTS_COLLECTION)
                .find();

        String insertScriptsQuery = "INSERT INTO scripts (title, user_name, domain, step) VALUES (?, ?, ?, ?)";

        try (PreparedStatement statement = pcrfMysqlConnection.prepareStatement(insertScriptsQuery)) {
            for (Document script : scripts) {
                statement.setString(1, script.getString(JsonMsgLabel.title.name()));
                statement.setString(2, script.getString(JsonMsgLabel.user_name.name()));
                statement.setString(3, script.getString(JsonMsgLabel.domain.name()));
                Integer step = script.getInteger(JsonMsgLabel.step.name());
                // A missing step is stored as 0.
                statement.setInt(4, (step == null) ? 0 : step);
                statement.addBatch();
            }

            statement.executeBatch();
            logger.debug("Batch executed for statement {}", statement);
        }

        logger.debug("Data migration finished for 'scripts' collection");
    }

    /**
     * Apps get explicit ids from a local counter instead of generated keys, so app and app_content
     * rows can both be batched; this requires that the apps table holds no rows with these ids
     * yet.
     */
    private void migrateApps(Connection pcrfMysqlConnection, MongoDatabase pcrfMongoDatabase) throws SQLException {
        logger.debug("Starting to migrate data for 'apps' collection");

        FindIterable<Document> apps = pcrfMongoDatabase
                .getCollection(PcrfConst.MONGO_APPS_COLLECTION)
                .find();

        String insertAppsQuery = "INSERT INTO apps (id, name, domain) VALUES (?, ?, ?)";
        String insertAppsContentQuery = "INSERT INTO app_content (app_id, app_name) VALUES (?, ?)";

        try (
                PreparedStatement statementApps = pcrfMysqlConnection.prepareStatement(insertAppsQuery);
                PreparedStatement statementAppsContent = pcrfMysqlConnection.prepareStatement(insertAppsContentQuery);
        ) {
            // Ids follow find() order starting at 1; for example, the third app read gets id 3,
            // and all of its content rows get app_id 3.
            int foreignKeyId = 1;

            for (Document app : apps) {
                statementApps.setLong(1, foreignKeyId);
                statementApps.setString(2, app.getString(JsonMsgLabel.name.name()));
                statementApps.setString(3, app.getString(JsonMsgLabel.domain.name()));
                statementApps.addBatch();

                // When apps is missing or not a list, the app gets no content rows; each element
                // is stored as its toString text.
                if (app.get(JsonMsgLabel.apps.name()) instanceof List<?> appsContent) {
                    for (var appName : appsContent) {
                        statementAppsContent.setInt(1, foreignKeyId);
                        statementAppsContent.setString(2, appName.toString());
                        statementAppsContent.addBatch();
                    }
                }
                foreignKeyId++;
            }
            // The apps batch runs before the content batch, so every app_id row already exists
            // when the content rows are written.
            statementApps.executeBatch();
            logger.debug("Apps inserted successfully");
            statementAppsContent.executeBatch();
            logger.debug("Apps content inserted successfully");
        }

        logger.debug("Data migration finished for 'apps' collection");
    }

    /**
     * Ties each access list kind to the Mongo collection it is read from; its name is stored in
     * the list_type column.
     */
    private enum AccessListType {

        PHONE(PcrfConst.HOTSPOT_DEF_ACCESS_LISTS_COLLECTION), MAC(PcrfConst.HOTSPOT_ACCESS_LISTS_COLLECTION);

        private AccessListType(String mongoCollection) {
            this.mongoCollection = mongoCollection;
        }

        private final String mongoCollection;

        public String getMongoCollection() {
            return mongoCollection;
        }
    }
}
