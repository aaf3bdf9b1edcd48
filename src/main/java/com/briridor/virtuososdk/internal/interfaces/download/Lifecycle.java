/*
 * Callbacks for the start, stop and destroy steps of a lifecycle.
 */
package com.briridor.virtuososdk.internal.interfaces.download;

public interface Lifecycle
{
    void onStart2();
    void onStop();
    void onDestroy2();
}
