/*
 * Suspending reads, of all entries or of one key, that report their outcome as a Result.
 */
package store

interface DataSource {
    suspend fun fetchAll(): Result<Any?>

    suspend fun fetch(key: String): Result<Any?>
}
