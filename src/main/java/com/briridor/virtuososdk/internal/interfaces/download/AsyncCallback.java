package com.briridor.virtuososdk.internal.interfaces.download;

public interface AsyncCallback
{
    void reset();

    /**
     * Receives a Boolean wrapped in a SettableFuture.
     */
    void onResult(com.google.common.util.concurrent.SettableFuture<Boolean> result);
}
