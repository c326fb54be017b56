/*
 * Models a call's outcome as success carrying data, an error with code and HTTP status, or a
 * network failure; being sealed, a `when` over it must cover all three.
 */
package me.fenrolin.kasa.data

/** Rezultat mrežnog poziva. */
sealed interface ApiResult<out T> {
    data class Ok<T>(val data: T) : ApiResult<T>
    /**
     * Extending ApiResult<Nothing> with covariant T lets this case stand in for any ApiResult<T>.
     */
    data class Err(val code: String, val message: String, val httpStatus: Int) : ApiResult<Nothing>
    data class Network(val message: String) : ApiResult<Nothing>
}
