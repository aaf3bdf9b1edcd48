package com.briridor.virtuososdk.client;

/**
 * Represents a file in the Virtuoso API.
 */
public interface IFile extends IAsset {
    /**
     * Get the local path of the file
     *
     * @return	The local path of the file as a string
     */
    String getLocalPath2();

    /**
     * Get the remote path of the file
     *
     * @return	The remote path of the file as a string
     */
    String getRemotePath();
}
