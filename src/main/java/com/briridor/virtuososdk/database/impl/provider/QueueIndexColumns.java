/*
 * Holds the single-column projection that reads queueIndex.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.provider.BaseColumns;

public final class QueueIndexColumns implements BaseColumns {
    public static String[] projection = new String[]{ "queueIndex" };
}
