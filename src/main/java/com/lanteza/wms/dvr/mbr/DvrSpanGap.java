/*
 * Describes a gap between a start and an end time on a given time scale. compareTo orders gaps by
 * start time alone, so a TreeSet treats two gaps with the same start as equal and keeps only one.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap> {
    /**
     * PACKET_TIME is only the field initializer; the constructor always overwrites it.
     */
    public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
    
    public long startTime = 0;
    public long endTime = 0;
    
    public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime) {
        this.timeScale = timeScale;
        this.startTime = startTime;
        this.endTime = endTime;
    }
    
    public int compareTo(DvrSpanGap that) {
        return Long.compare(this.startTime, that.startTime);
    }
    
    @Override
    public String toString() {
        return String.format(JSON.insert("", 49 * 33), startTime, endTime, timeScale);
    }
}
