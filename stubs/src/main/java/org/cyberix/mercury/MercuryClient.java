package org.cyberix.mercury;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;

/**
 * Stand-in for the Mercury client (Mercury is an outside system): a TCP connection to the Mercury
 * server, opened when the client is made and closed by close().
 */
public class MercuryClient implements Closeable {

	private final Socket socket;

	public MercuryClient(String host, int port, boolean keepAlive) {
		try {
			this.socket = new Socket(host, port);
			this.socket.setKeepAlive(keepAlive);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot connect to Mercury at " + host + ":" + port, e);
		}
	}

	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
