package com.briridor.virtuososdk.client.ads;

/**
 * The server-side inserted ads of an asset.
 */
public interface IServerDAIPackage {
}
