package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.IAsset;

/**
 * The queue's answer to a permission request for a parsed asset, as its permission observer reports it.
 * A new result is neither allowed nor queued, with no asset and error code 0.
 */
public class PermissionResult
{
    public boolean allowed;
    public boolean queued;
    public IAsset asset;
    public int errorCode;
}
