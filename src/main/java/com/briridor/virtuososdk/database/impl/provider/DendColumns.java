package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DendColumns implements BaseColumns {
    public static final Uri buildDendUri(String authority) {
        return Uri.parse("content://" + authority + "/dend");
    }
}
