/*
 * Answers an HTTP request with a JSON snapshot of the running process: a success status plus a
 * data object holding the build version, current time and zone, JVM memory, Java runtime identity,
 * CPU count, the Vert.x clustered flag, and Hazelcast cluster state, members and group name.
 * handle builds each section through a private helper that returns a fresh JsonObject, then writes
 * the encoded reply once. The only state kept is the Vertx passed to the constructor, and
 * Hazelcast is looked up again on every request. An exception from any helper is thrown before
 * anything is written to the response.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handlers;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.stream.Collectors;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.vertx.web.PcrfSystemProp;

/**
 * Возврат информации о запущенных сервисах.
 *
 */
public class SystemHandler implements Handler<RoutingContext> {

	/**
	 * Read only by getVertx to report whether this Vert.x instance runs clustered.
	 */
	private final Vertx vertx;

	/**
	 * Конструктор.
	 *
	 * @param vertx {@link Vertx}
	 */
	public SystemHandler(Vertx vertx) {
	    this.vertx = vertx;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("deprecation")
	@Override
	public void handle(RoutingContext event) {
		HttpServerResponse response = event.response();
		JsonObject reply = new JsonObject();

		// The status fields sit beside the data object at the top level of the reply.
		PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
		// The version comes from the Implementation-Version of this class's package manifest and
		// is null when that entry is absent.
		reply.put(JsonMsgLabel.data.name(), new JsonObject()
                .put(PcrfSystemProp.version.name(), getClass().getPackage().getImplementationVersion())
                .put(PcrfSystemProp.time.name(), getTime())
                .put(PcrfSystemProp.java_memmory.name(), getMemory())
                .put(PcrfSystemProp.java.name(), getJava())
                .put(PcrfSystemProp.system.name(), getSystem())
                .put(PcrfSystemProp.vertx.name(), getVertx())
                .put(PcrfSystemProp.hazelcast.name(), getHazelcast()));

		// The whole reply is encoded to a string and the response is ended in one call, so the
		// handler never streams partial output.
		response.putHeader(HttpHeaders.CONTENT_TYPE, CyberixRoutingHandler.APPLICATION_JSON_UTF8)
                .end(reply.encode());
	}

    /**
     * Figures are in MiB, truncated by integer division. For example, total 536870912 bytes and
     * free 134217728 give used (536870912 - 134217728) / 1048576 = 384.
     */
    private JsonObject getMemory(){
	    Runtime runtime = Runtime.getRuntime();

	    return new JsonObject()
                .put("used", (runtime.totalMemory() - runtime.freeMemory()) / 1048576) //1024*1024 = 1048576
                .put("free", runtime.freeMemory() / 1048576)
                .put("total", runtime.totalMemory() / 1048576)
                .put("max", runtime.maxMemory() / 1048576);
    }

    /**
     * The zone id and the timestamp both come from the JVM default zone, read separately on each
     * request.
     */
    private JsonObject getTime(){
	    return new JsonObject().put(PcrfSystemProp.default_timezone.name(), ZoneId.systemDefault().getId())
                .put(PcrfSystemProp.date_time.name(), ZonedDateTime.now().toString());
    }

    @SuppressWarnings("deprecation")
    private JsonObject getJava(){
        // These describe the Java runtime itself, read from the java.lang package, and each may be
        // null if the manifest entry is missing.
        return new JsonObject()
                .put(PcrfSystemProp.vendor.name(), Runtime.class.getPackage().getImplementationVendor())
                .put(PcrfSystemProp.title.name(), Runtime.class.getPackage().getImplementationTitle())
                .put(PcrfSystemProp.version.name(), Runtime.class.getPackage().getImplementationVersion());
    }

    private JsonObject getSystem(){
        // The count is the processors available to this JVM, which can be fewer than the machine
        // has.
        return new JsonObject().put(PcrfSystemProp.cpu.name(), Runtime.getRuntime().availableProcessors());
    }

    private JsonObject getVertx(){
	    return new JsonObject()
                .put(PcrfSystemProp.clustered.name(), vertx.isClustered());
    }

    /**
     * Reports only the configured group name of the given instance.
     */
    private JsonObject getHazelGroup(HazelcastInstance hazelcast){
	    return new JsonObject().put(PcrfSystemProp.name.name(), hazelcast.getConfig().getGroupConfig().getName());
    }

    /**
     * Collectors.toMap throws IllegalStateException if two members produce the same host:port key.
     * The local flag marks the member that is this JVM.
     */
    private JsonObject getHazelCluster(HazelcastInstance hazelcast){
	    JsonObject members = new JsonObject();
	    // Members are keyed by host and port, so two members on one host stay apart.
	    hazelcast.getCluster().getMembers().stream().collect(
	            Collectors.toMap(
	                    m -> m.getAddress().getHost() + ":" + m.getAddress().getPort(),
                        m -> new JsonObject().put(PcrfSystemProp.local.name(), m.localMember())
                        )).forEach(members::put);
        return new JsonObject()
                .put(PcrfSystemProp.state.name(), hazelcast.getCluster().getClusterState().name())
                .put(PcrfSystemProp.members.name(), members);
    }

    private JsonObject getHazelcast(){
        // The first Hazelcast instance in this JVM is used. With no instance running, next()
        // throws NoSuchElementException.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
	    // The cluster and group sections both use the same instance picked above.
	    return new JsonObject()
                .put(PcrfSystemProp.cluster.name(), getHazelCluster(hazelcast))
                .put(PcrfSystemProp.group.name(), getHazelGroup(hazelcast));
    }
}
