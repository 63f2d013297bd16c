/*
 * Shares one prebuilt Success(Unit) instance for operations with no payload.
 */
package app.net.legacy

object UnitResult {
    val unitResult: Result<Unit> = Result.Success(Unit)
}
