/*
 * Callbacks about a download session: creation with an initial Bundle, destruction, pause and
 * resume with a cellular flag, integer-keyed actions with their previous result, and expiry.
 */
package com.briridor.virtuososdk.internal.interfaces.download;

import android.os.Bundle;
import android.os.Parcelable;

public interface SessionListener
{
    void onCreated(DownloadController controller, Bundle initial);
    void onDestroyed();

    void onPaused(DownloadController api, Bundle bundle, boolean isCellular);

    void onResumed(DownloadController api, Bundle bundle, boolean isCellular);

    void onAction(DownloadController api, final int actionKey, final Parcelable previousResult);

    void expire();

}
