package com.briridor.virtuososdk.client;

import android.os.Parcelable;

/**
 * Represents the identifier for a file in the Virtuoso API.
 */
public interface IIdentifier extends Parcelable {
    /**
     * Returns the ID of the file
     *
     * @return	The ID as an int
     */
    int getId();

    /**
     * Returns the key of the file
     *
     * @return	The key as a string
     */
    String getKey();

    /**
     * Returns the type of the file.
     *
     * @return	The type as an int
     */
    int getType();
}
