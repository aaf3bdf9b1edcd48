package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 *   A simple interface to use to mark certain Tasks.
 */
public interface Marker {

}
