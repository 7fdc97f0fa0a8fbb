package com.pelviza.dimensions.enterprise.offline;

/**
 * Holds a resolved time; serverTime is true only when the value came from the server reference.
 */
public class TimeStamp {
    
    private long time;
    private boolean serverTime;
    
    public TimeStamp(long time, boolean serverTime) {
    	this.time = time;
    	this.serverTime = serverTime;
    }
    
    public long getTime() {
		return time;
	}
    
    public boolean getServerTime() {
    	return serverTime;
    }
}
