// Stand-in for Fabric, the crash-reporting host (not served here): it only logs that the kits started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Starts none of the kits and only logs their count, where the real Fabric initializes each
     * kit it is given.
     */
    public static Fabric with(Context context, Object... kits) {
        Log.i("Fabric", "started with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
