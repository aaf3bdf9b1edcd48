package app.clock

/**
 * The client's asset list as the backplane side sees it: which assets may stay, which have expired, and the
 * removals the server asks for. The SDK installs one with [NetworkConfig.updateClientSettings].
 */
interface ClientSettings {

    /** Ids of the assets the client is permitted to keep. */
    fun getPermittedAssets(): List<String>

    /** Removes the assets with these ids. */
    fun removeAssets(assets: List<String>)

    /** Removes every asset and playlist. */
    fun clearAll()

    /** Ids of the assets that have expired. */
    fun getExpiredAssets(): List<String>
}
