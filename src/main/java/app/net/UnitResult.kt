/*
 * Shares one prebuilt Success(Unit) instance for operations with no payload.
 */
package app.net

object UnitResult {
    val unitResult: Result<Unit> = Result.Success(Unit)
}
