package com.pelviza.dimensions.enterprise.notification.event.threads;

import com.pelviza.dimensions.enterprise.notification.event.config.RetrieveEventConfigTask;
import com.pelviza.dimensions.enterprise.notification.event.config.SaveEventConfigTask;

/**
 * Simple helper class used to create and launch threads.
 */
public class EventThreadLauncher {

    protected Thread createPrimaryThread (String eventName){
        return new Thread(new RetrieveEventConfigTask(eventName));
    }
    protected Thread createSecondaryThread(String eventName) {

        return new Thread(new SaveEventConfigTask(eventName));
    }
    public void startPrimary(String eventName){
        createPrimaryThread(eventName).start();
    }
    public void startSecondary(String eventName){
        createSecondaryThread(eventName).start();
    }
}
