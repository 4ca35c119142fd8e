/*
 * Deploys the PCRF server's verticles onto a Vert.x instance and reports when they have all
 * started. ManagerVerticles holds the base config and a set of metrics objects. initVerticles
 * calls eight private deploy helpers. Each helper starts its deployments at once and returns a
 * Future<Unit> that completes when its group succeeds, or fails with the first error.
 * initVerticles joins those futures with CompositeFuture.all, so the groups come up concurrently;
 * the only waiting is inside deployNbiVerticle, where two deployments are chained. The combined
 * result is returned as an rx Single observed on a blocking scheduler.
 */
package org.cyberix.softwlc.pcrf.server

import io.reactivex.Flowable
import io.vertx.core.DeploymentOptions
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.ext.shell.ShellServiceOptions
import io.vertx.ext.shell.term.TelnetTermOptions
import io.vertx.core.AbstractVerticle
import io.vertx.rxjava.core.CompositeFuture
import io.vertx.rxjava.core.Future
import io.vertx.rxjava.core.RxHelper
import io.vertx.rxjava.core.Vertx
import io.vertx.rxjava.ext.shell.ShellService
import io.vertx.rxjava.ext.shell.command.Command
import io.vertx.rxjava.ext.shell.command.CommandRegistry
import net.jradius.packet.attribute.AttributeFactory
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.vertx.apps.AppsVerticle
import org.cyberix.softwlc.pcrf.vertx.filters.FiltersVerticle
import org.cyberix.softwlc.pcrf.vertx.metrics.CheckUserLimitationMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.KafkaMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.MacAuthMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.MySqlTariffStorageMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries
import org.cyberix.softwlc.pcrf.vertx.metrics.ProcessAuthUserSessionMetrics
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.CheckCronBrasVerticle
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.CheckCronUsersApVerticle
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.TimeVerticle
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.RadiusNbiVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.RadiusRuleEngine
import org.cyberix.softwlc.pcrf.vertx.radius.codec.DatagramCodec
import org.cyberix.softwlc.pcrf.vertx.radius.codec.RadiusPacketCodec
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.AcctDbStoreVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.AcctDbStoreVerticleCmd
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.AcctDbStoreVerticleLocal
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.AcctVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.AuthVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.BrasCoaExecutorVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.CloseSessionVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.FreeradiusVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.OttVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.ProxyVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadAcctBuildQueryImpl
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.UpdateQuotaVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.kafka.McDonaldsVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthRadInteractionImpl
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthValidateImpl
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthVerticleCmd
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.AccountDisconnectVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.CheckUserLimitationVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.DisconnectOtherSessionsVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.OpenSessionVerticleLocal
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.ProcessAcctLoginUserSessionVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.ProcessAuthUserSessionVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.ProcessGetUserSessionListVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.StartAndAuthUserSessionVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.UpdateSessionVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners.EntryAddedListenerVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners.EntryExpiredListenerVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners.EntryUpdatedListenerVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.option82.GenericAPRegistrarVerticle
import org.cyberix.softwlc.pcrf.vertx.script.verticle.ScriptRequestVerticle
import org.cyberix.softwlc.pcrf.vertx.service.ServiceAcctVerticle
import org.cyberix.softwlc.pcrf.vertx.service.ServiceStorageVerticle
import org.cyberix.softwlc.pcrf.vertx.service.servicerequestverticle.ServiceRequestVerticle
import org.cyberix.softwlc.pcrf.vertx.shaper.ShaperCached
import org.cyberix.softwlc.pcrf.vertx.shaper.ShaperCommandVerticle
import org.cyberix.softwlc.pcrf.vertx.shaper.ShaperRadiusVerticle
import org.cyberix.softwlc.pcrf.vertx.shaper.SubnetsVerticle
import org.cyberix.softwlc.pcrf.vertx.shell.SimUseCmd
import org.cyberix.softwlc.pcrf.vertx.trap.TrapVerticle
import org.cyberix.softwlc.pcrf.vertx.web.PcrfRestfulVerticle
import rx.Single

/**
 * The config object is the base that every DeploymentOptions here carries, and clusterNodeId is
 * used only to construct each ProxyVerticle instance.
 */
class ManagerVerticles(val vertx: Vertx, private val config: JsonObject, private val clusterNodeId: String) {
    val logger = LoggerFactory.getLogger(ManagerVerticles::class.java)

