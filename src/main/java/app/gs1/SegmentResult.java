/*
 * Pairs a Segment with the finished flag fixed at construction.
 */
package app.gs1;

public final class SegmentResult {
    public final boolean finished;
    public final Segment segment;

    public SegmentResult(Segment segment, boolean finished) {
        this.finished = finished;
        this.segment = segment;
    }
}
