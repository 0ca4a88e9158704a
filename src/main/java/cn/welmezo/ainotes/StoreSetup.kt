package cn.welmezo.ainotes

/**
 * The user's notes store on the acme server; created is false when it already existed.
 */
data class StoreSetup(
    val storeId: String,
    val created: Boolean,
)