    /**
     * Each metrics object is created once per manager from the registry returned by
     * PcrfMeterRegistries.get() and handed to several verticles, so they record into the same
     * meters; mysqlTariffStorageMetrics, for instance, goes to three session verticles.
     */
    private val checkUserLimitationMetrics = CheckUserLimitationMetrics(PcrfMeterRegistries.get())
    private val mysqlTariffStorageMetrics = MySqlTariffStorageMetrics(PcrfMeterRegistries.get())
    private val processAuthUserSessionMetrics = ProcessAuthUserSessionMetrics(PcrfMeterRegistries.get())
    private val macAuthMetrics = MacAuthMetrics(PcrfMeterRegistries.get())
    private val kafkaMetrics = KafkaMetrics(PcrfMeterRegistries.get())

    /**
     * Builds, but does not deploy, the MAC-authentication verticle and its command verticle. Both
     * receive the same metrics instance, and so does the RADIUS interaction helper nested inside
     * the first; initDefaultVerticles deploys them with the rest.
     */
    private fun deployMacAuthVerticle(metrics: MacAuthMetrics): Array<AbstractVerticle> {
        return arrayOf(
                MacAuthVerticle(
                        MacAuthValidateImpl(),
                        MacAuthRadInteractionImpl(
                                RadiusRuleEngine(),
                                metrics
                        ),
                        metrics
                ),
                MacAuthVerticleCmd(metrics))
    }

    /**
     * Deploys one AcctVerticle per entry in the acct.ports array, or in the PcrfConst default list
     * when the key is absent, and tells each verticle its own port through
     * acct.verticle.instance.port. For ports [1813, 1814] two deployments start, and the returned
     * future completes only after both report success.
     */
    private fun formAccountingInstance(options: DeploymentOptions): Future<Unit> {
        val future = Future.future<Unit>()

        val acctPorts = config.getJsonArray("acct.ports", PcrfConst.ACCT_PORTS_LIST_DEFAULT)
        val futures = ArrayList<Future<*>>()
        // one accounting verticle per configured port
        acctPorts.forEach {
            val f = Future.future<String>()

            // The config is copied for each instance so that each verticle sees only its own port
            // and the shared config object is left unchanged; DeploymentOptions is likewise copied
            // from the caller's options before the config is set.
            val configPerInstance = config.copy().put("acct.verticle.instance.port", it)
            val opts = DeploymentOptions(options).setConfig(configPerInstance)
            // Deploying by class name lets Vert.x create a fresh AcctVerticle for each port.
            vertx.deployVerticle(AcctVerticle::class.java.name, opts, f.completer())
            futures.add(f)
        }

        // A single failed deployment fails the whole group, and verticles that already started
        // stay deployed.
        CompositeFuture.all(futures)
                .rxSetHandler()
                .subscribe({
                    logger.debug("Init accounting verticles complete")
                    future.complete()
                }, {
                    logger.error("Init accounting verticles failed", it)
                    future.fail(it)
                })
        return future
    }

    /**
     * Builds the accounting store verticle with its query builder; deployment happens in
     * initDefaultVerticles.
     */
    private fun deployAcctDbStoreVerticle(): AbstractVerticle {
        return AcctDbStoreVerticle(RadAcctBuildQueryImpl())
    }

    /**
     * Starts the ShaperCached verticle right away with the caller's options, then returns the two
     * verticles that share that same instance so initDefaultVerticles can deploy them. No future
     * tracks the outcome of this first deployment, so only the command and RADIUS shaper verticles
     * count toward the group's success.
     */
    private fun deployShapers(options: DeploymentOptions): Array<AbstractVerticle> {
        val shaperCommon = ShaperCached()

        vertx.deployVerticle(shaperCommon, options)

        return arrayOf(
                ShaperCommandVerticle(shaperCommon),
                ShaperRadiusVerticle(shaperCommon)
        )
    }

    /**
     * Builds the session-auth and user-limitation verticles with the manager's metrics; nothing is
     * deployed here.
     */
    private fun deployUserAndCmdVerticle(): Array<AbstractVerticle> {
        val processAuthUserSessionVerticle = ProcessAuthUserSessionVerticle(
                processAuthUserSessionMetrics,
                mysqlTariffStorageMetrics
        )
        val checkUserLimitationVerticle = CheckUserLimitationVerticle(checkUserLimitationMetrics)
        return arrayOf(
                processAuthUserSessionVerticle,
                checkUserLimitationVerticle
        )
    }

