package org.cyberix.softwlc.pcrf.vertx.script.util

/**
 * Keys of the "PCRF_SCRIPTS" local map: "title@domain" (split again with ScriptsConst.SPLIT_REGEX).
 */
class ScriptsUtils {
    companion object {
        fun getKey(title: String, domain: String): String = "$title@$domain"

        /**
         * The start of every key of the script title, whatever its domain.
         */
        fun getScriptFormPrefix(title: String): String = "$title@"
    }
}
