package org.cyberix.softwlc.pcrf.vertx.service.util

class ServiceUtils {
    companion object {
        fun getQuotaField(serviceList: String, name: String, quota: String): String {
        return "$serviceList.$name.$quota"
    }

    fun getQuotaField(serviceList: String, name: String): String {
        return "$serviceList.$name"
    }

     fun getSqlPredicateF(userName: String, userDomain: String): String {
        // Both values are escaped and single-quoted, so it's becomes 'it''s' in the predicate.
        return "name = '${escapeLiteral(userName)}' AND domain = '${escapeLiteral(userDomain)}'"
    }

    private fun escapeLiteral(value: String): String =
            value.replace("\\", "\\\\").replace("'", "''")

    /**
     * Get SQL request row selecting the group of a user
     * @param groupName is groupName
     * @param groupDomain is groupDomain
     * @param radUserGroup tableName
     * @param userName user name sql column name
     * @param userDomain - domainName
     * @return SQL request for search mechanism
     */
        fun getGroupRequest(
                groupName: String,
                groupDomain: String,
                radUserGroup: String,
                userName: String,
                userDomain: String): String {
        // Names are spliced in as identifiers and only the two values are bound, user first then
        // domain; at most one row returns.
        return "select $groupName,$groupDomain from $radUserGroup where $userName = ? and $userDomain = ? limit 1"
    }

    fun getServiceRequest(valueName: String, table: String, column: String, domainName: String, attributeName: String): String {
        // Bind the three placeholders in order: column value, domain, attribute.
        return "select $valueName from $table where $column = ? and $domainName = ? and $attributeName = ?"
    }
}
}
