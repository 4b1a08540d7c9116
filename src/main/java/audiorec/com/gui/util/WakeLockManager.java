/*
 * Keeps at most one wake lock for the app through a lazily built singleton. acquire drops any lock
 * still held before taking a new one of the requested level, and release gives it up.
 */
package audiorec.com.gui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import audiorec.com.audioreccommons.settings.AppContext;

public class WakeLockManager {

    private static WakeLockManager instance;
    private PowerManager.WakeLock wakeLock;

    public static WakeLockManager getInstance() {
        if (WakeLockManager.instance == null) {
            WakeLockManager.instance = new WakeLockManager();
        }
        return WakeLockManager.instance;
    }

    private WakeLockManager() {

    }

    /**
     * Acquires a wake lock of the given level, releasing a previously held one first.
     */
    @SuppressLint("Wakelock")
	public void acquire(int wakeLockLevel) {
        // Releasing first keeps an earlier lock from staying held once its reference is replaced.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

        PowerManager pm = (PowerManager) AppContext.appContext.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(wakeLockLevel, "wakeLockTag");
        Log.d(getClass().getName(), "Screen WAKE Lock AQUIRED.");
        // Acquired with no timeout, so it stays held until release or the next acquire.
        this.wakeLock.acquire();
    }

    /**
     * Releases existing wake lock.
     */
    public void release() {

        // Calling release with no lock held does nothing.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
            Log.d(getClass().getName(), "Screen WAKE Lock RELEASED.");
        }
    }
}
