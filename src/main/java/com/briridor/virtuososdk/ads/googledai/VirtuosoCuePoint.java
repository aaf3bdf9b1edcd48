package com.briridor.virtuososdk.ads.googledai;

import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;

/**
 * One ad span of a DAI document: start and duration in milliseconds.
 */
public class VirtuosoCuePoint implements IServerDAICuePoint {

    private long start;
    private long duration;

    public VirtuosoCuePoint(long start, long duration) {
        this.start = start;
        this.duration = duration;
    }

    @Override
    public long getStart() { return start; }

    @Override
    public long getEnd() { return start + duration; }

    @Override
    public long getDuration() { return duration; }

    /** True when the two spans share any time. */
    public boolean overlaps(IServerDAICuePoint other) {
        return other != null && other.getStart() < getEnd() && start < other.getEnd();
    }

    /** Grows this span to cover the given one as well. */
    public void extend(long otherStart, long otherDuration) {
        long end = Math.max(getEnd(), otherStart + otherDuration);
        start = Math.min(start, otherStart);
        duration = end - start;
    }
}
