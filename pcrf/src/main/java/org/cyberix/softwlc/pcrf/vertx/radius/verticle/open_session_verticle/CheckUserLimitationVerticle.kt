/*
 * Enforces a per-user limit on simultaneous accepted sessions for requests sent to the event bus
 * address "check.user.limitation.verticle". Each request must carry user_name and user_domain. The
 * limit is then read from the radius database: first from the user's Simultaneous-Use attribute,
 * and if that lookup fails in any way, from the tariff of the user's group in a Hazelcast map. No
 * limit, or a limit below 1, is answered with success. Otherwise open accepted sessions are
 * counted in the pcrf database, and the reply is success when the count is below the limit, or
 * limitOfConnectionsForUser when it is not.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.ExecutionCallback
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rx.java.RxHelper
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message
import io.vertx.rxjava.ext.jdbc.JDBCClient
import io.vertx.rxjava.ext.sql.SQLConnection

import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.TariffValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.metrics.CheckUserLimitationMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.util.TimerSampleTime
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils
import org.cyberix.softwlc.pcrf.vertx.tools.SqlTools
import org.intellij.lang.annotations.Language
import org.jetbrains.annotations.NotNull

/**
 * Класс для контроля лимитов пользователей.
 *
 * На текущий момент имплементирован:
 * - лимит одновременных сессий пользователя (Simultaneous-Use).
 */
