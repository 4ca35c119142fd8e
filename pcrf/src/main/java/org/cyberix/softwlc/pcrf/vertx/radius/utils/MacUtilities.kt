/*
 * Normalizes MAC addresses taken from usernames: a username that MacUtils.isValidMac already
 * accepts is returned as is, and a bare 12-character string is split into lowercase
 * colon-separated octets and checked again. A second helper turns a MAC into the uppercase
 * dash-separated account form.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.utils

import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

object MacUtilities {
    private val macSplitRegex = Regex("[:-]")
    private val macAccountSplitCharacter = "-"

    fun getValidMacFromCiscoUsername(username: String?): String? {
        if (username == null) {
            return null
        }
        if (MacUtils.isValidMac(username)) {
            return username
        }
        // 12 characters without separators: split into octets joined by ':'
        if (username.length == 12) {
            val str = StringBuilder()
            str.append(username.substring(0,2).toLowerCase())
            str.append(':')
            str.append(username.substring(2,4).toLowerCase())
            str.append(':')
            str.append(username.substring(4,6).toLowerCase())
            str.append(':')
            str.append(username.substring(6,8).toLowerCase())
            str.append(':')
            str.append(username.substring(8,10).toLowerCase())
            str.append(':')
            str.append(username.substring(10,12).toLowerCase())
            val mac = str.toString()
            return if (MacUtils.isValidMac(mac)) mac else null
        }
        return null
    }

    /**
     * Every ':' or '-' becomes '-' and letters are uppercased, so aa:bb:cc:dd:ee:0f becomes
     * AA-BB-CC-DD-EE-0F; null input gives null.
     */
    fun getValidMacForAccountUsername(validMac: String?): String? = validMac?.replace(macSplitRegex, macAccountSplitCharacter)?.toUpperCase()
}
