package sdk.core.usercenter.model

/** A user-center answer: its message, its data (JSON) and any extra detail. */
class AuthResult(val message: String?, @JvmField val data: String?, @JvmField val extra: String?)
