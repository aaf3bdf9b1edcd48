package com.briridor.virtuososdk.internal.interfaces.download;

public interface AsyncCallback
{
    void reset();

    /**
     * Receives a Boolean wrapped in f_2.
     */
    void onResult(e.e.b.f.a.f_2<Boolean> result);
}
