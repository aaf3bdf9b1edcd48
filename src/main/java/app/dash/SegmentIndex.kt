package app.dash

/**
 * One entry of a SegmentTimeline: the start time of a segment and its duration, both in the timescale of
 * the SegmentTemplate or SegmentList that holds the timeline.
 */
data class SegmentIndex(val start: Long, val duration: Long)
