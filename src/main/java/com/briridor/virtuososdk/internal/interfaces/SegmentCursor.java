/*
 * Forward-only iteration over ISegment results, finished by calling close.
 */
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.ISegment;

public interface SegmentCursor {
    boolean hasNext();

    ISegment next();

    void close();
}
