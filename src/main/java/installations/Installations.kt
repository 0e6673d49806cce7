/*
 * Gives an installation a random UUID string kept in one file: the first getId writes it, and
 * later calls read the same text back.
 */
package installations

import java.io.File
import java.util.UUID

interface IdStore {
    fun getId(): String
}

/** The file that holds the installation id. */
class IdPersistence(val file: File)

/** Keeps the installation id in its persistence file; once that file is deleted, the next id is new. */
class IdStoreImpl(@JvmField val persistence: IdPersistence) : IdStore {
    /**
     * Locking the store makes the exists check and the write one step, so two threads using one
     * store cannot write two ids.
     */
    @Synchronized
    override fun getId(): String {
        val file = persistence.file
        if (!file.exists()) file.writeText(UUID.randomUUID().toString())
        return file.readText()
    }
}
