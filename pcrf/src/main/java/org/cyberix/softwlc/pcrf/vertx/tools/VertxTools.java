package org.cyberix.softwlc.pcrf.vertx.tools;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

/**
 * Класс с вспомогательным инствументом для Vertx.
 *
 */
public class VertxTools {

	/**
	 * Тупо перекладывает внутри Future значения из AsyncResult
	 *
	 * @param result
	 *            <code>AsyncResult</code>
	 * @param toComplete
	 *            <code>T</code>
	 */
	public static <T, E extends Message<T>> void asyncResultToFuture(final AsyncResult<E> result,
			Future<T> toComplete) {

		// On success only the message body is passed on, and headers and the reply address are
		// dropped. On failure the original cause is kept.
		if (result.succeeded()) {
			T value = result.result().body();
			toComplete.complete(value);

		} else {
			toComplete.fail(result.cause());
		}

	}
}
