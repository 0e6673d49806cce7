/*
 * Answers every ConfigSource call by delegating to the wrapped bundle.
 */
package options

import config.ConfigBundle
import config.ConfigSource

class OptionsConfig(@JvmField val config: ConfigBundle) : ConfigSource by config
