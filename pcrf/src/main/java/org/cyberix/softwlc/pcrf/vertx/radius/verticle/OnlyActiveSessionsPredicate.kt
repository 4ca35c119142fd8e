package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.query.Predicate
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

/**
 * Accepted sessions that have not been stopped (acct_status 2): the ones whose expiry is written
 * to radacct as a stop.
 */
class OnlyActiveSessionsPredicate : Predicate<SessionKey, UserSessionValue> {
    override fun apply(entry: MutableMap.MutableEntry<SessionKey, UserSessionValue>): Boolean {
        val value = entry.value ?: return false
        return value.authStatus == SessionAuthState.ACCEPTED.number && value.acctStatus != 2
    }
}