    /**
     * Constructs most of the verticles as single instances and deploys each one with the same
     * options as a standard event-loop verticle, all in parallel. List order decides only when
     * deployVerticle is called for each verticle, not when it finishes starting, so no verticle in
     * this list can count on another being ready at its own start. deployShapers runs while the
     * list is being built, so ShaperCached begins deploying before the others.
     */
    private fun initDefaultVerticles(options: DeploymentOptions): Future<Unit> {
        val future = Future.future<Unit>()

        val verticles = ArrayList<AbstractVerticle>()

        verticles.add(AuthVerticle())
        verticles.addAll(deployMacAuthVerticle(macAuthMetrics))
        verticles.add(OttVerticle())
        verticles.add(deployAcctDbStoreVerticle())
        verticles.add(AcctDbStoreVerticleCmd())
        verticles.add(AcctDbStoreVerticleLocal())
        verticles.add(CloseSessionVerticle())
        verticles.add(UpdateQuotaVerticle())
        verticles.add(ServiceStorageVerticle())
        verticles.add(ServiceRequestVerticle())
        verticles.add(ServiceAcctVerticle())
        verticles.add(ScriptRequestVerticle())
        verticles.add(SubnetsVerticle())
        verticles.add(AppsVerticle())
        verticles.addAll(deployShapers(options))
        verticles.add(PcrfRestfulVerticle())
        verticles.add(TrapVerticle())
        verticles.add(EntryExpiredListenerVerticle())
        verticles.add(EntryAddedListenerVerticle())
        verticles.add(EntryUpdatedListenerVerticle())
        verticles.addAll(deployUserAndCmdVerticle())
        verticles.add(ProcessAcctLoginUserSessionVerticle(mysqlTariffStorageMetrics))
        verticles.add(OpenSessionVerticleLocal())
        verticles.add(StartAndAuthUserSessionVerticle(mysqlTariffStorageMetrics))
        verticles.add(AccountDisconnectVerticle())
        verticles.add(DisconnectOtherSessionsVerticle())
        verticles.add(ProcessGetUserSessionListVerticle())
        verticles.add(UpdateSessionVerticle())
        verticles.add(TimeVerticle())
        verticles.add(McDonaldsVerticle(kafkaMetrics))
        verticles.add(CheckCronBrasVerticle())

        // Each verticle becomes a deployment future as the Flowable is consumed, toList gathers
        // the futures into a Single, and the inner Single from rxSetHandler reports the combined
        // outcome. The outer error path fires only if building that list fails; a failed
        // deployment arrives through the inner subscription.
        Flowable.fromIterable(verticles)
                .map<Future<*>> {
                    val f = Future.future<String>()
                    vertx.deployVerticle(it, options, f.completer())
                    f
                }
                .toList()
                .map { CompositeFuture.all(it).rxSetHandler() }
                .subscribe({
                    it.subscribe({
                        logger.debug("Init default verticles complete")
                        future.complete()
                    }, {
                        logger.error("Init default verticles failed", it)
                        future.fail(it)
                    })
                }, {
                    logger.error("Init default verticles subscribe failed", it)
                    future.fail(it)
                })

        return future
    }

    /**
     * Loads the JRadius attribute dictionary and registers the packet and datagram codecs before
     * any RADIUS verticle is deployed, so messages of those types can travel over the event bus
     * once the verticles start. Vert.x refuses to register the same codec name twice, so a second
     * call on the same Vert.x instance would throw at this point.
     */
    private fun deployRadius(options: DeploymentOptions): Future<Unit> {
        val future = Future.future<Unit>()
        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl")
        vertx.eventBus().registerCodec(RadiusPacketCodec())
        vertx.eventBus().registerCodec(DatagramCodec())

        // aaa.instances sets the instance count for both deployments and defaults to the processor
        // count. On an 8-core host without the key, 8 worker ProxyVerticles and 8 event-loop
        // FreeradiusVerticles start.
        val proxyInstances = config.getInteger("aaa.instances", Runtime.getRuntime().availableProcessors())
        val proxyOptions = DeploymentOptions(options).setInstances(proxyInstances).setWorker(true)
        val freeradRestOptions = DeploymentOptions(options).setInstances(proxyInstances)

        val futures = ArrayList<Future<*>>()

        val proxyFuture = Future.future<String>()
        val freeRadiusFuture = Future.future<String>()
        // A supplier is passed instead of a single object because Vert.x needs a new verticle
        // object for each instance when more than one instance is requested; each call builds a
        // ProxyVerticle bound to clusterNodeId.
        vertx.deployVerticle({ ProxyVerticle(clusterNodeId) }, proxyOptions, proxyFuture.completer())
        vertx.deployVerticle(FreeradiusVerticle::class.java.name, freeradRestOptions, freeRadiusFuture.completer())
        futures.add(proxyFuture)
        futures.add(freeRadiusFuture)

        CompositeFuture.all(futures)
                .rxSetHandler()
                .subscribe({
                    logger.debug("Deploy RADIUS verticles complete")
                    future.complete()
                }, {
                    logger.error("Deploy RADIUS verticles failed", it)
                    future.fail(it)
                })

        return future
    }

