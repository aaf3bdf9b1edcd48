package app.events

/**
 * An event record.
 *
 * @property id Primary key
 * @property timestamp The time at which the event was created
 * @property type The event type
 * @property assetUuid The uuid of the asset related to the event
 * @property jsonData The JSON data of the event
 *
 */
data class Event(var id: Int = 0, val timestamp: Long = System.currentTimeMillis(),
                 val type:Int, val assetUuid:String?, val jsonData:String?) {
}
