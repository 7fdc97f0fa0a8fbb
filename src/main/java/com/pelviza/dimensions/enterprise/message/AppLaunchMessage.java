package com.pelviza.dimensions.enterprise.message;

/*
Message carrying the app launch and resume times.
*/
public class AppLaunchMessage implements Message {

    /**
     * Both times are stored exactly as passed. Nothing here checks their unit or that resume comes
     * after launch.
     */
    private long launchTime;
    private long resumeTime;

    /*
    Constructor
    @param launchTime - time app was launched
    @param resumeTime - time app was resumed
    */
    public AppLaunchMessage(long launchTime, long resumeTime) {
        this.launchTime = launchTime;
        this.resumeTime = resumeTime;
    }

    /*
    Retrieves the launch time.
    */
    public long getLaunchTime() {
        return launchTime;
    }

    /*
    Retrieves the app resume time.
    */
    public long getResumeTime() {
        return resumeTime;
    }
    
}