    /**
     * Deploys the generic AP registrar as a worker in its own pool named generic-ap-worker. The
     * pool size comes from worker_pool_size in the generic.ap.registrar object, or from the
     * PcrfConst default object. This key uses underscores, while bras.coa reads worker.pool.size.
     */
    private fun deployGenericApRegistrar(options: DeploymentOptions): Future<Unit> {
        val future = Future.future<Unit>()

        val genericAPRegistrarOptions =
                config.getJsonObject("generic.ap.registrar", PcrfConst.GENERIC_AP_REGISTRAR_OPTIONS_DEFAULT)

        val workerPoolSize = genericAPRegistrarOptions.getInteger("worker_pool_size")
        val deploymentOptions = DeploymentOptions(options).setWorkerPoolName("generic-ap-worker")
                                    .setWorker(true).setWorkerPoolSize(workerPoolSize)

        val genericAPRegistrarVerticle = GenericAPRegistrarVerticle()
        // On failure the future carries the deployment cause, but this log line does not include
        // it.
        vertx.deployVerticle(genericAPRegistrarVerticle, deploymentOptions) { result ->
                if (result.succeeded()) {
                    logger.debug("${GenericAPRegistrarVerticle::class.java} deployed")
                    future.complete()
                } else {
                    logger.error("Error deploying ${GenericAPRegistrarVerticle::class.java}")
                    future.fail(result.cause())
                }
            }

        return future
    }

    /**
     * Follows the same pattern as the AP registrar: BrasCoaExecutorVerticle runs as a worker in
     * the dedicated bras-coa-worker pool, sized by worker.pool.size from bras.coa. Its blocking
     * tasks therefore use threads separate from the default worker pool.
     */
    private fun deployBrasCoaVerticle(options: DeploymentOptions): Future<Unit> {
        val future = Future.future<Unit>()

        val brasCoaOptions = config.getJsonObject("bras.coa", PcrfConst.BRAS_COA_DEFAULT)
        val workerPoolSize = brasCoaOptions.getInteger("worker.pool.size")
        val deploymentOptions = DeploymentOptions(options).setWorkerPoolName("bras-coa-worker")
                .setWorker(true).setWorkerPoolSize(workerPoolSize)

        val brasCoaExecutorVerticle = BrasCoaExecutorVerticle()
        vertx.deployVerticle(brasCoaExecutorVerticle, deploymentOptions) { result ->
                if (result.succeeded()) {
                    logger.debug("${BrasCoaExecutorVerticle::class.java} deployed")
                    future.complete()
                } else {
                    logger.error("Error deploying ${BrasCoaExecutorVerticle::class.java}")
                    future.fail(result.cause())
                }
            }

        return future
    }

    /**
     * Deploys FiltersVerticle as a worker. It uses fresh options that carry the config rather than
     * the caller's options, and the same list-to-CompositeFuture pipeline as initDefaultVerticles,
     * so more worker verticles can be added to the fromArray call.
     */
    private fun deployWorkers(): Future<Unit> {
        val future = Future.future<Unit>()

        val workersOptions = DeploymentOptions()
                .setConfig(config)
                .setWorker(true)

        Flowable.fromArray(FiltersVerticle())
                .map<Future<*>> {
                    val f = Future.future<String>()
                    vertx.deployVerticle(it, workersOptions, f.completer())
                    f
                }
                .toList()
                .map { CompositeFuture.all(it) }
                .map { it.rxSetHandler() }
                .subscribe({
                    it.subscribe({
                        logger.debug("Init workers verticles complete")
                        future.complete()
                    }, {
                        logger.error("Init workers verticles failed", it)
                        future.fail(it)
                    })
                }, {
                    logger.error("Init workers verticles subscribe failed", it)
                    future.fail(it)
                })
        return future
    }

