package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DremovedColumns implements BaseColumns {
    public static final Uri buildRemovedUri(String authority) {
        return Uri.parse("content://" + authority + "/dremoved");
    }
}
