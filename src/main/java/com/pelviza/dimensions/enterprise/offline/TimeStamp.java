package com.pelviza.dimensions.enterprise.offline;

/**
 * Holds a resolved time; fromServerTime is true only when the value came from the server reference.
 */
public class TimeStamp {
    
    private long time;
    private boolean fromServerTime;
    
    public TimeStamp(long time, boolean fromServerTime) {
    	this.time = time;
    	this.fromServerTime = fromServerTime;
    }
    
    public long getTime() {
		return time;
	}
    
    public boolean isFromServerTime() {
    	return fromServerTime;
    }
}
