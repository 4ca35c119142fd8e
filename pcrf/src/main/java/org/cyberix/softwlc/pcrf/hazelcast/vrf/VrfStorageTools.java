/*
 * Holds SQL text for the vrf table and an Rx helper that inserts one VRF row through a Vert.x JDBC
 * client.
 */
package org.cyberix.softwlc.pcrf.hazelcast.vrf;

import io.vertx.core.json.JsonArray;
import io.vertx.rxjava.ext.jdbc.JDBCClient;

import rx.Completable;

public final class VrfStorageTools {
    public static final String INSERT_VRF_PREPARED = "INSERT INTO vrf(name, secret, port) VALUES(?,?,?)";
    public static final String SELECT_VRF_ID_BY_NAME = "SELECT id FROM vrf WHERE name=?";
    public static final String SELECT_VRF_SECRET_PORT_BY_NAME = "SELECT secret, port FROM vrf WHERE name=?";
    public static final String DELETE_ALL_VRF = "DELETE FROM vrf";
    public static final String DELETE_VRF_BY_NOT_NAME_PREPARED = "DELETE FROM vrf WHERE name !=?";

    /**
     * Throws even when reached by reflection, so no instance can be made.
     */
    private VrfStorageTools() throws IllegalAccessException {
        throw new IllegalAccessException("Utility class");
    }

    /**
     * Nothing is written until the returned Completable is subscribed, and the update count is
     * dropped. Parameters bind in name, secret, port order.
     */
    public static Completable insertVrfInDb(JDBCClient pcrfMysqlClient, String vrf, String secret, Integer port) {
        JsonArray vrfInsertParams = new JsonArray().add(vrf).add(secret).add(port);
        return pcrfMysqlClient.rxUpdateWithParams(INSERT_VRF_PREPARED, vrfInsertParams).toCompletable();
    }
}
