package org.cyberix.softwlc.pcrf.vertx.periodictariffs;

import io.vertx.ext.sql.SQLConnection;

/**
 * An SQL connection carried along a chain of futures together with the data of the current step,
 * so the last step can close the connection the first one opened.
 */
public class ConnectionWith<T> {
    private final SQLConnection connection;
    private final T data;

    private ConnectionWith(SQLConnection connection, T data) {
        this.connection = connection;
        this.data = data;
    }

    public static <T> ConnectionWith<T> newData(SQLConnection connection, T data) {
        return new ConnectionWith<>(connection, data);
    }

    public static <T> ConnectionWith<T> nothing(SQLConnection connection) {
        return new ConnectionWith<>(connection, null);
    }

    public SQLConnection connection() {
        return connection;
    }

    public T data() {
        return data;
    }

    /** The same connection with other data. */
    public <U> ConnectionWith<U> keepConnection(U data) {
        return new ConnectionWith<>(connection, data);
    }
}
