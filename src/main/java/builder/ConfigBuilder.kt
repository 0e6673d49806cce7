/*
 * Anything that exposes a MutableConfigBundle for options to be inserted into.
 */
package builder

import config.MutableConfigBundle

interface ConfigBuilder {
    fun mutableConfig(): MutableConfigBundle
}
