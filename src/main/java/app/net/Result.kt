/*
 * Single-case sealed result whose Success wraps a covariant value of type T.
 */
package app.net

sealed class Result<out T> {
    data class Success<out T>(val value: T) : Result<T>()
}
