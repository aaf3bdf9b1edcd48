package com.briridor.virtuososdk.client;

import android.os.Parcelable;

/**
 * A download device.
 */
public interface IDownloadDevice extends Parcelable {
    /**
     * The id of the device
     */
    String getDeviceId();
}
