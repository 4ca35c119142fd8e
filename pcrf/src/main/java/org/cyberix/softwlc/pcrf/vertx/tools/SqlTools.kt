package org.cyberix.softwlc.pcrf.vertx.tools

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.logging.Logger
import io.vertx.ext.sql.SQLConnection
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Types
import java.util.StringJoiner
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

class SqlTools private constructor() {
    companion object {

        const val SQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
        /**
         * Checks only the digit layout of SQL_DATE_FORMAT, not whether month, day or time fall in
         * range.
         */
        const val SQL_DATE_REGEX = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"
        const val DOT = "."

        /**
         * Close SQL connection
         * @param connection { SQLConnection }
         * @param logger { logger }
         */
        fun close(connection: SQLConnection, logger: Logger) {
            connection.close {
                if (it.failed()) {
                    logger.error("Error on close SQL connection", it.cause())
                }
            }
        }
        /**
         * Close SQL connection
         * @param connection { SQLConnection }
         * @param logger { logger }
         * @param handler{Handler<AsyncResult<Void>> } vertx handler for SQL connection after close
         */
        fun close(connection: SQLConnection, logger: Logger, handler: Handler<AsyncResult<Void>>) {
            connection.close {
                if (it.failed()) {
                    logger.error("Error on close SQL connection", it.cause())
                }
                // The handler always receives success, even when close failed; a failure is only
                // logged.
                handler.handle(Future.succeededFuture())
            }
        }

        /**
         * Close rx wrapper of SQL connection
         * @param connection { SQLConnection }
         * @param logger { logger }
         */
        fun closeRx(connection: io.vertx.rxjava.ext.sql.SQLConnection, logger: Logger) {
            connection.close {
                if (it.failed()) {
                    logger.error("Error on close SQL connection", it.cause())
                }
            }
        }
        /**
         * Close rx wrapper SQL connection
         * @param connection { SQLConnection }
         * @param logger { logger }
         * @param handler{Handler<AsyncResult<Void>> } vertx handler for SQL connection after close
         */
        fun closeRx(connection: io.vertx.rxjava.ext.sql.SQLConnection, logger: Logger, handler: Handler<AsyncResult<Void>>) {
            connection.close {
                if (it.failed()) {
                    logger.error("Error on close SQL connection", it.cause())
                }
                // As with the plain close, success is reported whatever the close outcome.
                handler.handle(Future.succeededFuture())
            }
        }
        /**
         * Builds a WHERE clause from the given field/value pairs
         * @param paramValueMap {Map<String,String>} is map of parameter(field) and value
         * @return {String} WHERE clause, or an empty string for an empty map
         */
        fun createQueryFiltersFromMap(paramValueMap: Map<String, String>): String {
            if(paramValueMap.isNotEmpty()){
                // The prefix starts with a space so the result can be appended to a query; {a=x,
                // b=y} gives WHERE a='x' AND b='y'.
                val filtersJoiner = StringJoiner(" AND ", " WHERE ", "")
                // Clauses follow the map's iteration order.
                paramValueMap.forEach {
                    val field = columnName(it.key)
                    val value = escapeLiteral(it.value)
                    when(it.key){JsonMsgLabel.ap_domain.name, JsonMsgLabel.user_domain.name, JsonMsgLabel.tariff_domain.name -> {
                        // For the three domain keys, a value starting with a dot also matches by
                        // suffix through LIKE, besides the exact match.
                        if(it.value.startsWith(DOT)) {
                            filtersJoiner.add("($field='$value' OR $field LIKE '%$value')")
                        }
                        else{
                            filtersJoiner.add("$field='$value'")
                        }
                        }else ->{
                        filtersJoiner.add("$field='$value'")
                    }

                    }
                }
                return filtersJoiner.toString()
            }
          // An empty map yields no clause, so callers can append the result unconditionally.
          return ""
        }

        private fun columnName(name: String): String {
            // Field names go into the query unquoted, so an empty name or any character besides
            // letters, digits, underscore and dot throws IllegalArgumentException.
            require(name.isNotEmpty() && name.all { it.isLetterOrDigit() || it == '_' || it == '.' }) {
                "Invalid filter field: $name"
            }
            return name
        }

        /**
         * Backslash and single quote are doubled for use inside a single-quoted literal.
         */
        private fun escapeLiteral(value: String): String =
                value.replace("\\", "\\\\").replace("'", "''")
        /**
         * Set for prepared statement { Int } value as long, or SQL NULL
         * @param preparedStatement {PreparedStatement} statement to fill
         * @param index {Int} is index position of [value]
         * @param value {Int?} any Int value or null
         */
        @Throws(SQLException::class)
        fun setLongFromIntegerOrNull(preparedStatement: PreparedStatement, index: Int, value: Int?) {
            if (value == null) {
                // Null is sent with the BIGINT type to match the setLong branch; index is the JDBC
                // 1-based parameter position.
                preparedStatement.setNull(index, Types.BIGINT)
            } else {
                preparedStatement.setLong(index, value.toLong())
            }
        }
    }
}
