/*
 * Hands the base provider class one fixed package-style string, both in a static call at class
 * load and from the overridden method.
 */
package com.solvarex.downloads;

public class Download2GoContentProvider extends com.briridor.virtuososdk.database.impl.provider.z {

    static {
        com.briridor.virtuososdk.database.impl.provider.z.c1("nz.co.skygo");
    }

    @Override
    protected String M0() {
        return "nz.co.skygo";
    }
}
