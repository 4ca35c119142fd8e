/*
 * Runs a periodic job that moves RADIUS users through a tariff's numbered states on cron
 * schedules. Each timer tick reads tariffs with reset-period parameters, counts each tariff's
 * states, finds users currently in each state and schedules a cron per user. When a cron fires,
 * the user's next state goes to the NBI verticle over the event bus, and only after it replies is
 * the user disconnected and, if APB is enabled, their sessions removed. A shared Hazelcast list
 * holds users with a pending cron, so each is scheduled at most once until the disconnect reply
 * removes them.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IList
import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.reactivex.RxHelper
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.ext.jdbc.JDBCClient
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands.UpdateRadiusUserScenarioIndex
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.intellij.lang.annotations.Language
import java.io.Serializable
import java.util.NoSuchElementException

class CheckCronUsersApVerticle : AbstractVerticle() {

    private lateinit var radiusMysqlClient: JDBCClient
    private var apb: ApbClient? = null
    private val cronObservable = CronObservable()
    private lateinit var logger: Logger
    /**
     * Users with a scheduled cron, compared by data-class equality, so a user is not scheduled
     * twice while their cron is pending.
     */
    private lateinit var userList: IList<User>

    override fun start(startFuture: Future<Void>) {
        logger = LoggerFactory.getLogger(this::class.java)
        // Uses the first Hazelcast instance already running in the JVM; next() throws if none has
        // been started.
        val instance = Hazelcast.getAllHazelcastInstances().iterator().next()
        userList = instance.getList(PcrfDatabase.periodic.name)
        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius")

        val verticleConfig = config().getJsonObject("tariffs.update.interval", PcrfConst.TARIFFS_UPDATE_INTERVAL_DEFAULT)

        // An absent apb_enabled leaves APB off, as in the defaults.
        val apbEnabled = verticleConfig.getBoolean("apb_enabled", PcrfConst.DEFAULT_APB_ENABLED_VALUE)
        if (apbEnabled) {
            logger.info("APB periodic tariff session removal is enabled. Initializing APB client")
            apb = ApbClient(verticleConfig, vertx)
        }


        logger.error("Started. Version: {}", javaClass.`package`.implementationVersion)
        // The future completes before the timer is set, so a failure in config loading below does
        // not fail deployment.
        startFuture.complete()

        scheduledUpdate()
    }

    private fun scheduledUpdate(): io.vertx.rxjava.core.Future<Unit> {
        val future = io.vertx.rxjava.core.Future.future<Unit>()
        val config = Config.load(config())
        logger.debug("Unit = {}, intrval = {}", config.timeUnit(), config.interval())
        // The period is the unit's length in milliseconds times the interval, e.g. a minute unit
        // with interval 5 gives 60000 * 5 = 300000 ms. The first pass runs only after one full
        // period.
        vertx.setPeriodic(config.timeUnit().duration.toMillis() * config.interval()) { selectTariffs() }
        return future
    }


    /**
     * Builds the full list of tariffs, each with its count of states, before any user lookup
     * starts. A fresh list seed on every pass keeps results from earlier ticks out.
     */
    private fun selectTariffs() {
        radiusMysqlClient.rxQuery(SELECT_TARIFFS_CODE)
                .toObservable()
                .filter { it.results != null && it.results.isNotEmpty() }
                .flatMapIterable { it.results }
                //TARIFF.tariff_code, Par.param_value
                .map { row ->
                    CronTariff(row.getString(0), row.getString(1), parseState(row.getString(2)), null)
                }
                .flatMap {
                    // max is the count of Cyberix-State-On parameters for this tariff. The
                    // wrap-around in scheduleCron depends on it.
                    radiusMysqlClient
                            .rxQuerySingleWithParams(SELECT_MAXIMUM_STATE, JsonArray().add(it.code))
                            .map { res ->
                                it.max = res.getInteger(0)
                                // The tariff is returned after mutation so the same object, now
                                // with max set, flows into the reduce. Because flatMap merges the
                                // queries, list order may differ from the query's row order.
                                it
                            }.toObservable()
                }.reduce(mutableListOf<CronTariff>(), { t, u -> t.add(u);t })
                .toSingle()
                .subscribe({
                    logger.debug("Select tariffs {}", it)
                    selectUsers(it)
                }, {
                    // NoSuchElementException is treated as nothing found and logged only at debug;
                    // any other failure, including a bad state suffix, is logged as an error.
                    if (it is NoSuchElementException) {
                        logger.debug("Not found {}", it)
                    } else {
                        logger.error("Error while prepare cron tariffs {}", it)
                    }
                })
    }

    private fun parseState(value: String): Int {
        // The parameter name carries the state, so "Cyberix-State-Reset-Period-2" gives 2. A
        // non-numeric suffix throws NumberFormatException, which ends the whole pass in the error
        // handler.
        return value.substringAfter("Cyberix-State-Reset-Period-")
                .toInt()
    }

    /**
     * Runs one user query per tariff, matching users whose group is the tariff code and whose
     * Cyberix-User-State reply equals the tariff's state.
     */
    private fun selectUsers(tariffs: List<CronTariff>) {
        tariffs.forEach { tariff ->
            radiusMysqlClient.rxQueryWithParams(SELECT_USERS_ON_CRON_STATE, JsonArray().add(tariff.code).add(tariff.state))
                    .map { res ->
                        res.results.map {
                            User(it.getString(0), it.getString(1))
                        }
                    }.subscribe({ users ->
                logger.debug("Users on " + tariff + " found: " + users)
                users.forEach {
                    // Users already in the shared list are skipped, so repeated timer passes do
                    // not stack crons on the same user.
                    if (!userList.contains(it)) {
                        logger.debug("Scheduling cron for $it on $tariff")
                        scheduleCron(it, tariff)
                        userList.add(it)
                    }
                }
            }, { logger.error("error while get tariff's users tariff={}", tariff.code) })
        }
    }

    internal fun scheduleCron(user: User, tariff: CronTariff) {
        cronObservable.cronspec(RxHelper.scheduler(vertx.delegate), tariff.cron)
                .subscribe({
                    // The next state wraps to 1 after the last one: with max 3, state 3 gives 1
                    // and state 2 gives 3. A null max never equals the state, so the state is
                    // simply incremented.
                    val nextState = if (tariff.max == tariff.state) 1 else tariff.state + 1
                    logger.debug("Cron for " + user + " with " + tariff + " exceeded. Going next state: " + nextState)
                    sendNBIStateUpdate(user, nextState)
                }, {
                    logger.error("Can't schedule cron for this user {}", user)
                })
    }

    private fun sendNBIStateUpdate(user: User, nextState: Int) {
        logger.debug("Will send to NBI {}, state {}", user, nextState)
        val message = UpdateRadiusUserScenarioIndex.buildMessage(user.name, user.domain, nextState)
        // The disconnect and session removal in the success branch run only if the NBI verticle
        // replies; on a failed send the user stays in the shared list.
        vertx.eventBus()
                .rxSend<JsonObject>("radius.nbi.verticle.local", message)
                .subscribe({
                    logger.debug("Successfully send to nbi verticle, start to send disconnect")
                    sendUserDisconnect(user)
                    sendUserSessionRemove(user)
                }, {
                    logger.error("Can't delivery message to nbi verticle {}", it)
                })
    }

    /**
     * Does nothing when apb is null, that is when apb_enabled is false.
     */
    private fun sendUserSessionRemove(user: User) {
        var client = apb

        client?.run {
            this.getSessions(user.name, user.domain)
                    .flatMapIterable { it }
                    .concatMap {
                        // concatMap removes the user's sessions one after another in the order
                        // returned, and each response is logged separately.
                        this.removeUser(it).toObservable()
                    }
                    .subscribe({
                        // HTTP status codes of 400 and above count as failure; a transport error
                        // reaches the second handler instead.
                        if (it.statusCode() >= 400) {
                            logger.error("Can't disconnect user session ($user). Details: ${it.statusMessage()}")
                        } else {
                            logger.debug("Successfully disconnected user session: $user")
                        }
                    }, {
                        logger.error("Can't disconnect user session ($user). Details: ${it.message}")
                    })
        }

    }

    private fun sendUserDisconnect(user: User) {
        val command = JsonObject()
        command.put(JsonMsgLabel.command.name, PcrfCommand.accountDisconnect.name)
        command.put(JsonMsgLabel.user_name.name, user.name)
        command.put(JsonMsgLabel.user_domain.name, user.domain)
        vertx.eventBus().rxSend<JsonObject>("account.disconnect.verticle", command)
                .subscribe({
                    logger.debug("Successfully send message to disconnect verticle {}", command.encode())
                    // Removing the user only after the disconnect reply lets a later pass schedule
                    // them again in their new state.
                    userList.remove(user)
                }, {
                    logger.error("Error while delivery message to accountDisconnect verticle {}", it)
                })
    }

    /**
     * One tariff's cron spec for a single state; max is null until the state-count query fills it
     * in.
     */
    internal data class CronTariff(
            val code: String,
            val cron: String,
            val state: Int,
            var max: Int?
    )

    /**
     * Serializable because instances are stored in the Hazelcast list.
     */
    internal data class User(val name: String, val domain: String) : Serializable

    companion object {
        /**
         * Column order matters: selectTariffs reads tariff code, cron spec (param_value) and
         * state-bearing parameter name at indices 0, 1 and 2.
         */
        @Language("Sql")
        private const val SELECT_TARIFFS_CODE = """
            SELECT TARIFF.tariff_code, Par.param_value, Par.param_name from TARIFF_PARAMS Par left join TARIFF on Par.parent_id=TARIFF.id
            where Par.param_name like 'Cyberix-State-Reset-Period%'
        """
        /**
         * The count of Cyberix-State-On parameters becomes CronTariff.max, the highest state
         * before wrapping to 1.
         */
        @Language("Sql")
        private const val SELECT_MAXIMUM_STATE = """
        Select count(*) from TARIFF_PARAMS left join TARIFF  on TARIFF_PARAMS.parent_id=TARIFF.id where TARIFF.tariff_code = ? and
        TARIFF_PARAMS.param_name like 'Cyberix-State-On%'
        """
        /**
         * The domain is returned through REVERSE, and the where clause on radreply.value keeps
         * only rows where the join found a state reply.
         */
        @Language("Sql")
        private const val SELECT_USERS_ON_CRON_STATE = """
        SELECT radreply.username, REVERSE(radreply.domain) from radusergroup  left join radreply on radusergroup.username = radreply.username
        and radusergroup.userdomain = radreply.domain and radreply.attribute = 'Cyberix-User-State' where groupname=? and radreply.value=?
        """
    }
}
