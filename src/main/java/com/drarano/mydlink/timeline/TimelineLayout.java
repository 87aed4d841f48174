/*
 * Plain holder for timeline zoom, segments, duration, row range, time range.
 */
package com.drarano.mydlink.timeline;

import java.util.List;

public class TimelineLayout {
    float zoom;
    List segments;
    long duration;
    int startRow;
    int endRow;
    long startTime;
    long endTime;

}
