package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * Describes one segment of an ISegmentedAsset, as listed by its getSegments. Offset, length and
 * duration are doubles, while index and sequence are ints.
 */
public interface ISegment {
    /**
     * @return the id of the segment
     */
    int getId();

    /**
     * @return the index of the segment
     */
    int getIndex();

    /**
     * @return the key uri
     */
    String getKeyUri();

    /**
     * @return the file name for the segment
     */
    String getFileName();

    /**
     * @return the path for the segment
     */
    String getPath2();

    /**
     * @return 	The sequence number
     */
    int getSequence();

    /**
     * @return 	The offset of the segment
     */
    double getOffset();

    /**
     * @return 	The length of the segment
     */
    double getLength();

    /**
     * @return 	The duration of the segment
     */
    double getDuration();

    /**
     * @return 	The meta data of the segment
     */
    Bundle getSegmentExtras();

    /**
     * @return true if the segment is discontinuous
     */
    boolean isDiscontinuous();

    /**
     * @return true if the segment is encrypted
     */
    boolean isEncrypted();

    String getUrl();

    String getParentUuid();

    int getStatus();

    double getContentLength();

    double getCurrentSize();

    boolean isActive();
}
