/*
 * Shadows the platform job scheduler. Each enqueue records its job and work item in the static
 * WORK list and then continues as the base shadow does. runEnqueuedWork, which the runner calls
 * after settling, takes everything recorded so far and runs each item through its service's
 * onHandleWork, one at a time. The app's threads add to the list and the runner's thread drains
 * it, so both touch it only under its lock.
 */
package com.pelviza.dimensions.enterprise.runner;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's job scheduler: keeps the work enqueued for a job, so the runner can hand it to the
 * job's service as Android does.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class DeviceJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Pairs of JobInfo and JobWorkItem in enqueue order; lock on the list before using it.
     */
    public static final List<Object[]> WORK = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.add(new Object[]{job, work});
        }
        // The base shadow still records the job, so its own bookkeeping is unchanged.
        return super.enqueue(job, work);
    }

    /** Hands each piece of enqueued work to its job's service on a worker thread, as Android does. */
    public static void runEnqueuedWork() throws InterruptedException {
        List<Object[]> work;
        synchronized (WORK) {
            // Copies and clears under the lock, then runs outside it, so work enqueued during the
            // run waits for the next call.
            work = new ArrayList<>(WORK);
            WORK.clear();
        }
        for (Object[] item : work) {
            JobInfo job = (JobInfo) item[0];
            Intent intent = ((JobWorkItem) item[1]).getIntent();
            System.out.println("job: " + job.getService().getShortClassName() + " " + intent.getAction());
            try {
                Class<?> serviceClass = Class.forName(job.getService().getClassName());
                Service service = (Service) Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get();
                // onHandleWork is protected on JobIntentService. Invoking the base declaration
                // reflectively still dispatches to the service's override.
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                Thread worker = new Thread(() -> {
                    try {
                        onHandleWork.invoke(service, intent);
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                });
                worker.start();
                // The main looper keeps idling while the worker runs, so work that posts to the
                // main thread and waits can finish. A fresh service handles each item and is
                // destroyed afterwards.
                while (worker.isAlive()) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    worker.join(20);
                }
                service.onDestroy();
            } catch (ReflectiveOperationException e) {
                e.printStackTrace(System.out);
            }
        }
    }
}
