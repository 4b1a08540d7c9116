/*
 * Application subclass that sets up shared process state when the app starts. It stores itself in
 * a static field so other code can reach the application through getInstance, fills the AppContext
 * fields, and creates the app's manager and controller singletons. It then asks every placed
 * recording widget to refresh, records the first-launch time, marks ad-free builds in preferences,
 * and runs the settings initializer last. Static helpers read the version name, format the author
 * string and tell the pro package apart by its name.
 */
package audiorec.com.gui.main;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.settings.AnalyticsTrackers;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.bussinessLogic.control.AmplitudeMonitor;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.control.RecordingController;
import audiorec.com.gui.bussinessLogic.control.StorageMonitorController;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.services.PlayerServiceConnector;
import audiorec.com.gui.services.RecorderServiceManager;
import audiorec.com.gui.util.SettingsInitializer;
import audiorec.com.gui.widget.RecordingWidgetProvider;

import com.audioRec.pro.R;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class AudioRecApplication extends Application{

    private static final String TAG = AudioRecApplication.class.getName();

    /**
     * Only ADS_FREE is checked here; the field is public and static, so it must be set before
     * onCreate runs to take effect.
     */
    public static BuildType buildType = BuildType.NORMAL;

    private static AudioRecApplication instance;
    public static AudioRecApplication getInstance(){
        return instance;
    }


    public AudioRecApplication() {
        // Assigned in the constructor as well as in onCreate, so getInstance is already non-null
        // before onCreate.
        instance = this;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting starts first so failures in the rest of startup are reported.
        Fabric.with(this, new Crashlytics());

        instance = this;

        AnalyticsTrackers.initialize(this);

        // AppContext is filled before the singletons below are created, so they are constructed
        // after these fields are set.
        AppContext.appContext = getApplicationContext();
        // Application.onCreate runs on the main thread, so this handler posts to the main looper.
        AppContext.mainHandler = new Handler();

        // These getInstance calls are made only to create each singleton eagerly at startup; their
        // results are discarded.
        PlayerServiceConnector.getInstance();
        RecorderServiceManager.getInstance();
        PlaybackManager.getInstance();

        RecordingController.getInstance();
        RecordingManager.getInstance();
        StorageMonitorController.getInstance();

        AmplitudeMonitor.getInstance();
        Prefs.getInstance();


        //App widget
        Intent intent = new Intent(AppContext.appContext, RecordingWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The update broadcast carries the ids of all placed RecordingWidgetProvider widgets, so
        // each one refreshes when the process starts.
        int[] ids = AppWidgetManager.getInstance(AppContext.appContext).getAppWidgetIds(
                new ComponentName(AppContext.appContext, RecordingWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        AppContext.appContext.sendBroadcast(intent);


        // The value -1 means no install date is stored, so the first launch writes the current
        // time and later launches keep it.
        if(Prefs.getInstance().getLong("AudioRec_AppInstallDate", -1)==-1){
            Prefs.getInstance().putLong("AudioRec_AppInstallDate", System.currentTimeMillis());
        }

        // Once the flag is stored as true, this block is skipped, so the custom build event is
        // sent only on the first launch of an ad-free build.
        if(!Prefs.getInstance().getBoolean("AudioRec_AddFree", false)){
            if(buildType == BuildType.ADS_FREE){

                Prefs.getInstance().putBoolean("AudioRec_AddFree", true);

                AppUtils.sendEvent(new LabeledText("customBuild", "customBuild-> " + AppUtils.getDeviceName()));
            }
        }

        new SettingsInitializer(getApplicationContext()).initialize();
    }


    /**
     * Returns an empty string if the package cannot be found; otherwise either the raw versionName
     * or that name formatted into the version string resource.
     */
    public static String getVersion(boolean useLabel) {
        final PackageInfo info;
        try {
            info = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(AudioRecApplication.class.getName(), ex.getMessage(), ex);
            return "";
        }

        if (useLabel) {
            return getInstance().getString(R.string.version, info.versionName);

        } else {
            return info.versionName;
        }
    }


    public static String getAuthor(){
        return getInstance().getString(R.string.author, "Sam Rivers");
    }


    /**
     * Pro is decided purely by a case-insensitive match of the package name, so the same code
     * reports both builds correctly.
     */
    public boolean isProVersion(){
        return "com.audioRec.pro".equalsIgnoreCase(getPackageName());
    }


    public enum BuildType {
        NORMAL,
        BETA,
        ADS_FREE
    }
}
