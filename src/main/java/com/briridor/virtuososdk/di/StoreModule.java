/*
 * Creates the EventStore from a Context; StoreProvideFactory calls it and rejects a null result.
 */
package com.briridor.virtuososdk.di;

import android.content.Context;

import app.storage.EventStore;

public class StoreModule
{
    public EventStore createStore(Context context)
    {
        return EventStore.create(context);
    }
}
