/*
 * Plays the device's side of WorkManager. start() marks the process as the app's main one, brings
 * the network up and clears WorkManager's static instances. network() switches Wi-Fi connectivity
 * and tells registered callbacks. run() advances device time step by step to the next due work,
 * shifting each eligible work's period start back so WorkManager's wall-clock checks see it as
 * due, then schedules and waits for it. Room access goes through background(), since the runner
 * occupies the main thread.
 */
package com.pelviza.dimensions.enterprise.runner;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkQuery;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in WorkManager's work: its network and its job scheduler over device time.
 * WorkManager 2.7 reads the JVM's clock, which Robolectric does not move: when the device's clock
 * moves on, each enqueued work's period start is moved back by the same time, and WorkManager's own
 * schedulers then start what is due and whose constraints hold.
 */
public final class DeviceWork {

    private DeviceWork() {
    }

    /**
     * The app's process starts: it is the main process, which WorkManager's in-process scheduler
     * asks for, the device is online, and WorkManager (a process singleton) starts afresh.
     */
    public static void start(Application app) throws ReflectiveOperationException {
        ShadowApplication.setProcessName(app.getApplicationInfo().processName);
        network(true);
        // With both static instances cleared, the next WorkManager lookup builds a new one, as in
        // a new process.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * The device's Wi-Fi network: connected with Internet access (validated), or disconnected.
     * The app's network callbacks hear of the change.
     */
    public static void network(boolean on) {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // The NetworkInfo is always Wi-Fi and always available; only its connected flag follows
        // on.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (on) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // The capabilities are attached to whatever network is active, and callbacks hear about
        // that same network: a capability change when on, a loss when off.
        Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (on) {
                callback.onCapabilitiesChanged(network, capabilities);
            } else {
                callback.onLost(network);
            }
        }
    }

    /**
     * Lets {@code span} ms of device time pass: the clock moves on to each moment enqueued work
     * falls due, the due work runs and is waited for, as is work already running. Gives every work's state afterwards.
     */
    public static List<WorkInfo> run(long span) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app());
        WorkSpecDao specs = workManager.getWorkDatabase().workSpecDao();
        // WorkManager's operations (enqueue, cancel) run in order on its task executor: let the queued ones end.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        workManager.getWorkTaskExecutor().executeOnBackgroundThread(queued);
        queued.get();
        long left = span;
        while (true) {
            Map<String, Integer> running = new HashMap<>();
            // Each running work is stored with one attempt less than its count, so await counts it
            // as run at once but done only when its state leaves RUNNING.
            for (WorkSpec spec : background(specs::getRunningWork)) {
                running.put(spec.id, spec.runAttemptCount - 1);
            }
            await(specs, running);
            // At most 100 eligible works are considered per step.
            List<WorkSpec> enqueued = background(() -> specs.getAllEligibleWorkSpecsForScheduling(100));
            long next = Long.MAX_VALUE;
            for (WorkSpec spec : enqueued) {
                // next is the shortest wait until any eligible work runs, clamped at 0. With none
                // eligible it stays Long.MAX_VALUE and the loop ends.
                next = Math.min(next, Math.max(0, spec.calculateNextRunTime() - System.currentTimeMillis()));
            }
            final long step = next;
            // Stops once the next due moment lies past the remaining span. For example, a span of
            // 3 600 000 ms with work due every 900 000 ms takes four steps, then 900 000 > 0 ends
            // the loop.
            if (step > left) {
                break;
            }
            left -= step;
            // Moves the looper's clock by the same step, so delays the app posted to the main
            // thread fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Map<String, Integer> due = new HashMap<>();
            for (WorkSpec spec : enqueued) {
                background(() -> {
                    // Moving the period start back by step makes calculateNextRunTime, which reads
                    // the JVM clock, come out step earlier.
                    specs.setPeriodStartTime(spec.id, spec.periodStartTime - step);
                    return null;
                });
                // spec was read before the shift, so its next run time minus step is the shifted
                // value. Work at or before now is expected to run.
                if (spec.calculateNextRunTime() - step <= System.currentTimeMillis()) {
                    // Keeps the current attempt count, so await sees a higher count once the work
                    // has run.
                    due.put(spec.id, spec.runAttemptCount);
                }
            }
            background(() -> {
                // Asks WorkManager's schedulers to start what is now eligible.
                Schedulers.schedule(workManager.getConfiguration(), workManager.getWorkDatabase(), workManager.getSchedulers());
                return null;
            });
            // If none of the due work starts, the loop stops and the unused span is only idled on
            // the looper below.
            if (!await(specs, due)) {
                System.out.println("work: due work waits for its constraints");
                break;
            }
        }
        // The rest of the span moves the looper's clock only; no period start is shifted for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left));
        return workManager.getWorkInfos(WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.values())).build()).get();
    }

    /** Lets the due work run until each has finished a run; false when none starts. */
    private static boolean await(WorkSpecDao specs, Map<String, Integer> due) throws Exception {
        long start = System.currentTimeMillis();
        boolean started = false;
        // Polls every 20 ms for up to 120 s of wall time. It returns true once every entry has run
        // and none is still RUNNING, or false when nothing has started after 5 s. An empty map
        // returns true on the first poll.
        while (System.currentTimeMillis() < start + 120000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            boolean done = true;
            for (Map.Entry<String, Integer> entry : due.entrySet()) {
                WorkSpec spec = background(() -> specs.getWorkSpec(entry.getKey()));
                boolean ran = spec == null || spec.runAttemptCount > entry.getValue() || spec.state.isFinished();
                started |= ran || spec.state == WorkInfo.State.RUNNING;
                done &= ran && spec.state != WorkInfo.State.RUNNING;
            }
            if (done || (!started && System.currentTimeMillis() > start + 5000)) {
                return done;
            }
        }
        return false;
    }

    /** Room refuses the main thread, which is the runner's and the test's. */
    private static <T> T background(Callable<T> call) throws Exception {
        // Each call runs on a new thread and blocks until it ends; an exception from the call
        // comes back wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    private static Application app() {
        return (Application) org.robolectric.RuntimeEnvironment.getApplication();
    }
}
