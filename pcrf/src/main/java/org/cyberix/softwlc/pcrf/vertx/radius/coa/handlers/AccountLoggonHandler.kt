/*
 * Turns a JSON account-logon request into a RADIUS CoA-Request and maps the BRAS reply back to a
 * PCRF status code. buildRequest checks the six user fields read through UserInfo. If all are
 * present it sends the session, NAS IP, user name, a password hidden by chained MD5 XOR blocks,
 * the domain and two Cisco AV-pairs. Otherwise it returns a mandatoryParamNotFound JSON object.
 * processResponse rereads the same fields, writes a status into the result JSON via appendStatus
 * and returns it: success on ACK, a code chosen from the NAK's Cisco-AVPair values, or
 * unknownCoaResponseStatus for any other packet.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger

import java.nio.charset.StandardCharsets

import net.jradius.dictionary.Attr_AcctSessionId
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.Attr_ReplyMessage
import net.jradius.dictionary.Attr_UserName
import net.jradius.dictionary.Attr_UserPassword
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixDomain
import net.jradius.packet.CoAACK
import net.jradius.packet.CoANAK
import net.jradius.packet.CoARequest
import net.jradius.packet.RadiusPacket
import net.jradius.packet.RadiusResponse
import net.jradius.packet.attribute.RadiusAttribute
import net.jradius.util.MD5

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.appendStatus
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode.*
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

class AccountLoggonHandler(vertx: Vertx) : BrasCoaHandler(vertx){

    /**
     * Each pattern must match the whole trimmed Reply-Message text; e.g. "You are already logged
     * in 3 times - access denied" matches the second one.
     */
    private val AUTH_REPLY_FORMAT_LIST =
        listOf(
            Regex("You are already logged in - access denied"),
            Regex("You are already logged in \\d+ times - access denied")
        )

    /**
     * Returns either a CoARequest or a JsonObject error, so callers must check the result type.
     * Validation runs first so that no packet is built from blank fields.
     */
    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any? {
        val invalidParameters = validateParameters(messageBody)

        if (invalidParameters.isEmpty()) {
            val coa = CoARequest()
            
            UserInfo.createFromJsonObject(messageBody).let {
                // The inherited secret keys the password hiding; the password is UTF-8 encoded and
                // zero-padded before encryption.
                val encryptedPassword = encryptLargePassword(it.password.toByteArray(StandardCharsets.UTF_8), secret)

                coa.addAttribute(Attr_AcctSessionId(it.session))
                coa.addAttribute(Attr_NASIPAddress(it.nasIp))
                coa.addAttribute(Attr_UserName(it.username))
                coa.addAttribute(Attr_UserPassword(encryptedPassword))
                coa.addAttribute(Attr_CyberixDomain(it.domain))
                // The VRF goes out as "subscriber:vrf=<vrf>", followed by a second Cisco-AVPair
                // holding the command string of coaCmd.
                coa.addAttribute(Attr_CiscoAVPair(getVrfAvPair(it.vrf)))
                coa.addAttribute(Attr_CiscoAVPair(coaCmd.cmd))
            }

            return coa
        } else {
            return PcrfJsonTools.toJsonObject(mandatoryParamNotFound, invalidParameters)
        }
    }

    override val coaCmd: CoaCmd
        get() = CoaCmd.accountLoggon

    /**
     * Adds nothing to json; the status passes through unchanged.
     */
    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode = status

    override fun processResponse(json: JsonObject, packet: RadiusResponse): PcrfErrorCode {
        logger.debug(packet)
        // The user fields come from the inherited messageBody, not from json, so every
        // appendStatus call below echoes the request's values.
        val userInfo = UserInfo.createFromJsonObject(messageBody)

        return when (packet) {
            is CoAACK ->{
                appendStatus(json, accountLoggonSuccess, userInfo.username, userInfo.session, userInfo.nasIp, userInfo.vrf, userInfo.domain)
                accountLoggonSuccess
            }

            is CoANAK -> {
                // A NAK with no attribute list at all is reported as a wrong password.
                packet.attributes?.let {
                    val esrAnswer = extractESRAnswer(it.attributeList)
                    val code = extractCode(esrAnswer, packet)
                    appendStatus(json, code, userInfo.username, userInfo.session, userInfo.nasIp, userInfo.vrf, userInfo.domain)
                    code
                } ?: run {
                    appendStatus(json, authorizeInvalidPassword, userInfo.username, userInfo.session, userInfo.nasIp, userInfo.vrf, userInfo.domain)
                    authorizeInvalidPassword
                }
            }

            else -> {
                // Unknown packet types record the raw attribute list, which may be null, instead
                // of the user fields.
                appendStatus(json, unknownCoaResponseStatus, packet.attributes?.attributeList)
                unknownCoaResponseStatus
            }
        }
    }

    /**
     * Keeps only Cisco-AVPair values that PcrfErrorCode.parse recognises. The LinkedHashSet drops
     * duplicates but keeps reply order, which extractCode relies on when it takes the first
     * element.
     */
    private fun extractESRAnswer(attributes: List<RadiusAttribute>): Set<PcrfErrorCode> =
        attributes
            .filter{ it.attributeName == "Cisco-AVPair"}
            .mapNotNull { PcrfErrorCode.parse(it.value.toString()) }
            .toCollection(LinkedHashSet())



    /**
     * authorizeInvalidPassword is the weakest code. With an "already logged in" Reply-Message it
     * becomes alreadyAuthorized; otherwise any other code wins. E.g. [authorizeInvalidPassword, X]
     * gives X, [authorizeInvalidPassword] alone falls through to itself, [X, Y] gives X, and an
     * empty set gives authorizeInvalidPassword.
     */
    private fun extractCode(codes: Set<PcrfErrorCode>, packet: RadiusPacket): PcrfErrorCode {
        if (codes.isEmpty()) {
            return authorizeInvalidPassword
        }
        if (codes.contains(authorizeInvalidPassword)) {
            if (checkAlreadyAuthorized(packet)) {
                return alreadyAuthorized
            }
            codes.find { it != authorizeInvalidPassword }?.let {
                return it
            }
        }
        return codes.firstOrNull() ?: authorizeInvalidPassword
    }

    /**
     * Labels are collected in the order session, nas_ip, vrf, user_name, user_password, domain.
     * Because UserInfo maps absent keys to empty strings, missing fields and blank fields are both
     * reported.
     */
    private fun validateParameters(parameters: JsonObject): List<JsonMsgLabel> {
        val list = mutableListOf<JsonMsgLabel>()
        UserInfo.createFromJsonObject(parameters).let {
            validateParameter(it.session, JsonMsgLabel.session, list)
            validateParameter(it.nasIp, JsonMsgLabel.nas_ip, list)
            validateParameter(it.vrf, JsonMsgLabel.vrf, list)
            validateParameter(it.username, JsonMsgLabel.user_name, list)
            validateParameter(it.password, JsonMsgLabel.user_password, list)
            validateParameter(it.domain, JsonMsgLabel.domain, list)
        }
        return list
    }

    /**
     * Adds the label when the value is null or only whitespace.
     */
    private fun validateParameter(parameter: String?, name: JsonMsgLabel, invalidList: MutableList<JsonMsgLabel>) {
        parameter?.let {
            if(it.isBlank()) invalidList.add(name)
        } ?: invalidList.add(name)
    }

    private fun getVrfAvPair(vrf: String) = "subscriber:vrf=$vrf"

    /**
     * Hides the password in 16-byte blocks. Block i is XORed with MD5(secret + previous ciphertext
     * block); the first block uses the 16 zero bytes that lastXor starts with. Padding always adds
     * 1 to 16 zero bytes: a 5-byte password becomes 16 bytes, an exact 16 becomes 32, and an empty
     * one becomes 16.
     */
    fun encryptLargePassword(passwordBs: ByteArray, keyWord: String): ByteArray{
        //чтобы длина исходного пароля%16=0. должен быть дополнен нулями до нужного размера
        val resultLength = passwordBs.size + (16 - (passwordBs.size%16))
        val nullBytes = ByteArray(resultLength)
        val result = ByteArray(resultLength)
        System.arraycopy(passwordBs, 0, nullBytes, 0, passwordBs.size)

        var lastXor = ByteArray(16)
        for (i in nullBytes.indices step 16){
            val subBytes = ByteArray(16)
            System.arraycopy(nullBytes, i, subBytes, 0, 16)
            // Each ciphertext block is fed back as the salt for the next block, so the blocks must
            // be processed in order.
            lastXor = encryptSmallPassword(subBytes, lastXor, keyWord)
            System.arraycopy(lastXor, 0, result, i, 16)
        }
        return result
    }

    /**
     * Returns MD5(secret UTF-8 bytes + first 16 bytes of responseAuth) XOR passwordBs. passwordBs
     * must be exactly 16 bytes, the MD5 length, so the key covers the whole block.
     */
    private fun encryptSmallPassword(passwordBs: ByteArray, responseAuth: ByteArray, keyWord: String): ByteArray{
        var nullBytes = ByteArray(keyWord.toByteArray(StandardCharsets.UTF_8).size+16)
        System.arraycopy(keyWord.toByteArray(StandardCharsets.UTF_8), 0, nullBytes, 0, keyWord.toByteArray(StandardCharsets.UTF_8).size)
        System.arraycopy(responseAuth, 0, nullBytes, keyWord.toByteArray(StandardCharsets.UTF_8).size, 16)
        val keyBytes = MD5.md5(nullBytes)

        nullBytes = ByteArray(passwordBs.size)
        System.arraycopy(keyBytes, 0, nullBytes, 0, keyBytes.size)
        val passwordBytes = ByteArray(passwordBs.size)
        System.arraycopy(passwordBs, 0, passwordBytes, 0, passwordBs.size)

        val encryptedPassword = xorWithKey(nullBytes, passwordBytes)
        logger.debug("encryptedPassword length = %s", encryptedPassword.size)
        return encryptedPassword
    }

    /**
     * The output has a's length, and key bytes repeat by index modulo key size. Both callers pass
     * equal 16-byte arrays, so the key never wraps.
     */
    private fun xorWithKey(a: ByteArray, key: ByteArray): ByteArray {
        val out = ByteArray(a.size)
        for (i in a.indices) {
            out[i] = (a[i].toInt() xor key[i % key.size].toInt()).toByte()
        }
        return out
    }

    private fun checkAlreadyAuthorized(packet: RadiusPacket): Boolean {
        // The lookup may return a List of Reply-Message attributes or a single attribute, so both
        // shapes are put into one list.
        packet.attributes.get(Attr_ReplyMessage.TYPE, false)?.let {
            val list = mutableListOf<RadiusAttribute>()
            if (it is List<*>) {
                list.addAll(it as Collection<RadiusAttribute>)
            } else {
                list.add(it as RadiusAttribute)
            }
            list.filter { attr -> attr.value != null }
                .forEach { attribute ->
                    for (regex in AUTH_REPLY_FORMAT_LIST) {
                        // Returns true on the first non-null value that fully matches any pattern.
                        if (attribute.value.valueObject.toString().trim().matches(regex)) {
                            return true
                        }
                    }
                }
        }
        return false
    }

    data class UserInfo(
        val session: String,
        val username: String,
        val password: String,
        val nasIp: String,
        val vrf: String,
        val domain: String
    ) {
        companion object {
            /**
             * Reads each field by its JsonMsgLabel name, with an empty string for absent keys, so
             * buildRequest, validateParameters and processResponse all see the same values.
             */
            fun createFromJsonObject(parameters: JsonObject): UserInfo {
                return UserInfo(
                    parameters.getString(JsonMsgLabel.session.name, ""),
                    parameters.getString(JsonMsgLabel.user_name.name, ""),
                    parameters.getString(JsonMsgLabel.user_password.name, ""),
                    parameters.getString(JsonMsgLabel.nas_ip.name, ""),
                    parameters.getString(JsonMsgLabel.vrf.name, ""),
                    parameters.getString(JsonMsgLabel.domain.name, "")
                )
            }
        }
    }

}
