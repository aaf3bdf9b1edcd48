/*
 * Read-only view of a cue point's start, end and duration.
 */
package com.briridor.virtuososdk.client.ads;

public interface IServerDAICuePoint {
    long getStart();
    long getEnd();
    long getDuration();
}
