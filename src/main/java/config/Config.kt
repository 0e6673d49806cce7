/*
 * Prioritised option storage. MutableConfigBundle keeps the highest-priority value inserted for
 * each option. ConfigBundle.from snapshots it into an insertion-ordered map. QuirkList finds
 * device quirks by type.
 */
package config

/** The quirks that apply to this device. */
class QuirkList(private val quirks: List<Any>) {
    /**
     * Returns the first quirk of that type or a subtype, or null if there is none.
     */
    fun <T> get(type: Class<T>): T? = type.cast(quirks.firstOrNull { type.isInstance(it) })
}

interface ConfigSource {
    fun listOptions(): Set<String>

    fun getPriority(option: String): Int

    fun getValue(option: String): Any?
}

/** Options, each with the priority its value was set with. A bundle made by from is a read-only copy. */
open class ConfigBundle internal constructor(internal val entries: MutableMap<String, Pair<Int, Any?>>) : ConfigSource {
    override fun listOptions(): Set<String> = entries.keys

    /**
     * getValue throws NoSuchElementException for an option that is absent.
     */
    override fun getPriority(option: String) = entries.getValue(option).first

    override fun getValue(option: String) = entries.getValue(option).second

    companion object {
        @JvmStatic fun from(bundle: MutableConfigBundle) = ConfigBundle(LinkedHashMap(bundle.entries))
    }
}

class MutableConfigBundle private constructor() : ConfigBundle(LinkedHashMap()) {
    /** A higher priority wins: a value set below the option's current priority is ignored. */
    fun insert(option: String, priority: Int, value: Any?) {
        val old = entries[option]
        // An equal priority replaces: (5, x) then (5, y) keeps y, and a later (3, z) is ignored.
        if (old == null || priority >= old.first) entries[option] = priority to value
    }

    companion object {
        @JvmStatic fun create() = MutableConfigBundle()
    }
}
