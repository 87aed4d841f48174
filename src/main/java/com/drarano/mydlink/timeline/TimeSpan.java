/*
 * Time span with start/end times, pixel top/bottom drawn by TimelineView, and selection flag.
 */
package com.drarano.mydlink.timeline;

public class TimeSpan {
    long start;
    long end;
    long top;
    long bottom;

    boolean selected = false;

    public void setEnd(long end) {
        this.end = end;
    }

    public void setStart(long start) {
        this.start = start;
    }
}
