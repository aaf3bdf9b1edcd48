/*
 * Builds the PushSessionState through its Factory from a Context; CoreProvideFactory calls it and
 * rejects a null result.
 */
package com.briridor.virtuososdk.di;

import android.content.Context;

import app.download.model.PushSessionState;

public class CoreModule
{
    public PushSessionState provideCore(Context context) {
        return PushSessionState.Factory.create(context);
    }

}
