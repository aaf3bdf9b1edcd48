/*
 * Holds one fixed integer resource id as a public constant.
 */
package com.briridor.virtuososdk;

public final class ResourceIds {

    public static final int RESOURCE_ID = 2131427336;
}
