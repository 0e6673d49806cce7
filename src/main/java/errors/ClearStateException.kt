package errors

/** Clearing the stored credential state failed. */
class ClearStateException(message: String?) : Exception(message)
