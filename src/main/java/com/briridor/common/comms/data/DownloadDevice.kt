/*
 * Holds one device's download registration as an Android Parcelable so it can be passed through
 * the IDownloadDevice interface. Instances come either from a server ResponseDeviceInfo, with the
 * local device id deciding the wipe flag, or from a parcel. writeToParcel and the parcel
 * constructor handle the fields in the same order: seven nullable strings, two flags, then two
 * longs.
 */
package com.briridor.common.comms.data

import android.os.Parcel
import android.os.Parcelable
import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.virtuososdk.client.IDownloadDevice

class DownloadDevice(
    private val deviceId: String?,
    private val externalDeviceId: String?,
    private val nickName: String?,
    private val deviceModel: String?,
    private val protocolVersion: String?,
    private val clientVersion: String?,
    private val deviceVersion: String?,
    private val downloadEnabled: Boolean,
    private val remoteWipe: Boolean,
    private val lastSyncDate: Long,
    private val lastModified: Long
) : IDownloadDevice {

    /**
     * Copies the response fields in constructor order. remoteWipe does not come from the
     * response's remote_wipe value: it is true only when the response's device id equals
     * localDeviceId, so a null localDeviceId always gives false because deviceId is non-null.
     */
    constructor(deviceResponse: ResponseDeviceInfo, localDeviceId: String?) : this(
        deviceResponse.deviceId,
        deviceResponse.externalDeviceId,
        deviceResponse.nickName,
        deviceResponse.deviceModel,
        deviceResponse.protocolVersion,
        deviceResponse.clientVersion,
        deviceResponse.deviceVersion,
        deviceResponse.downloadEnabled,
        deviceResponse.deviceId == localDeviceId,
        deviceResponse.lastSyncDate,
        deviceResponse.lastModified
    )

    /**
     * The read order must match writeToParcel exactly, since a reordered or added field would
     * shift every later read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readLong(),
        parcel.readLong()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeNullableString(deviceId)
        dest.writeNullableString(externalDeviceId)
        dest.writeNullableString(nickName)
        dest.writeNullableString(deviceModel)
        dest.writeNullableString(protocolVersion)
        dest.writeNullableString(clientVersion)
        dest.writeNullableString(deviceVersion)
        dest.writeInt(if (downloadEnabled) 1 else 0)
        dest.writeInt(if (remoteWipe) 1 else 0)
        // The two timestamps go last as raw longs with no null marker, since they cannot be null.
        dest.writeLong(lastSyncDate)
        dest.writeLong(lastModified)
    }

    override fun describeContents(): Int = 0

    /**
     * Android looks up a Parcelable's creator by the name CREATOR, and this one returns instances
     * typed as IDownloadDevice, so callers get the interface rather than this class.
     */
    companion object CREATOR : Parcelable.Creator<IDownloadDevice> {
        override fun createFromParcel(parcel: Parcel): IDownloadDevice {
            return DownloadDevice(parcel)
        }

        override fun newArray(size: Int): Array<IDownloadDevice?> {
            return arrayOfNulls(size)
        }
    }

    // A null value is written as a null string and read back as null.
    fun Parcel.writeNullableString(value: String?) {
        writeString(value)
    }

    /**
     * This getter does not override an interface member, so reading the flag needs a
     * DownloadDevice reference.
     */
    fun isRemoteWipe(): Boolean = remoteWipe

    override fun getDeviceId(): String? = deviceId
}
