/*
 * Receives session-ready, error and parsed drm init data notifications from a media parser.
 */
package app.drm.event;

import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;

public interface DrmCallback
{
    void onSessionReady();

    void onError(Exception exception);

    void onInitData(VirtuosoDrmInitData drmInitData);
}
