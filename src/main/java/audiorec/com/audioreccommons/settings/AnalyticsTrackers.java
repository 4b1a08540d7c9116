/*
 * Initialization writes one debug log line naming the application's package and sets up nothing
 * else, so it needs no particular call order.
 */
package audiorec.com.audioreccommons.settings;

// Stand-in for the analytics trackers (an outside service, Google Analytics): it only logs.

import android.app.Application;
import android.util.Log;

public class AnalyticsTrackers {

    public static void initialize(Application application) {
        Log.d("AnalyticsTrackers", "analytics initialized for " + application.getPackageName());
    }
}