class CheckUserLimitationVerticle(
  @param:NotNull val metrics: CheckUserLimitationMetrics
) : AbstractVerticle() {
  private lateinit var logger: Logger

  private lateinit var radiusMysqlClient: JDBCClient
  private lateinit var pcrfMysqlClient: JDBCClient

  /**
   * Checked in order by validation; the first missing key gets a mandatoryParamNotFound reply that
   * names it.
   */
  private val mandatoryParams = setOf(JsonMsgLabel.user_domain.name, JsonMsgLabel.user_name.name)

  /**
   * Hazelcast map "mysqlTariff", keyed by the group name read from radusergroup; only the simuse
   * value of its entries is used here.
   */
  private lateinit var mysqlTariffMap: IMap<String, TariffValue>

  companion object REQUESTS {
    // REVERSE is applied to the bound domain parameter, so for input "a.b" the row must hold
    // "b.a"; LIMIT 1 means only one Simultaneous-Use value is ever considered.
    @Language("SQL")
    private val USER_ATTR =
      "select value from radcheck where username=? and domain=REVERSE(?) and attribute=? limit 1"

    @Language("SQL")
    private val USER_GROUP =
      "select groupname from radusergroup where username=? and userdomain=REVERSE(?) limit 1"

    // Counts only sessions that are accepted and still open (stop_date IS NULL); unlike the radius
    // queries, the domain is compared without REVERSE.
    @Language("SQL")
    private val COUNT_ACCEPTED_SESSIONS = "SELECT count(id) FROM sessions " +
      "WHERE user_name=? AND user_domain=? AND auth_status=${SessionAuthState.ACCEPTED.number} " +
      "AND stop_date IS NULL"

    // Extends the count query, so the MAC must be the last bound parameter, after user name and
    // domain.
    @Language("SQL")
    private val COUNT_ACCEPTED_SESSIONS_MAC_NOT_EQUALS = "$COUNT_ACCEPTED_SESSIONS AND mac !=? "
  }

  override fun start(startFuture: Future<Void>?) {
    logger = LoggerFactory.getLogger(CheckUserLimitationVerticle::class.java)

    // Uses whichever Hazelcast instance the iterator returns first; if the JVM has none, next()
    // throws and start fails.
    val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()

    // startFuture depends only on this consumer registration, not on the database clients and map
    // created below; all of them are still set before start returns.
    vertx.eventBus().consumer<JsonObject>("check.user.limitation.verticle") { msg ->
      checkSimultaneous(msg)
    }.rxCompletionHandler().subscribe({
      logger.error("Started. Version: {${this::class.java.`package`.implementationVersion}}")

      startFuture?.complete()
    }, { err -> startFuture?.fail(err) })

    radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
      config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius")

    pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
      config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")

    mysqlTariffMap = hazelcast.getMap("mysqlTariff")
  }

  /**
   * Valid user params.
   *
   * @param msg incoming message from Radius
   * @return true if params is correct and set to request
   */
  private fun validation(msg: Message<JsonObject>): Boolean {
    val request = msg.body()
    // The return inside forEach leaves validation itself, so at most one failure reply is sent per
    // message.
    mandatoryParams.forEach {
      if (request.getString(it) == null) {
        PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, msg, null, logger, it)
        return false
      }
    }

    return true
  }

  private fun checkSimultaneous(msg: Message<JsonObject>) {
    logger.debug("Start to check Sim-Use: {}", msg.body())

    // A failed validation has already replied, so nothing more may be sent.
    if (!validation(msg)) {
      return
    }

    searchInDb(msg)
  }

  private fun searchInDb(msg: Message<JsonObject>) {
    val request = msg.body()

    val userName = request.getString(JsonMsgLabel.user_name.name)
    val userDomain = request.getString(JsonMsgLabel.user_domain.name)

    radiusMysqlClient.rxGetConnection()
      .subscribeOn(RxHelper.blockingScheduler(vertx.delegate))
      .observeOn(RxHelper.blockingScheduler(vertx.delegate))
      .subscribe({ conn ->
        val userPar = JsonArray().add(userName).add(userDomain).add("Simultaneous-Use")
        val groupPar = JsonArray().add(userName).add(userDomain)

        // recover runs on any failure of the attribute lookup (no row, non-numeric value, query
        // error), so a user's own attribute always takes precedence over the group tariff.
        this.getSimUserFromUserAttr(conn, userPar)
          .recover {
            this.getSimUseByUserGroup(conn, groupPar)
          }
          .setHandler {
            try {
              // If the group lookup also failed, result() is null, the Int check fails, and the
              // request is answered with success, i.e. treated as unlimited.
              val res = it.result()

              if (res is Int) {
                checkSimUse(msg, res.toLong())
              } else {
                // No sim-use limit found for the user
                PcrfJsonTools.replyRxOk(msg, PcrfErrorCode.success)
              }
            } finally {
              // Closes the radius connection once both lookups are finished, even if checkSimUse
              // throws; checkSimUse uses its own pcrf connection.
              SqlTools.closeRx(conn, logger)
            }
          }
      }, { err ->
        PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, msg, err, logger, "radius", err?.message ?: "UNKNOWN")
      })
  }

  /**
   * Completes with the parsed attribute value; the text of each failure only serves to trigger the
   * group fallback in searchInDb.
   */
  fun getSimUserFromUserAttr(conn: SQLConnection, userPar: JsonArray): Future<Int> {
    val future: Future<Int> = Future.future()

    val startTime = TimerSampleTime()

    logger.debug("Request {} with params {}", USER_ATTR, userPar)
    conn.rxQueryWithParams(USER_ATTR, userPar)
      .subscribeOn(RxHelper.blockingScheduler(vertx.delegate))
      .observeOn(RxHelper.blockingScheduler(vertx.delegate)).subscribe({ userRes ->
        startTime.record(metrics.simUseMysqlUser())

        // Only the first row's first column is read: "3" completes with 3, while "abc" fails
        // through the NumberFormatException branch.
        userRes.results?.takeIf { it.isNotEmpty() }?.let {
          val value = userRes.results[0].getString(0)

          try {
            future.complete(value.toInt())
            return@subscribe
          } catch (ne: NumberFormatException) {
            logger.warn("Invalid {} format: {}", ne, userPar, value)
            future.fail("invalid user profile sim-use limit")
            return@subscribe
          }
        }

        // Reached only when the query returned no rows, because both branches above return from
        // the subscriber.
        future.fail("user profile has no sim-use limit")
      }, { err ->
        logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "radius", err?.message ?: "UNKNOWN"), err)
        future.fail("error check sim-use limit user profile")
      })

    return future
  }

  /**
   * Reuses the caller's radius connection; unlike the attribute query, it sets no scheduler.
   */
  fun getSimUseByUserGroup(conn: SQLConnection, groupPar: JsonArray): Future<Int> {
    val future: Future<Int> = Future.future()

    val groupTime = TimerSampleTime()

    logger.debug("Request {} with params {}", USER_GROUP, groupPar)
    conn.rxQueryWithParams(USER_GROUP, groupPar)
      .subscribe({ groupRes ->
        groupTime.record(metrics.simUseMysqlGroup())

        groupRes.results?.takeIf { it.isNotEmpty() }?.let {
          val group = groupRes.results[0].getString(0)

          // The future is completed later by the Hazelcast callback, not by this subscriber.
          mysqlTariffMap.getAsync(group).andThen(tariffCallback(future))
          return@subscribe
        }

        // No tariff group - no sim-use limit
        future.fail("no tariff sim-use limit")
      }, { err ->
        logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "radius", err?.message ?: "UNKNOWN"), err)
        future.fail("error check tariff sim-use limit")
      })

    return future
  }

  /**
   * Adapts a Hazelcast async get to the Vert.x future: a missing map entry (null) or a get error
   * both fail it.
   */
  fun tariffCallback(future: Future<Int>): ExecutionCallback<TariffValue?> =
    object : ExecutionCallback<TariffValue?> {
      override fun onResponse(response: TariffValue?) {
        if (response is TariffValue) {
          future.complete(response.simuse)
        } else {
          future.fail("tariff code not found")
        }
      }

      override fun onFailure(@NotNull t: Throwable) {
        logger.error("error while get tariff", t)
        future.fail("error while get tariff")
      }
    }

  /**
   * A limit of 0 or a negative limit means no restriction, so the reply is success without
   * counting sessions.
   */
  fun checkSimUse(msg: Message<JsonObject>, sim: Long) {
    if (sim < 1L) {
      logger.debug("Sim-Use value < 1: {}", sim)
      PcrfJsonTools.replyRxOk(msg, PcrfErrorCode.success)
      return
    }

    val request = msg.body()

    val userName = request.getString(JsonMsgLabel.user_name.name)
    val userDomain = request.getString(JsonMsgLabel.user_domain.name)
    val callingStationId = request.getString(JsonMsgLabel.callingstationid.name) //todo может быть null если в запросе не пришел аттрибут ?
    val macFrm = MacUtils.dbFormatMac(callingStationId)

    val query = JsonObject().put(JsonMsgLabel.user_name.name, userName).put(JsonMsgLabel.user_domain.name, userDomain)

    // When no database-format MAC can be derived, the count includes every open session of the
    // user.
    if(macFrm != null) {
      query.put(JsonMsgLabel.mac.name, macFrm)
    }

    logger.debug("Request to {}: {}", PcrfDatabase.sessions.name, query)

    countSessionFromDb(msg, query, sim)
  }

  /**
   * Counting session from storage.
   *
   * @param msg original message
   * @param request search parameters
   * @param sim limit simultaneous session
   */
  private fun countSessionFromDb(msg: Message<JsonObject>, request: JsonObject, sim: Long) {
    val time = TimerSampleTime()

    val userName = request.getString(JsonMsgLabel.user_name.name)
    val userDomain = request.getString(JsonMsgLabel.user_domain.name)
    val sqlParams = JsonArray().add(userName).add(userDomain)

    var countQuery = COUNT_ACCEPTED_SESSIONS

    // With a MAC present, sessions from that same MAC are left out of the count.
    request.getString(JsonMsgLabel.mac.name)?.let {
      countQuery = COUNT_ACCEPTED_SESSIONS_MAC_NOT_EQUALS
      sqlParams.add(it)
    }

    // doAfterTerminate closes the pcrf connection whether the count query succeeds or fails.
    pcrfMysqlClient.rxGetConnection()
      .subscribeOn(RxHelper.blockingScheduler(vertx.delegate))
      .observeOn(RxHelper.blockingScheduler(vertx.delegate))
      .flatMap { conn ->
        conn
          .rxQuerySingleWithParams(countQuery, sqlParams)
          .doAfterTerminate { conn.close() }
      }
      .observeOn(RxHelper.blockingScheduler(vertx.delegate))
      .subscribe({ rs ->
        time.record(metrics.simUseMysqlSessionCount())

        // A null or empty result counts as 0 open sessions.
        val count = if (rs != null && !rs.isEmpty) rs.getLong(0) else 0L
        // For example, with limit 2, a count of 1 is answered with success, and a count of 2 or
        // more with limitOfConnectionsForUser.
        if (count < sim) {
          logger.debug("Limit of connections for {}@{} {} < {}", userName, userDomain, count, sim)
          PcrfJsonTools.replyRxOk(msg, PcrfErrorCode.success)
        } else {
          logger.debug(PcrfErrorCode.limitOfConnectionsForUser.getMsg(null, userName, userDomain, sim))
          PcrfJsonTools.replyRxOk(msg, PcrfErrorCode.limitOfConnectionsForUser, userName, userDomain, sim)
        }
      }, {
        // Connection and query errors on the pcrf side are reported as mysqlStorageError for the
        // sessions table.
        PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, msg, it,
          logger, "cyberix_pcrf.session", it.message)
      })
  }
}
