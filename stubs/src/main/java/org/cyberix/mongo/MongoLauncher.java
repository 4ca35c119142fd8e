package org.cyberix.mongo;

import com.mongodb.ConnectionString;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.vertx.core.json.JsonObject;

import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.server.PcrfServer;

/**
 * Stand-in for MongoDB, which the Flyway migration V2__Mongo_To_Mysql reads: an in-memory server
 * speaking Mongo's protocol (de.bwaldvogel:mongo-java-server), bound to 127.0.0.1 at the port of
 * the configuration's mongo.pcrf.connection_string (default PcrfConst.MONGO_PCRF_DEFAULT). Its
 * databases start empty and live as long as the process.
 * Run: java -cp <classpath> org.cyberix.mongo.MongoLauncher [config file, default PcrfConst.CONFIG_FILE]
 */
public class MongoLauncher {

    public static void main(String[] args) {
        JsonObject config = PcrfServer.Companion.getApplicationConfig(args.length > 0 ? args[0] : PcrfConst.CONFIG_FILE);
        MongoServer server = start(config);
        System.out.println("Mongo stand-in listening on " + server.getLocalAddress());
    }

    /** Binds a new in-memory server at the port the configuration names. */
    public static MongoServer start(JsonObject config) {
        String connectionString = config.getJsonObject(PcrfConst.MONGO_PCRF, PcrfConst.MONGO_PCRF_DEFAULT)
                .getString("connection_string");
        ServerAddress address = new ServerAddress(new ConnectionString(connectionString).getHosts().get(0));
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", address.getPort());
        return server;
    }
}
