/*
 * Periodically finds PCRF services whose quota_cron time has passed and advances each user's
 * position in an ordered script of services kept in the radius database. On start it opens shared
 * JDBC clients for the radius and pcrf databases, then arms a timer whose period comes from
 * ConfigBrasParser. On each tick selectCronUsers turns the cron rows into BrasCron values and
 * keeps the overdue ones. For each of those it resolves the script title, checks whether the
 * user's stored step points at this service, and if so writes the next step, wrapping to zero
 * after the last. It then asks the service verticle over the event bus to reinitialise the user's
 * services.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap
import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.ext.jdbc.JDBCClient
import java.io.Serializable
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.intellij.lang.annotations.Language
import rx.Observable
import rx.Single

class CheckCronBrasVerticle : AbstractVerticle() {

    private lateinit var pcrfMysqlClient: JDBCClient
    private lateinit var logger: Logger
    private lateinit var radiusDb: JDBCClient
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>

    override fun start(startFuture: Future<Void>) {
        logger = LoggerFactory.getLogger(this::class.java)
        // Takes the first Hazelcast instance already running in this JVM; iterator().next() throws
        // if none has been created, so a member must be started before this verticle is deployed.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        userMap = hazelcast.getMap(PcrfDatabase.sessions.name)
        // Missing "radius" or "sql.pcrf" config objects fall back to the default connection
        // settings from the constants.
        radiusDb = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius")
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        logger.error("Started Version {}", javaClass.`package`.implementationVersion)
        // Deployment is reported as successful before the timer is armed, so a failure while
        // parsing the schedule settings is not reported through startFuture.
        startFuture.complete()
        scheduleUpdate()
    }

    private fun scheduleUpdate(): io.vertx.rxjava.core.Future<Unit> {
        val future = io.vertx.rxjava.core.Future.future<Unit>()
        val settings = ConfigBrasParser()
        settings.load(config())
        logger.debug("Unit={}, interval={}", settings.timeUnit, settings.interval)
        // Period in milliseconds is interval times the unit length, e.g. interval 5 with a minute
        // unit gives 5 * 60000 = 300000 ms; each tick subscribes to a new query, so a slow run can
        // overlap the next tick.
        vertx.setPeriodic(settings.interval * settings.timeUnit.duration.toMillis()) {
            // attempts to update all tariffs
            selectCronUsers()
                    .subscribe({
                        logger.debug("Successfully all checked")
                    }, {
                        // An error for any single service ends that tick's stream, so later
                        // services in the same result wait for the next tick.
                        logger.error("Error to get lock for cron quota {}", it)
                    })
        }
        return future
    }

    internal fun selectCronUsers(): Observable<JsonObject> {
        // get current date
        val now = ZonedDateTime.now(ZoneId.of("Z"))
        logger.debug("Current time {}", now)
        return pcrfMysqlClient
                .rxQuery(SELECT_CRON_USERS)
                .toObservable()
                .filter { it.results != null && !it.results.isEmpty() }
                .flatMap { Observable.from(it.results) }
                //user_name, user_domain, service_name, service_domain, quota_cron
                .map {
                    // Columns come in query order, so index 3 (service_domain) goes to the last
                    // constructor argument; quota_cron must be ISO text with an offset, otherwise
                    // parse throws and the tick fails.
                    BrasCron(it.getString(0), it.getString(1), it.getString(2),
                            OffsetDateTime.parse(it.getString(4)).toZonedDateTime(),
                            it.getString(3))
                }
                .filter {
                    logger.debug("Difference " + (now.toEpochSecond() - it.date.toEpochSecond()))
                    // Only times strictly before now pass; a cron time equal to now waits for a
                    // later tick.
                    now.isAfter(it.date)
                }
                .flatMapSingle {
                    logger.debug("Start to cron {}", it)
                    incrementScenarioStepVersion2(it)
                }
    }

    /**
     * Finds the script title that lists this service for the domain and takes the first column of
     * the single row.
     */
    private fun selectTitle(service: BrasCron) = radiusDb
            .rxQuerySingleWithParams(
                    SELECT_TITLE_SCRIPT,
                    JsonArray()
                            .add(service.serviceDomain)
                            .add(service.serviceName))
            .map { it.getString(0) }

    // second version
    private fun incrementScenarioStepVersion2(service: BrasCron): Single<JsonObject> = selectTitle(service)
            .flatMap { title ->
                isCurrentServiceCronService(service, title)
            }
            .flatMap {
                // The step is advanced only when the user's current step points at this service;
                // otherwise an empty object lets the chain continue.
                if (it)
                    updateStepInDb(service)
                else
                    Single.just(JsonObject())
            }
            .flatMap {
                // The reinit request is sent whether or not the step moved, and the reply body
                // becomes the result for this service.
                vertx
                        .eventBus()
                        .rxSend<JsonObject>(
                                "service.request.verticle.json",
                                JsonObject().apply {
                                    put(JsonMsgLabel.command.name, PcrfCommand.reinitAllServicePersonalExceptCron.name)
                                    put(JsonMsgLabel.user_name.name, service.userName)
                                    put(JsonMsgLabel.user_domain.name, service.userDomain)
                                    put(JsonMsgLabel.service_name.name, service.serviceName)
                                    put(JsonMsgLabel.service_domain.name, service.serviceDomain)
                                }
                        )
                        .map { it.body() }
            }

    /**
     * Check that system call right cron step
     */
    private fun isCurrentServiceCronService(service: BrasCron, title: String) = pcrfMysqlClient
            .rxQuerySingleWithParams(
                    SELECT_SCRIPT_STEP,
                    JsonArray().add(service.userName).add(service.userDomain).add(title))
            .flatMap {
                if (it != null && !it.isEmpty) {
                    val step = it.getInteger(0)
                    radiusDb.rxQuerySingleWithParams(
                            SELECT_SERVICE_BY_STEP,
                            JsonArray().add(title).add(service.serviceDomain).add(step)
                    )
                            .flatMap {
                                Single.just(it.getString(0) == service.serviceName)
                            }
                } else {
                    Single.just(false)
                }
            }

    /**
     * Resolves the title again, computes the next step and stores it for the user and title.
     */
    private fun updateStepInDb(service: BrasCron): Single<JsonObject> = selectTitle(service)
            .flatMap { title ->
                incrementStep(service, title)
                        .flatMap { newStep ->
                            pcrfMysqlClient.rxUpdateWithParams(
                                    UPDATE_SCRIPT_STEP,
                                    JsonArray().add(newStep).add(service.userName).add(service.userDomain).add(title)
                            )
                        }
            }
            .map { JsonObject() }

    /**
     * Cycles the step through 0 to size-1: with 3 services in the script, current 1 gives 2 and
     * current 2 gives 0. The map yields a nested Single, which the final flatMap flattens.
     */
    internal fun incrementStep(service: BrasCron, title: String): Single<Int> = getSize(service)
            .map {
                getCurrentStep(service, title)
                        .map { current ->
                            if (current == it - 1)
                                0
                            else
                                current + 1
                        }
            }
            .flatMap { it }

    private fun getCurrentStep(service: BrasCron, title: String) = pcrfMysqlClient
            .rxQuerySingleWithParams(
                    SELECT_SCRIPT_STEP,
                    JsonArray()
                            .add(service.userName)
                            .add(service.userDomain)
                            .add(title)
            )
            .map { it.getInteger(0) }

    /**
     * Get services count for a script
     */
    private fun getSize(service: BrasCron) = selectTitle(service)
            .flatMap {
                radiusDb.rxQueryWithParams(COUNT_SERVICES, JsonArray().add(it).add(service.serviceDomain))
            }
            .map { it.results[0].getInteger(0) }

    /**
     * One overdue cron row; date is the parsed quota_cron time.
     */
    data class BrasCron(
            val userName: String,
            val userDomain: String,
            val serviceName: String,
            val date: ZonedDateTime,
            val serviceDomain: String) : Serializable

    companion object {
        /**
         * The PCRF_SCRIPTS queries run on the radius client, while scripts and services are read
         * and written through the pcrf client.
         */
        @Language("Sql")
        private const val SELECT_TITLE_SCRIPT = """
            select title from PCRF_SCRIPTS where domain=? and service=?
        """
        @Language("Sql")
        private const val COUNT_SERVICES = """
            select count(*) from PCRF_SCRIPTS where title=? and domain=?
        """
        /**
         * exec_order is matched against the stored step, which incrementStep keeps between 0 and
         * the service count minus 1.
         */
        @Language("Sql")
        private const val SELECT_SERVICE_BY_STEP = "select service from PCRF_SCRIPTS where title=? and domain=? and exec_order=?"
        @Language("Sql")
        private const val SELECT_SCRIPT_STEP = "SELECT step FROM scripts WHERE user_name=? AND domain=? AND title=?"
        @Language("Sql")
        private const val UPDATE_SCRIPT_STEP = "UPDATE scripts SET step=? WHERE user_name=? AND domain=? AND title=?"
        /**
         * Only services with a quota_cron value are candidates for the cron step.
         */
        @Language("Sql")
        private const val SELECT_CRON_USERS = "SELECT user_name, user_domain, service_name, service_domain, quota_cron FROM services WHERE quota_cron IS NOT NULL"
    }
}
