/*
 * Keeps subnet records keyed by NAS IP and location in a MySQL table and mirrors them as
 * SubnetValue entries in a Hazelcast map. start builds the JDBC client and map, then opens a
 * cluster-wide consumer and a local consumer. processMessage routes find, add, evict, per-AP clean
 * and MAC-binding commands; processLocal only lists the map contents. The add path reads the map
 * to choose between insert, update or no write, and puts into the map only after the database
 * write succeeds. The clean and MAC paths change rows first and evict matching map entries
 * afterwards, and evictSubnet only touches the map.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper;

import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.query.Predicates;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.rxjava.core.AbstractVerticle;
import io.vertx.rxjava.core.RxHelper;
import io.vertx.rxjava.core.eventbus.Message;
import io.vertx.rxjava.ext.jdbc.JDBCClient;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey;
import org.cyberix.softwlc.hazelcast.mysql.SubnetValue;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.subnet.SubnetType;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2;
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils;

import rx.Completable;

public class SubnetsVerticle extends AbstractVerticle {

	/**
	 * findSubnets reads the five selected columns by position 0 to 4, so this column order must
	 * stay in step with those getString indexes.
	 */
	public static final String FIND_SUBNETS = "SELECT "
			+ "user_domain, "
			+ "portal_id, " 
			+ "ap_domain, "
			+ "ap_id, "
			+ "ssid_name " 
			+ "FROM subnets "
			+ "WHERE nas_ip=? AND location=?";

	/**
	 * Deletes by the same nas_ip and location pair that forms a SubnetKey; cleanSubnetsForAp runs
	 * it as a batch with one parameter pair per row found.
	 */
	public static final String DELETE_SUBNETS_BY_NASIP_LOCATION = "DELETE "
			+ "FROM subnets "
			+ "WHERE nas_ip=? AND location=?";

	/**
	 * Eleven placeholders; insertSubnetFromJson adds its values in exactly this column order.
	 */
	public static final String INSERT_SUBNET = "INSERT INTO subnets("
			+ "subnet_name, "
			+ "location, "
			+ "user_domain, "
			+ "ssid_name, "
			+ "vrf, "
			+ "nas_ip, "
			+ "ap_domain, "
			+ "ap_id, "
			+ "subnet_type, "
			+ "portal_id, " 
			+ "mac"
			+ ") VALUES(?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Nine SET placeholders come first and the two key placeholders last, which is why
	 * updateSubnetFromJson appends nasIp and location at the end.
	 */
	public static final String UPDATE_SUBNET = "UPDATE subnets SET "
			+ "subnet_name=?, "
			+ "user_domain=?, "
			+ "ssid_name=?, "
			+ "vrf=?, "
			+ "ap_domain=?,"
			+ "ap_id=?, "
			+ "subnet_type=?, "
			+ "portal_id=?, "
			+ "mac=? "
			+ "WHERE nas_ip=? AND location=?";
	
	/**
	 * Unbinds every MAC-static row from one NAS IP by setting nas_ip to NULL; the type number is
	 * fixed when the class loads.
	 */
	private static final String CLEAR_MAC_SUBNET = "UPDATE subnets SET nas_ip=NULL WHERE nas_ip=? AND subnet_type=" + SubnetType.MAC_STATIC.getNumber();
	/**
	 * Parameters are ip, ip, mac. In SQL a comparison of NULL with != is not true, so rows whose
	 * nas_ip is NULL need the explicit IS NULL clause to be matched.
	 */
	private static final String UPDATE_MAC_SUBNET = "UPDATE subnets SET nas_ip = ? "
			+ "WHERE (nas_ip != ? OR nas_ip IS NULL) AND mac = ? " //Условие на предмет случая, когда АП с этим MAC уже зарегистрирован
			+ "AND subnet_type=" + SubnetType.MAC_STATIC.getNumber();

	private Logger logger;
	/**
	 * Shared JDBC client for the PCRF database, created in start; every handler depends on start
	 * having run.
	 */
	private JDBCClient pcrfMysqlClient;
	/**
	 * Cluster map of subnet values by (nas_ip, location); filled by autoAddSubnet and emptied
	 * entry by entry by the evict, clean and MAC handlers.
	 */
	private IMap<SubnetKey, SubnetValue> subnetMap;

	@Override
	public void start(Future<Void> startFuture) throws Exception {
		logger = LoggerFactory.getLogger(SubnetsVerticle.class);
		pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, 
				config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT),
				"sql.pcrf");

		// Uses the first Hazelcast instance already running in this JVM; if none exists the set is
		// empty, next() throws and start fails.
		HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
		this.subnetMap = hazelcast.getMap(PcrfDatabase.subnets.name());

		// One future per consumer registration; CompositeFuture.all takes this raw list.
		ArrayList<Future> futures = new ArrayList<>(2);
		Future<Void> f1 = Future.future();
		futures.add(f1);
		// Cluster-wide address, so requests may come from any node on the event bus.
		vertx.eventBus().consumer("subnets.verticle", this::processMessage)
		.completionHandler(r -> {
			if (r.succeeded()) {
				f1.complete();
			} else {
				logger.error("Error while open consumer {}", r.cause(), "subnets.verticle");
				f1.fail(r.cause());
			}
		});

		Future<Void> f2 = Future.future();
		futures.add(f2);
		// Local consumer, reachable only from this Vert.x instance; it serves the map listing.
		vertx.eventBus().localConsumer("subnets.verticle.local", this::processLocal)
		.completionHandler(r -> {
			if (r.succeeded()) {
				f2.complete();
			} else {
				logger.error("Error while open consumer {}", r.cause(), "subnets.verticle.local");
				f2.fail(r.cause());
			}
		});

		// startFuture completes only after both registrations succeed; with this compose form a
		// failure of either one fails startFuture through the second argument.
		CompositeFuture.all(futures)
		.compose(r -> {
			if (r.succeeded()){
				logger.error("Started. Version: {}", this.getClass().getPackage().getImplementationVersion());
				startFuture.complete();
			} else {
				startFuture.fail(r.cause());
			}
		}, startFuture);

	}

	/**
	 * The command string is mapped to PcrfCommand with valueOf. A name that is not a constant
	 * throws IllegalArgumentException and gets unknownCommand, while a known constant without a
	 * case gets unexpectedCommand. An IllegalArgumentException thrown synchronously by a handler
	 * is caught by the same block.
	 */
	private void processMessage(Message<JsonObject> message) {
		JsonObject request = message.body();
		String commandStr = request.getString(JsonMsgLabel.command.name());
		try {
			PcrfCommand command = PcrfCommand.valueOf(commandStr);
			switch (command) {
			case findSubnets:
				findSubnets(message);
				break;
			case autoAddSubnet:
				autoAddSubnet(message);
				break;
			case evictSubnet:
				evictSubnet(message);
				break;
			case cleanSubnetsForAp:
				cleanSubnetsForAp(message);
				break;
			case checkMacSubnet:
				checkMacSubnet(message);
				break;
			default:
				JsonObject reply = new JsonObject();
				PcrfJsonTools.appendStatus(reply,
						PcrfErrorCode.unexpectedCommand, command.name(),
						"subnets.verticle");
				logger.error(reply.encodePrettily());
				message.fail(PcrfErrorCode.unexpectedCommand.getCode(),
						reply.encode());
				break;
			}
		} catch (IllegalArgumentException ie) {
			PcrfErrorCode err = PcrfErrorCode.unknownCommand;
			String errs = err.getMsg(null, commandStr);
			logger.error(errs, ie);
			message.fail(err.getCode(), errs);
		}
	}

	/**
	 * Same dispatch scheme as processMessage, but lruSubnets is the only accepted command here.
	 */
	private void processLocal(Message<JsonObject> message) {
		JsonObject request = message.body();
		String commandStr = request.getString(JsonMsgLabel.command.name());
		try {
			PcrfCommand command = PcrfCommand.valueOf(commandStr);
			switch (command) {
			case lruSubnets:
				lruSubnets(message);
				break;
			default:
				JsonObject reply = new JsonObject();
				PcrfJsonTools.appendStatus(reply,
						PcrfErrorCode.unexpectedCommand, command.name(),
						"subnets.verticle.local");
				logger.error(reply.encodePrettily());
				message.fail(PcrfErrorCode.unexpectedCommand.getCode(),
						reply.encode());
				break;
			}
		} catch (IllegalArgumentException ie) {
			PcrfErrorCode err = PcrfErrorCode.unknownCommand;
			String errs = err.getMsg(null, commandStr);
			logger.error(errs, ie);
			message.fail(err.getCode(), errs);
		}
	}

	/**
	 * Both location and nas_ip must be non-empty. The reply is built from the database row alone;
	 * the map lookup only writes a debug log.
	 */
	private void findSubnets(Message<JsonObject> message) {
		JsonObject json = message.body();
		String location = json.getString(JsonMsgLabel.location.name());
		String nasIp = json.getString(JsonMsgLabel.nas_ip.name());
		if (location == null || location.isEmpty() || nasIp == null
				|| nasIp.isEmpty()) {
			PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message,
					null, logger, "location or nas_ip");
			return;
		}
		SubnetKey key = new SubnetKey(nasIp, location);
		subnetMap.getAsync(key).andThen(new LogSubnet());
		JsonArray sqlParams = new JsonArray().add(nasIp).add(location);
		pcrfMysqlClient
		.rxQuerySingleWithParams(FIND_SUBNETS, sqlParams)
		.subscribe(result -> {
			// No row for the pair yields subnetNotFound, with the query parameters attached.
			if (result == null || result.isEmpty()) {
				PcrfJsonTools.replyRxFail(PcrfErrorCode.subnetNotFound, message, null,
						logger, sqlParams);
			} else {
				JsonObject reply = new JsonObject();
				PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
				JsonObject subnet = new JsonObject();
				subnet.put(JsonMsgLabel.user_domain.name(), result.getString(0));
				subnet.put(JsonMsgLabel.portal_id.name(),   result.getString(1));
				subnet.put(JsonMsgLabel.ap_domain.name(),   result.getString(2));
				subnet.put(JsonMsgLabel.ap_id.name(),       result.getString(3));
				subnet.put(JsonMsgLabel.ssid_name.name(),   result.getString(4));
				reply.put(JsonMsgLabel.data.name(), subnet);
				message.reply(reply);
			}
		}, t -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, null,
				logger, "cyberix_pcrf.subnets", t.getMessage()));
	}

	/**
	 * Builds a JSON array from every entry of the map, each item made by the value's toKeyJson
	 * with its key. amount holds the item count, so an empty map replies success with amount 0.
	 */
	private void lruSubnets(Message<JsonObject> message) {
		try {
			JsonObject reply = new JsonObject();
			PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
			JsonArray array = subnetMap.entrySet().stream().map(e -> e.getValue().toKeyJson(e.getKey())).collect(new JsonCollector());
			reply.put(JsonMsgLabel.amount.name(), array.size());
			reply.put(JsonMsgLabel.data.name(), array);
			message.reply(reply);
		} catch (Exception exc) {
			logger.error("Error", exc);
			message.fail(1, exc.getMessage());
		}
	}

	/**
	 * Needs an integer ap_id and deletes the AP-dynamic rows whose ap_id matches NODE.<id>, with
	 * an optional numeric suffix. For apId 12 the regex accepts NODE.12 and NODE.12.3 but rejects
	 * NODE.123. All steps run on blocking schedulers with one connection, and every path closes it
	 * before or after replying.
	 */
	private void cleanSubnetsForAp(Message<JsonObject> message) {
		JsonObject request = message.body();
		Integer apId = request.getInteger(JsonMsgLabel.ap_id.name());
		if (apId == null)
		{
			logger.error("Integer 'ap_id' not found at {}", request);
			message.fail(1, "Node ID not found");
			return;
		}
		logger.debug("cleanSubnetsForAp ap_id {} ", apId);
		String apRegex = "^NODE\\." + apId + "(\\.[0-9]+)?$";

		String selectSubnetsQuery = String.format(
			"SELECT nas_ip, location FROM subnets WHERE %s=%d AND %s REGEXP '%s'",
			JsonMsgLabel.subnet_type.name(),
			SubnetType.AP_DYNAMIC.getNumber(),
			JsonMsgLabel.ap_id.name(),
			apRegex
		);
		logger.debug("query {}", selectSubnetsQuery);
		pcrfMysqlClient.rxGetConnection()
			.subscribeOn(RxHelper.blockingScheduler(vertx))
			.observeOn(RxHelper.blockingScheduler(vertx))
			.subscribe(conn ->
				conn.rxQuery(selectSubnetsQuery)
					.subscribeOn(RxHelper.blockingScheduler(vertx))
					.observeOn(RxHelper.blockingScheduler(vertx))
					.subscribe(resultSet -> {
						// Each row holds nas_ip and location. They become both a delete parameter
						// pair and a map key, so database rows and map entries are removed for the
						// same pairs.
						List<JsonArray> results = resultSet.getResults();
						if (results != null && !results.isEmpty()) {
							List<JsonArray> removeStatementParams = new ArrayList<>();
							List<SubnetKey> subnetKeysToRemove = new ArrayList<>();
							results.forEach(resultArray -> {
								String nasIp = resultArray.getString(0);
								String location = resultArray.getString(1);

								SubnetKey subnetKey = new SubnetKey(nasIp, location);
								subnetKeysToRemove.add(subnetKey);

								JsonArray removeParams = new JsonArray()
									.add(nasIp)
									.add(location);
								removeStatementParams.add(removeParams);

							});

							// doAfterTerminate closes the connection whether the batch succeeds or
							// fails.
							conn.rxBatchWithParams(DELETE_SUBNETS_BY_NASIP_LOCATION, removeStatementParams)
								.subscribeOn(RxHelper.blockingScheduler(vertx))
								.doAfterTerminate(conn::close)
								.subscribe(
									res -> {
										// Map entries are evicted only after the batch succeeded.
										// If they were evicted earlier and the delete failed, the
										// map would lose entries whose rows still exist.
										subnetKeysToRemove.forEach(subnetMap::evict);
										logger.debug("Subnets removed successfully " + subnetKeysToRemove);
										message.reply(null);
									},
									t -> message.fail(1, "Unable to delete subnets from DB : " + t.getCause())
								);
						} else {
							// Finding no matching rows is not an error: the connection is closed
							// and the reply is null, as on success.
							conn.rxClose().subscribe(res -> {
								logger.debug("No subnets by query. It's OK. {}", selectSubnetsQuery);
								message.reply(null);
							});

						}
					}, t -> conn.rxClose().subscribe(res -> {
						logger.error("Unable to get subnets from DB", t);
						message.fail(1, "Unable to get subnets from DB : " + t.getCause());
							}
					)),
			t -> message.fail(1, "Failed to obtain connection to cyberix_pcrf database " + t.getCause())
		);
	}

	/**
	 * Needs a subnet object with location and nas_ip. The map value for that key decides the
	 * write: no value means insert, a value for which net.isNew returns true means update, and any
	 * other value means success with no write. putAsync is not awaited, so the reply can go out
	 * before the map holds the new value.
	 */
	private void autoAddSubnet(Message<JsonObject> message) {
		JsonObject request = message.body();
		JsonObject subnet = request.getJsonObject(JsonMsgLabel.subnet.name());
		if (subnet == null) {
			logger.error("Subnet to create not found");
			PcrfJsonTools.replyRxFail(PcrfErrorCode.subnetNotFound, message, null, logger);
			return;
		}
		String location = subnet.getString(JsonMsgLabel.location.name());
		String nasIp = subnet.getString(JsonMsgLabel.nas_ip.name());
		if (location == null || nasIp == null) {
			logger.error("Subnet key params not found at request {}");
			PcrfJsonTools.replyRxFail(PcrfErrorCode.subnetNotFound, message, null, logger);
			return;
		}
		String apDomain = subnet.getString(JsonMsgLabel.ap_domain.name());
		String apId = subnet.getString(JsonMsgLabel.ap_id.name());
		String ssidName = subnet.getString(JsonMsgLabel.ssid_name.name());
		String userDomain = subnet.getString(JsonMsgLabel.user_domain.name());
		SubnetValue net = new SubnetValue(apDomain, apId, ssidName, userDomain);
		SubnetKey key = new SubnetKey(nasIp, location);
		subnetMap.getAsync(key).andThen(new ExecutionCallback<SubnetValue>() {

			@Override
			public void onResponse(SubnetValue response) {
				if (response == null){
					insertSubnetFromJson(subnet).subscribe(
							() -> {
								logger.debug("Subnet created successfully: {}", subnet);
								subnetMap.putAsync(key, net);
								PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
							},
							throwable -> 
							PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, throwable, 
									logger,
									"cyberix_pcrf.subnets", throwable.getMessage()));
				} else if (net.isNew(response)) {
					updateSubnetFromJson(subnet).subscribe(
							() -> {
								logger.debug("Subnet updated successfully: {}", subnet);
								subnetMap.putAsync(key, net);
								PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
							},
							throwable -> 
							PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, throwable, 
									logger,
									"cyberix_pcrf.subnets", throwable.getMessage()));
				} else {
					logger.debug("Subnet {}${} already exists and equals", location, nasIp);
					PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
				}
			}

			@Override
			public void onFailure(Throwable t) {
				logger.error("Error while get already created net by key {}@{}", t, 
						location, nasIp);
				PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, t.getCause(), logger);
			}
		});
	}

	/**
	 * subnet_type must be present, because unboxing a missing value throws before any query is
	 * built. The result set is discarded; only completion or error reaches the caller.
	 */
	public Completable insertSubnetFromJson(JsonObject subnet) {
		String location = subnet.getString(JsonMsgLabel.location.name());
		String nasIp = subnet.getString(JsonMsgLabel.nas_ip.name());
		String apDomain = subnet.getString(JsonMsgLabel.ap_domain.name());
		String apId = subnet.getString(JsonMsgLabel.ap_id.name());
		String ssidName = subnet.getString(JsonMsgLabel.ssid_name.name());
		String userDomain = subnet.getString(JsonMsgLabel.user_domain.name());
		String subnetName = subnet.getString(JsonMsgLabel.subnet_name.name());
		int subnetType = subnet.getInteger(JsonMsgLabel.subnet_type.name());
		String vrf = subnet.getString(JsonMsgLabel.vrf.name());
		String portalId = subnet.getString(JsonMsgLabel.portal_id.name());
		String mac = subnet.getString(JsonMsgLabel.mac.name());
		JsonArray sqlParams = new JsonArray()
				.add(subnetName)
				.add(location)
				.add(userDomain)
				.add(ssidName)
				.add(vrf)
				.add(nasIp)
				.add(apDomain)
				.add(apId)
				.add(subnetType)
				.add(portalId)
				.add(mac);
		return pcrfMysqlClient
				.rxQueryWithParams(INSERT_SUBNET, sqlParams)
				.toCompletable();
	}

	/**
	 * Values are placed in UPDATE_SUBNET order, with the key pair last. An update that matches no
	 * row still completes without error.
	 */
	public Completable updateSubnetFromJson(JsonObject subnet) {
		String location = subnet.getString(JsonMsgLabel.location.name());
		String nasIp = subnet.getString(JsonMsgLabel.nas_ip.name());
		String apDomain = subnet.getString(JsonMsgLabel.ap_domain.name());
		String apId = subnet.getString(JsonMsgLabel.ap_id.name());
		String ssidName = subnet.getString(JsonMsgLabel.ssid_name.name());
		String userDomain = subnet.getString(JsonMsgLabel.user_domain.name());
		String subnetName = subnet.getString(JsonMsgLabel.subnet_name.name());
		int subnetType = subnet.getInteger(JsonMsgLabel.subnet_type.name());
		String vrf = subnet.getString(JsonMsgLabel.vrf.name());
		String portalId = subnet.getString(JsonMsgLabel.portal_id.name());
		String mac = subnet.getString(JsonMsgLabel.mac.name());
		JsonArray sqlParams = new JsonArray()
				.add(subnetName)
				.add(userDomain)
				.add(ssidName)
				.add(vrf)
				.add(apDomain)
				.add(apId)
				.add(subnetType)
				.add(portalId)
				.add(mac)
				.add(nasIp)
				.add(location);
		return pcrfMysqlClient
				.rxQueryWithParams(UPDATE_SUBNET, sqlParams)
				.toCompletable();
	}

	/**
	 * Expects a non-empty subnets array whose items carry nas_ip and l2interface; l2interface
	 * fills the location part of the key. Every item is checked before any eviction, so one bad
	 * item fails the whole request and evicts nothing.
	 */
	private void evictSubnet(Message<JsonObject> message) {
		JsonObject request = message.body();
		JsonArray subnets = request.getJsonArray(JsonMsgLabel.subnets.name());
		if (subnets == null || subnets.isEmpty()) {
			PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, 
					logger,
					JsonMsgLabel.subnets.name());
			return;
		}
		ArrayList<SubnetKey> keys = new ArrayList<>();
		for (int i = 0; i < subnets.size(); i++) {
			JsonObject subnet = subnets.getJsonObject(i);
			String nasIp = subnet.getString(JsonMsgLabel.nas_ip.name());
			String l2interface = subnet.getString(JsonMsgLabel.l2interface.name());
			if (nasIp == null || l2interface == null) {
				PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, 
						logger,
						nasIp == null ? JsonMsgLabel.nas_ip.name()
								: JsonMsgLabel.l2interface.name());
				return;
			}
			keys.add(new SubnetKey(nasIp, l2interface));
		}
		// Success is replied even when a key was not in the map; the outcome only appears in the
		// debug log.
		for (SubnetKey key : keys) {
			boolean ev = subnetMap.evict(key);
			logger.debug("Subnet {} {}", key, ev ? " evicted" : " not evicted");
		}
		PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
	}
	
	/**
	 * The MAC is converted to database form before the emptiness check. A missing mac or ip is
	 * answered with a normal reply that carries incompletePacket, not with a message failure.
	 */
	private void checkMacSubnet(Message<JsonObject> message) {
		JsonObject request = message.body();
		logger.debug(request);
		String mac = MacUtils.dbFormatMac(request.getString(JsonMsgLabel.mac.name()));
		String ip = request.getString(JsonMsgLabel.ip.name());
		if (mac == null || mac.isEmpty()) {
			PcrfJsonTools.replyRxOk(message, PcrfErrorCode.incompletePacket, JsonMsgLabel.mac.name());
			return;
		}
		if (ip == null || ip.isEmpty()) {
			PcrfJsonTools.replyRxOk(message, PcrfErrorCode.incompletePacket, JsonMsgLabel.ip.name());
			return;
		}
		pcrfMysqlClient.rxGetConnection()
		.subscribeOn(RxHelper.blockingScheduler(vertx))
		.observeOn(RxHelper.blockingScheduler(vertx))
		.subscribe(
				connection -> {
					// Clearing and rebinding share one transaction. For IP A and MAC M, MAC-static
					// rows at A first get nas_ip NULL, then rows with mac M get A, and the commit
					// makes both steps visible together.
					connection.rxSetAutoCommit(false)
					.observeOn(RxHelper.blockingScheduler(vertx))
					.flatMap(voidResult -> {
						JsonArray clearParams = new JsonArray().add(ip);
						return connection.rxUpdateWithParams(CLEAR_MAC_SUBNET, clearParams);
					})
					.observeOn(RxHelper.blockingScheduler(vertx))
					.flatMap(clearResult -> {
						// Добавление привязки MAC к IP
						JsonArray updateParams = new JsonArray().add(ip).add(ip).add(mac);
						return connection.rxUpdateWithParams(UPDATE_MAC_SUBNET, updateParams);
					})
					.observeOn(RxHelper.blockingScheduler(vertx))
					.flatMap(updateResult -> connection.rxCommit())
					.observeOn(RxHelper.blockingScheduler(vertx))
					.flatMap(commit -> connection.rxSetAutoCommit(true))
					.observeOn(RxHelper.blockingScheduler(vertx))
					.flatMap(autocommit -> connection.rxClose())
					.observeOn(RxHelper.blockingScheduler(vertx))
					.subscribe(closeResult -> {
						logger.debug("Success MAC subnet update ");
						// After the commit, map entries whose value attribute mac equals the
						// formatted MAC are evicted, because their stored values may no longer
						// match the rows.
						subnetMap.keySet(Predicates.equal(JsonMsgLabel.mac.name(), mac))
						.forEach(subnetMap::evict);
						PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
					}, throwable -> {
						logger.error("Rollback subnet update. Error occured", throwable);
						// On any failure in the chain the transaction is rolled back, autocommit
						// is restored and the connection is closed. The caller gets
						// mysqlStorageError whether or not that cleanup succeeds.
						connection.rxRollback()
						.flatMap(rollback -> connection.rxSetAutoCommit(true))
						.flatMap(autocommit -> connection.rxClose())
						.subscribe(closeResult -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, throwable, 
								logger, "cyberix_pcrf.subnets", throwable.getMessage()), closeError -> {
							logger.error("Failed to rollback and close connection", closeError);
							PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, throwable, 
									logger, "cyberix_pcrf.subnets", throwable.getMessage());
						});
					});
				},
				connThrowable -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, connThrowable, logger,
						"cyberix_pcrf.subnets", connThrowable.getMessage()));
	}

	/**
	 * Callback for findSubnets' map lookup; it only writes debug logs and never affects the reply.
	 */
	private class LogSubnet implements ExecutionCallback<SubnetValue> {

		@Override
		public void onResponse(SubnetValue subnetValue) {
			logger.debug("Subnet found: {}", subnetValue);
		}

		@Override
		public void onFailure(Throwable throwable) {
			logger.debug("Subnet search error", throwable);
		}
	}
}
