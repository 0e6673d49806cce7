package caller

/** A verified caller: its package name and the encoded digest of its signatures. */
data class CallerIdentity(val name: String, val pub: String)
