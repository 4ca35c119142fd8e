package org.cyberix.softwlc.pcrf.server

import io.vertx.configuration.EnvironmentToJsonParser
import io.vertx.core.json.JsonObject
import java.io.File

class PcrfServer {
    companion object {
        /**
         * The configuration in the JSON file at [path] ({} when there is no such file), with the
         * environment overrides of the prefix in the system property environmentPrefix merged deeply
         * over it, as the map loaders read it.
         */
        fun getApplicationConfig(path: String): JsonObject {
            val config = JsonObject()
            val file = File(path)
            if (file.exists()) {
                config.mergeIn(JsonObject(file.readText(Charsets.UTF_8)))
            }
            System.getProperty("environmentPrefix")?.let {
                config.mergeIn(EnvironmentToJsonParser.createWithPrefix(it).jsonObject, true)
            }
            return config
        }
    }
}
