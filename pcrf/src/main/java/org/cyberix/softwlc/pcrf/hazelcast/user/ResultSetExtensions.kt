package org.cyberix.softwlc.pcrf.hazelcast.user

import java.sql.ResultSet

/**
 * Вспомогательные методы для работы с [ResultSet]
 *
 * Позволяют получать null из полей базы данных.
 */
object ResultSetExtensions {

    /**
     * getLong yields 0 for SQL NULL, so wasNull, checked right after that read, tells NULL from a
     * stored 0.
     */
    fun ResultSet.getNullableLong(index: Int): Long? {
        val longValue = getLong(index)

        return if (wasNull())
            null
        else
            longValue
    }

    fun ResultSet.getNullableInt(index: Int): Int? {
        val intValue = getInt(index)

        return if (wasNull())
            null
        else
            intValue
    }

}
