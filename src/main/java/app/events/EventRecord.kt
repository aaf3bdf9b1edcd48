package app.events

import android.os.Parcel
import android.os.Parcelable
import com.briridor.common.data.events.serialized.DeviceInfo

/**
 * An object that represents the properties comprising an [Event]. Events are a
 * variety of different errors and conditions that can occur during the life of
 * the assets in the queue.
 *
 * @property id [Long] The id of this Event record
 * @property _name [String] The name of the broadcast intent that generated this Event
 * @property _assetid [String] The id for the asset that this Event is associated with
 * @property _data [String] The JSON data associated with the Event
 * @property _bearer [String] The bearer token
 * @property timestamp [Long] The time when the Event occurred
 * @property hasLimit [Boolean] Whether a timestamp was given for the Event
 * @property isFlagged [Boolean] Flag taken from the log event
 * @property _assetUUID [String] The UUID of the asset associated with the event
 * @property _appState [String] The application's state when the Event occurred
 * @property _uuid [String] The unique id
 */
class EventRecord(val id: Long,
                  val _name: String,
                  val _assetid: String,
                  val _data: String,
                  val _bearer: String,
                  val timestamp: Long,
                  val hasLimit: Boolean,
                  val isFlagged: Boolean,
                  val _assetUUID: String,
                  val _appState: String,
                  val _uuid: String) : Parcelable {

    /**
     * Creates a [EventRecord] instance.
     *
     * @param logEvent [DeviceInfo]
     * @param broadcastName [String]
     * @param assetId [String]
     * @param json [String]
     * @param bearer [String]
     * @param timestamp [Long]
     */
    constructor(logEvent: DeviceInfo, broadcastName: String, assetId: String?, json: String, bearer: String, timestamp: Long?)
            : this(logEvent.availableSpace, broadcastName, assetId ?: "", json, bearer, timestamp
            ?: -1L, timestamp != null, logEvent.isNetworkAvailable, logEvent.deviceId ?: "", logEvent.appVersion, logEvent.deviceModel)

    /**
     * Creates a [EventRecord] instance.
     *
     * @param parcel [Parcel]
     */
    constructor(parcel: Parcel) : this(parcel.readLong(),
            CREATOR.readNullableString(parcel) ?: "",
            CREATOR.readNullableString(parcel) ?: "",
            CREATOR.readNullableString(parcel) ?: "",
            CREATOR.readNullableString(parcel) ?: "",
            parcel.readLong(),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            CREATOR.readNullableString(parcel) ?: "Unknown",
            CREATOR.readNullableString(parcel) ?: "Unknown",
            CREATOR.readNullableString(parcel) ?: "")

    /**
     * Field order here must match the read order in the Parcel constructor exactly. Booleans
     * travel as ints 1 or 0, and any non-zero int reads back as true.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            CREATOR.writeNullableString(dest, _name)
            CREATOR.writeNullableString(dest, _assetid)
            CREATOR.writeNullableString(dest, _data)
            CREATOR.writeNullableString(dest, _bearer)
            writeLong(timestamp)
            writeInt(if (hasLimit) 1 else 0)
            writeInt(if (isFlagged) 1 else 0)
            CREATOR.writeNullableString(dest, _assetUUID)
            CREATOR.writeNullableString(dest, _appState)
            CREATOR.writeNullableString(dest, _uuid)
        }
    }

    /**
     * Nothing written here is a file descriptor, so no special contents flag is reported.
     */
    override fun describeContents(): Int = 0

     /** Companion object for [EventRecord] implementing [Parcelable.Creator] which is used to
      * read an [EventRecord] from a [Parcel]
      */
    companion object CREATOR : Parcelable.Creator<EventRecord> {

        /**
         * Turns the "null" sentinel back into null, ignoring case. A real value of "null" or
         * "NULL" therefore also comes back as null, and the Parcel constructor replaces it with ""
         * or "Unknown".
         */
        private fun readNullableString(parcel: Parcel): String? {
            val s = parcel.readString()
            return if (s != null && s.equals("null", true)) null else s
        }

        /**
         * A null value is written as the literal "null", so this writer never puts a parcel-level
         * null string in the parcel.
         */
        private fun writeNullableString(parcel: Parcel, s: String?) {
            parcel.writeString(s ?: "null")
        }

        override fun createFromParcel(parcel: Parcel) = EventRecord(parcel)
        override fun newArray(size: Int) = arrayOfNulls<EventRecord>(size)
    }
}
