package com.briridor.virtuososdk.ads.googledai;

import app.download.model.SegmentRecord;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the segments of a stream that fall inside the ad cue points.
 */
public class DaiProcessor {

    /**
     * Segments are laid end to end from time 0 by their durations (getDuration2, milliseconds); a
     * segment is an ad segment when its span overlaps any cue point (milliseconds).
     */
    public List<SegmentRecord> processManifest(List<? extends IServerDAICuePoint> cuePoints, List<? extends ISegment> segments) {
        List<SegmentRecord> adSegments = new ArrayList<>();
        if (cuePoints == null || segments == null) {
            return adSegments;
        }
        double time = 0;
        for (ISegment segment : segments) {
            if (!(segment instanceof SegmentRecord)) {
                continue;
            }
            long from = (long) (time * 1000);
            time += ((SegmentRecord) segment).getDuration2() / 1000.0;
            long to = (long) (time * 1000);
            for (IServerDAICuePoint cuePoint : cuePoints) {
                if (from < cuePoint.getEnd() && cuePoint.getStart() < to) {
                    if (segment instanceof SegmentRecord) {
                        adSegments.add((SegmentRecord) segment);
                    }
                    break;
                }
            }
        }
        return adSegments;
    }
}
