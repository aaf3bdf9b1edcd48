/*
 * Notified when a DownloadController enters a new integer state, together with a Parcelable state.
 */
package com.briridor.virtuososdk.internal.interfaces.download;

import android.os.Parcelable;

public interface StateListener
{
    void onStateChanged(DownloadController dc, int newState, Parcelable state);

}
