package org.cyberix.softwlc.pcrf.vertx.shaper;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MapEvent;
import com.hazelcast.map.listener.EntryEvictedListener;
import com.hazelcast.map.listener.EntryExpiredListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.hazelcast.map.listener.MapClearedListener;
import com.hazelcast.map.listener.MapEvictedListener;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.rxjava.core.AbstractVerticle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.hazelcast.shaper.ShaperSsid;
import org.cyberix.softwlc.pcrf.hazelcast.shaper.ShaperValue;

/**
 * Node-local cache of the shapers (AP domain → shaper merged over its parent domains) in front of
 * the Hazelcast map that ShaperLoader fills. One instance is shared by ShaperCommandVerticle and
 * ShaperRadiusVerticle. Deployed as a verticle, it follows the Hazelcast map: an entry evicted,
 * removed, updated or expired there, on any node, leaves this node's cache too.
 */
public class ShaperCached extends AbstractVerticle {

    /**
     * Name of the Hazelcast map bound to ShaperLoader
     */
    public static final String SHAPER_MAP = "mysqlShaper";

    private final Logger logger = LoggerFactory.getLogger(ShaperCached.class);
    private final Map<String, ShaperValue> cache = new ConcurrentHashMap<>();
    private volatile IMap<String, ShaperValue> shaperMap;
    private String listenerId;

    @Override
    public void start() {
        listenerId = map().addEntryListener(new MapFollower(), false);
        logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
    }

    @Override
    public void stop() {
        if (listenerId != null) {
            map().removeEntryListener(listenerId);
        }
        cache.clear();
    }

    /**
     * The map of the first Hazelcast instance in this JVM, taken on first use, so the verticles
     * sharing this cache may start before it
     */
    private IMap<String, ShaperValue> map() {
        if (shaperMap == null) {
            shaperMap = Hazelcast.getAllHazelcastInstances().iterator().next().getMap(SHAPER_MAP);
        }
        return shaperMap;
    }

    /**
     * Shaper of the AP domain, from this node's cache or else from the Hazelcast map (loaded by
     * ShaperLoader). Completes with null when no level of the domain has a shaper.
     */
    public Future<ShaperValue> get(String apDomain) {
        Future<ShaperValue> future = Future.future();
        ShaperValue cached = cache.get(apDomain);
        if (cached != null) {
            future.complete(cached);
            return future;
        }
        map().getAsync(apDomain).andThen(new ExecutionCallback<ShaperValue>() {
            @Override
            public void onResponse(ShaperValue value) {
                if (value != null) {
                    cache.put(apDomain, value);
                }
                future.complete(value);
            }

            @Override
            public void onFailure(Throwable t) {
                future.fail(t);
            }
        });
        return future;
    }

    /**
     * Drops the AP domain from this node's cache only
     */
    public boolean evictLocal(String apDomain) {
        return cache.remove(apDomain) != null;
    }

    /**
     * Evicts the AP domain and every domain below it (whose merged shapers hold this domain's
     * rates) from the Hazelcast map, so every node's cache drops them, and from this cache.
     * Blocking: Hazelcast is asked for the keys of the whole cluster.
     *
     * @return the number of entries evicted from the map
     */
    public int evictTree(String apDomain) {
        return evict(key -> key.equals(apDomain) || key.endsWith("." + apDomain), value -> true);
    }

    /**
     * Evicts every shaper that holds rates for the SSID, the way evictTree does. Blocking.
     */
    public int evictSsid(String ssidName, String ssidDomain) {
        return evict(key -> true, value -> value.getSsids().stream().anyMatch(
                ssid -> ssidName.equals(ssid.getSsidName()) && ssidDomain.equals(ssid.getSsidDomain())));
    }

    private int evict(Predicate<String> key, Predicate<ShaperValue> value) {
        int evicted = 0;
        for (Map.Entry<String, ShaperValue> e : map().entrySet()) {
            if (key.test(e.getKey()) && value.test(e.getValue()) && map().evict(e.getKey())) {
                evicted++;
            }
        }
        cache.entrySet().removeIf(e -> key.test(e.getKey()) && value.test(e.getValue()));
        logger.debug("{} shapers evicted", evicted);
        return evicted;
    }

    /**
     * JSON of a shaper: ap_domain, the rates and ssid_shaper_list
     */
    public static JsonObject toJson(ShaperValue value) {
        JsonArray ssids = new JsonArray();
        for (ShaperSsid ssid : value.getSsids()) {
            ssids.add(new JsonObject()
                    .put(JsonMsgLabel.ssid_name.name(), ssid.getSsidName())
                    .put(JsonMsgLabel.ssid_domain.name(), ssid.getSsidDomain())
                    .put(JsonMsgLabel.ap_domain.name(), ssid.getApDomain())
                    .put(JsonMsgLabel.average_down.name(), ssid.getAverageDown())
                    .put(JsonMsgLabel.average_up.name(), ssid.getAverageUp())
                    .put(JsonMsgLabel.peak_down.name(), ssid.getPeakDown())
                    .put(JsonMsgLabel.peak_up.name(), ssid.getPeakUp()));
        }
        return new JsonObject()
                .put(JsonMsgLabel.ap_domain.name(), value.getApDomain())
                .put(JsonMsgLabel.average_down.name(), value.getAverageDown())
                .put(JsonMsgLabel.average_up.name(), value.getAverageUp())
                .put(JsonMsgLabel.peak_down.name(), value.getPeakDown())
                .put(JsonMsgLabel.peak_up.name(), value.getPeakUp())
                .put(JsonMsgLabel.ssid_shaper_list.name(), ssids);
    }

    /**
     * Drops from this node's cache what leaves or changes in the Hazelcast map
     */
    private class MapFollower implements EntryEvictedListener<String, ShaperValue>,
            EntryRemovedListener<String, ShaperValue>, EntryUpdatedListener<String, ShaperValue>,
            EntryExpiredListener<String, ShaperValue>, MapEvictedListener, MapClearedListener {

        @Override
        public void entryEvicted(EntryEvent<String, ShaperValue> event) {
            cache.remove(event.getKey());
        }

        @Override
        public void entryRemoved(EntryEvent<String, ShaperValue> event) {
            cache.remove(event.getKey());
        }

        @Override
        public void entryUpdated(EntryEvent<String, ShaperValue> event) {
            cache.remove(event.getKey());
        }

        @Override
        public void entryExpired(EntryEvent<String, ShaperValue> event) {
            cache.remove(event.getKey());
        }

        @Override
        public void mapEvicted(MapEvent event) {
            cache.clear();
        }

        @Override
        public void mapCleared(MapEvent event) {
            cache.clear();
        }
    }
}
