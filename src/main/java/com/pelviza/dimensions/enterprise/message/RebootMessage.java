package com.pelviza.dimensions.enterprise.message;

/*
Used to signal a system reboot.
*/
public class RebootMessage implements Message {
    /**
     * Set once in the constructor and never changed afterwards.
     */
    private long rebootTime;

    /*
    Constructor
    @param rebootTime - time system rebooted
    
    */
    public RebootMessage(long rebootTime) {
        this.rebootTime = rebootTime;
    }

    /*
    Retrieves the reboot time.
    */
    public long getRebootTime() {
        return rebootTime;
    }
}
