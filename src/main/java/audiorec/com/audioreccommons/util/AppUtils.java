/*
 * Static helpers for logging analytics, formatting times, converting dp, checking file names and
 * reading device and network state. Several read AppContext.appContext, so they must run after it
 * is set. None keep state between calls.
 */
package audiorec.com.audioreccommons.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.settings.AppContext;

public class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * Analytics is an outside service: events and screen views are only logged.
     */
    public static void sendEvent(LabeledText event) {
        Log.d(TAG, "event: " + event.getKey() + " / " + event.getValue() + " / " + event.getSuffix());
    }

    public static void sendScreenView(String screenName) {
        Log.d(TAG, "screen: " + screenName);
    }

    /**
     * True when the running device's SDK level equals or exceeds apiLevel, e.g. 23 on a level-26
     * device gives true.
     */
    public static boolean isApiAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * Formats a duration in milliseconds as HH:mm:ss, e.g. 3723000 gives "01:02:03".
     */
    public static String formatElapsed(long millis) {
        // Sub-second remainders are dropped, so 999 gives "00:00:00". Hours do not wrap at 24, and
        // 100 hours or more print with three digits, e.g. "100:00:00".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public static String formatTime(long millis) {
        return formatElapsed(millis);
    }

    public static String formatTime(Date date) {
        // Short date and short time in the device's default locale.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    public static String formatDate(Date date, String pattern) {
        // Builds a new formatter on each call, so concurrent callers share nothing; an invalid
        // pattern makes the constructor throw IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static float dpToPx(float dp, Context context) {
        // Scales by the display density, e.g. 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static String getParentPath(String path) {
        // Null when path has no parent part, e.g. a bare name such as "a.wav".
        return new File(path).getParent();
    }

    public static int getColorCompat(int colorId) {
        return ContextCompat.getColor(AppContext.appContext, colorId);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * A file name must not be empty nor hold any of \ / : * ? " < > |
     */
    public static boolean isValidFileName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Each forbidden character is looked up in turn, and the first hit returns false, e.g.
        // "a:b".
        for (char c : "\\/:*?\"<>|".toCharArray()) {
            if (name.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the active network is a connected Wi-Fi one; mobile data answers false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
