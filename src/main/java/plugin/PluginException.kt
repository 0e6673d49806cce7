package plugin

/** An error reported to the Flutter side: a [code] and a message. */
class PluginException(val code: String, message: String?) : Exception(message)
