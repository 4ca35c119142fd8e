/*
 * Binds nullable Kotlin values to PreparedStatement parameters, sending a SQL NULL of the matching
 * JDBC type when a value is null. The helpers are extensions inside an object, so callers import
 * them from it; index is the 1-based JDBC parameter position.
 */
package org.cyberix.softwlc.pcrf.hazelcast.utils

import java.sql.JDBCType
import java.sql.PreparedStatement
import java.sql.Timestamp
import java.time.OffsetDateTime

/**
 * Вспомогательные методы для работы с [PreparedStatement]
 * Позволяют устанавливать null, помимо значений.
 */
object PreparedStatementExtensions {

    fun PreparedStatement.setStringOrNull(index: Int, stringValue: String?) {
        if (stringValue != null) {
            setString(index, stringValue)
        } else {
            setNull(index, JDBCType.VARCHAR.vendorTypeNumber)
        }
    }

    fun PreparedStatement.setLongOrNull(index: Int, longValue: Long?) {
        if (longValue != null) {
            setLong(index, longValue)
        } else {
            setNull(index, JDBCType.BIGINT.vendorTypeNumber)
        }
    }

    fun PreparedStatement.setIntOrNull(index: Int, intValue: Int?) {
        if (intValue != null) {
            setInt(index, intValue)
        } else {
            setNull(index, JDBCType.INTEGER.vendorTypeNumber)
        }
    }

    /**
     * Never binds NULL: a null intValue is replaced by defaultValue.
     */
    fun PreparedStatement.setIntOrDefault(index: Int, intValue: Int?, defaultValue: Int) {
        if (intValue != null) {
            setInt(index, intValue)
        } else {
            setInt(index, defaultValue)
        }
    }

    fun PreparedStatement.setTimestampOrNull(index: Int, offsetDateTime: OffsetDateTime?) {
        if (offsetDateTime != null) {
            // Only the instant survives, truncated to milliseconds; the offset itself is not
            // stored, and sub-millisecond nanoseconds are dropped.
            val timestamp = Timestamp(offsetDateTime.toInstant().toEpochMilli())
            setTimestamp(index, timestamp)
        } else {
            setNull(index, JDBCType.TIMESTAMP.vendorTypeNumber)
        }
    }
}
