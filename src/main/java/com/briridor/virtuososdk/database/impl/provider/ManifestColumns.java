package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ManifestColumns implements BaseColumns {
    public static final Uri buildManifestUri(String authority) {
        return Uri.parse("content://" + authority + "/manifest");
    }
}
