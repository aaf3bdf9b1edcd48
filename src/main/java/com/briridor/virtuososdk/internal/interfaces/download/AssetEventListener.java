/*
 * Receives a named event, with a Bundle payload, about a given asset.
 */
package com.briridor.virtuososdk.internal.interfaces.download;

import android.os.Bundle;

import com.briridor.virtuososdk.client.IAsset;

public interface AssetEventListener
{
    void onEvent(String event, Bundle bundle, IAsset asset);
}