    /**
     * Starts all eight groups concurrently with one shared options object that carries the config.
     * Each helper that changes settings copies this object first, so it stays unmodified. The
     * returned Single succeeds when every group has succeeded and fails on the first group
     * failure, without undeploying anything that already started.
     */
    fun initVerticles(): Single<CompositeFuture> {
        val options = DeploymentOptions()
                .setConfig(config)

        val futures = ArrayList<Future<*>>()

        futures.add(deployRadius(options))
        futures.add(initDefaultVerticles(options))
        futures.add(formAccountingInstance(options))
        futures.add(deployBrasCoaVerticle(options))
        futures.add(deployWorkers())
        futures.add(deployNbiVerticle(options))
        futures.add(deployShellService())
        futures.add(deployGenericApRegistrar(options))

        // observeOn moves the subscriber's callbacks onto a Vert.x blocking scheduler, so the
        // caller may block there without stalling an event loop.
        return CompositeFuture.all(futures)
                .rxSetHandler()
                .observeOn(RxHelper.blockingScheduler(vertx))
    }

    /**
     * Starts a Telnet shell bound to localhost port 4000. Only after it is listening does it
     * register SimUseCmd in the shared command registry of this Vert.x instance. The future
     * completes after both steps and fails if either one fails.
     */
    private fun deployShellService(): Future<Unit> {
        val future = Future.future<Unit>()

        val service =  ShellService.create(vertx, ShellServiceOptions()
                .setTelnetOptions(TelnetTermOptions().setHost("localhost").setPort(4000)));

        service.rxStart().subscribe({
            logger.info("Telnet Shell service started on localhost:4000")
            val cmdRegistry = CommandRegistry.getShared(vertx)
            // The core command, built from the class through the underlying Vert.x delegate, is
            // wrapped in the rx Command type that the rx registry expects.
            cmdRegistry.rxRegisterCommand(Command(
                io.vertx.ext.shell.command.Command.create(
                    vertx.delegate,
                    SimUseCmd::class.java
                )
            )).subscribe({
                logger.debug("Init shell service complete")
                future.complete()
            }, {
                logger.error("Init shell service failed", it)
                future.fail(it)
            })
        }, {
            logger.error("Cannot start shell service", it)
            future.fail(it)
        })

        return future
    }


    /**
     * Deploys RadiusNbiVerticle with its own worker options and then, only after that succeeds,
     * deploys CheckCronUsersApVerticle with the shared options. If the first deployment fails,
     * compose skips the second and the error reaches the returned future.
     */
    private fun deployNbiVerticle(options: DeploymentOptions): Future<Unit> {
        val future = Future.future<Unit>()
        Future.future<String> {
            vertx.deployVerticle(
                    RadiusNbiVerticle::class.java.name,
                    radiusNBIDeploymentOptions(config),
                    it.completer())
        }.compose {
            Future.future<String> {
                vertx.deployVerticle(
                    CheckCronUsersApVerticle::class.java.name,
                    options,
                    it.completer())
            }
        }.rxSetHandler().subscribe({
            logger.debug("Init nbi, cron verticles complete")
            future.complete()
        }, {
            logger.error("Init nbi, cron verticles failed", it)
            future.fail(it)
        })

        return future
    }


    companion object {
        /**
         * Builds the worker options for RadiusNbiVerticle, using the pool radiusNBIWorkerPool
         * sized by worker.pool.size under radius.nbi. If radius.nbi is absent, the
         * PcrfConst.RADIUS_DB_DEFAULT object is read instead, and if the key is absent the
         * pool-size default applies. The !! throws NullPointerException if the lookup still yields
         * null. Because it sits in the companion, callers need no manager instance to use it.
         */
        fun radiusNBIDeploymentOptions(config: JsonObject): DeploymentOptions {
            val radiusNBIWorkerPoolSize =
                    config.getJsonObject("radius.nbi", PcrfConst.RADIUS_DB_DEFAULT)
                            .getInteger("worker.pool.size", PcrfConst.RADIUS_NBI_WORKER_POOL_SIZE_DEFAULT)

            return DeploymentOptions()
                    .setConfig(config)
                    .setWorker(true)
                    .setWorkerPoolName("radiusNBIWorkerPool")
                    .setWorkerPoolSize(radiusNBIWorkerPoolSize!!)
        }
    }
}
