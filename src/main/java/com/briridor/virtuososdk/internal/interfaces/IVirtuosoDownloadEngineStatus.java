package com.briridor.virtuososdk.internal.interfaces;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Parcelable status of the download engine: an int state and a Bundle of details.
 */
public interface IVirtuosoDownloadEngineStatus extends Parcelable {

    int getState();

    Bundle getBundle();

    int getFailureReason();
}
