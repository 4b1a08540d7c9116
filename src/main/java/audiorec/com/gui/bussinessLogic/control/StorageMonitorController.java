/*
 * Turns recording events into the life of one polling thread: start creates or resumes it, pause
 * suspends it, stop, release and reset terminate it, and abort leaves it as it is. The thread
 * reads free space in the recording directory, sends ACTION_LOW_STORAGE as a local broadcast when
 * little is left, and passes the formatted amount to every RemainingSpaceListener. Listeners live
 * in a copy-on-write list, so another thread can add or remove them while the monitor iterates.
 */
package audiorec.com.gui.bussinessLogic.control;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.util.RecordingUtils;
import audiorec.com.audioreccommons.util.StorageUtils;
import audiorec.com.gui.bussinessLogic.interfaces.RecordingStateListener;
import audiorec.com.gui.bussinessLogic.interfaces.RemainingSpaceListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that drives a background storage monitor from recording lifecycle events. It registers
 * itself with RecordingController once, when the single instance is built.
 */
public class StorageMonitorController implements RecordingStateListener {

    private static StorageMonitorController instance;

    /**
     * Each add or remove copies the array, and the monitor's loop walks a snapshot without
     * locking.
     */
    private CopyOnWriteArrayList<RemainingSpaceListener> listeners = new CopyOnWriteArrayList<RemainingSpaceListener>();

    /**
     * The current monitor; a terminated one stays here until the next start replaces it.
     */
    private StorageMonitor monitor;

    public static StorageMonitorController getInstance() {
        if (instance == null) {
            instance = new StorageMonitorController();
        }
        return instance;
    }

    private StorageMonitorController() {
        RecordingController.getInstance().addListener(this);
    }

    public void addListener(RemainingSpaceListener remainingSpaceListener) {
        // Null and duplicates are ignored, so a listener gets each update once.
        if (remainingSpaceListener != null && !listeners.contains(remainingSpaceListener)) {
            listeners.add(remainingSpaceListener);
        }
    }

    public void removeListener(RemainingSpaceListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onRecordingStarted() {
        // A live monitor is reused: resumed if paused, left alone if already running. A new thread
        // starts only when none exists yet or the previous one was terminated.
        if (monitor != null && !monitor.stopped) {
            if (monitor.suspended) {
                monitor.resume();
            }
        } else {
            // A terminated monitor's thread may still be sleeping when this new one starts; when
            // it wakes, it leaves without polling again.
            monitor = new StorageMonitor();
            new Thread(monitor).start();
        }
    }

    @Override
    public void onRecordingStopped() {
        // Terminating ends the thread for good; the next onRecordingStarted creates and starts a fresh
        // monitor.
        if (monitor != null && !monitor.stopped) {
            monitor.terminate();
        }
    }

    @Override
    public void onRecordingPaused() {
        // Only a running, unsuspended monitor is suspended, so repeated pauses do nothing.
        if (monitor != null && !monitor.stopped && !monitor.suspended) {
            monitor.suspend();
        }
    }

    @Override
    public void onRelease() {
        if (monitor != null && !monitor.stopped) {
            monitor.terminate();
        }
    }

    /**
     * An abort changes nothing; the monitor keeps its current state.
     */
    @Override
    public void onRecordingAborted() {

    }

    @Override
    public void onReset() {
        if (monitor != null && !monitor.stopped) {
            monitor.terminate();
        }
    }

    /**
     * Polls free space on the recording directory about once a minute. The flags are volatile so
     * changes made from the calling thread reach the loop without locking.
     */
    private class StorageMonitor implements Runnable {

        private final Object lock = new Object();
        /**
         * Read by the controller through monitor.suspended and monitor.stopped as well as by the
         * loop.
         */
        private volatile boolean suspended = false;
        private volatile boolean stopped = false;

        @Override
        public void run() {
            while (!stopped) {
                // terminate also sets suspended, so this inner loop exits and the outer loop then
                // sees stopped.
                while (!suspended) {
                    try {
                        String path = PathsFactory.getInstance().getRecordingDir().getAbsolutePath();
                        long availableBytes = StorageUtils.getAvailableBytes(AppContext.appContext, path);
                        // A negative value is treated as unavailable: no broadcast, no listener
                        // call, retry after 30 s.
                        if (availableBytes < 0) {
                            // Waits 30 s, half the normal interval, before trying again.
                            Thread.sleep(30000);
                        } else {
                            // Integer division truncates, so the warning fires below 11 MiB:
                            // 11,534,335 bytes gives 10.
                            if (availableBytes / 1024 / 1024 <= 10) {
                                Intent intent = new Intent("ACTION_LOW_STORAGE");
                                // The extra carries the fixed text "10 MB", not the measured
                                // amount.
                                intent.putExtra("LIMIT_STORAGE_KEY", "10" + " MB");
                                LocalBroadcastManager.getInstance(AppContext.appContext).sendBroadcast(intent);
                            }
                            for (RemainingSpaceListener listener : listeners) {
                                // Free space is read and formatted again for each listener.
                                listener.onRemainingSpace(RecordingUtils.formatAvailableSpace(AppContext.appContext, path));
                            }
                            // suspend and terminate only set flags and never interrupt, so they
                            // take effect when this sleep ends, up to 60 s later.
                            Thread.sleep(60000);
                        }
                    } catch (Exception e) {
                        // Any exception, including an interrupt during sleep, is only logged, and
                        // polling continues.
                        Log.e(getClass().getName(), e.getMessage(), e);
                    }
                }
                // Wait For Signal
                synchronized (lock) {
                    try {
                        // A suspended monitor parks here until resume or terminate notifies; the
                        // outer loop then rechecks stopped. The flags are checked again under the
                        // lock, so a call made just before the wait is not missed.
                        if (suspended && !stopped) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and ends the thread.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        /**
         * Only sets the flag and notifies nothing, since the thread never waits while it is not
         * suspended.
         */
        public void suspend() {
            suspended = true;
            Log.d(getClass().getName(), "Thread suspended ->" + getClass().getName());
        }

        /**
         * Both flags are set before notifyAll, so a thread woken from wait finds stopped set and
         * leaves the outer loop.
         */
        public void terminate() {
            suspended = true;
            stopped = true;
            Log.d(getClass().getName(), "Thread stopped ->" + getClass().getName());
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * notifyAll under the lock wakes a thread parked in wait; if the thread is still sleeping,
         * the cleared flag keeps its inner loop running.
         */
        public void resume() {
            suspended = false;
            Log.d(getClass().getName(), "Thread resumed ->" + getClass().getName());
            synchronized (lock) {
                lock.notifyAll();
            }
        }

    }

}
