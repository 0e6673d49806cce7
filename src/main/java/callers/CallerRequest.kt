package callers

/** [caller] is the uid of the binder call, tried when [uid] has no package name. */
class CallerRequest(val uid: Int, val caller: Int)
