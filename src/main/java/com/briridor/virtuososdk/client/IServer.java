package com.briridor.virtuososdk.client;

/**
 * Gives the Virtuoso server version as a plain int.
 */
public interface IServer {
    /**
     * Returns the version of the Virtuoso server.
     *
     * @return int    The version number
     */
    int getVersion();
}
