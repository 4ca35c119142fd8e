/*
 * The companion invoke runs the block once; Success and Failure are private, so fold is the only
 * way to read the value or the exception.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.trylib

/**
 * The result of a block that may throw: Try { ... }.fold(ifFailure, ifSuccess).
 */
sealed class Try<out T> {
    abstract fun <R> fold(ifFailure: (Throwable) -> R, ifSuccess: (T) -> R): R

    private class Success<out T>(val value: T) : Try<T>() {
        override fun <R> fold(ifFailure: (Throwable) -> R, ifSuccess: (T) -> R): R = ifSuccess(value)
    }

    private class Failure(val error: Throwable) : Try<Nothing>() {
        override fun <R> fold(ifFailure: (Throwable) -> R, ifSuccess: (Nothing) -> R): R = ifFailure(error)
    }

    companion object {
        operator fun <T> invoke(block: () -> T): Try<T> =
                try {
                    Success(block())
                } catch (e: Exception) {
                    // Only Exception is caught; an Error thrown by the block still escapes Try {
                    // }.
                    Failure(e)
                }
    }
}
