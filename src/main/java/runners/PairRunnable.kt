/*
 * Runs one of two jobs chosen by kind, casting a and b to that job's types. Any other kind does
 * nothing.
 */
package runners

import cameraimpl.CameraRepository
import completion.CompletionHandle
import requests.RequestHolder

/** kind 19: a is the repository, b a camera that has closed. kind 23: a fetch of request a for completer b. */
class PairRunnable(private val kind: Int, private val a: Any?, private val b: Any?) : Runnable {
    override fun run() {
        when (kind) {
            19 -> {
                val repository = a as CameraRepository
                synchronized(repository.lock) {
                    // The deinit completer is set only when this empties the set, so it fires once
                    // the last releasing camera is gone.
                    repository.releasingCameras.remove(b)
                    if (repository.releasingCameras.isEmpty()) {
                        // The !! requires a deinit to be in progress whenever this set drains to
                        // empty.
                        repository.deinitCompleter!!.set(null)
                        // A later shutdown starts a deinit of its own.
                        repository.deinitCompleter = null
                        repository.deinitFuture = null
                    }
                }
            }
            23 -> {
                val completer = b as CompletionHandle
                try {
                    // A GET on this (background) thread; an error status throws.
                    completer.set((a as RequestHolder).url.openStream().use { it.readBytes() })
                } catch (t: Throwable) {
                    // Catching Throwable sends every failure, including a failed connection's
                    // IOException, to the completer instead of the thread.
                    completer.setException(t)
                }
            }
        }
    }
}
