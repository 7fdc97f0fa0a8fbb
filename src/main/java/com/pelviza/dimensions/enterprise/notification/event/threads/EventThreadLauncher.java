/*
 * Runs the config retrieve and save tasks off the calling thread. Each start method builds a new
 * Thread around a fresh task and starts it at once, returning without waiting for the task to
 * finish.
 */
package com.pelviza.dimensions.enterprise.notification.event.threads;

import com.pelviza.dimensions.enterprise.notification.event.config.RetrieveEventConfigTask;
import com.pelviza.dimensions.enterprise.notification.event.config.SaveEventConfigTask;

/**
 * Simple helper class used to create and launch threads.
 */
public class EventThreadLauncher {

    /**
     * The start methods always build their threads through these protected factories, so a
     * subclass can change how threads are made.
     */
    protected Thread createRetrieveConfigThread(String csrfToken){
        return new Thread(new RetrieveEventConfigTask(csrfToken));
    }
    protected Thread createSaveConfigThread(String rawConfig) {

        return new Thread(new SaveEventConfigTask(rawConfig));
    }
    public void startRetrieveConfig(String csrfToken){
        createRetrieveConfigThread(csrfToken).start();
    }
    public void startSaveConfig(String rawConfig){
        createSaveConfigThread(rawConfig).start();
    }
}
