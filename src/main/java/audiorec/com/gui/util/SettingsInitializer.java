/*
 * Applies settings at startup. It first turns file naming back on if it was switched off, then
 * reconnects each cloud service whose saved flag says it was connected. initialize runs the two
 * steps in that order.
 */
package audiorec.com.gui.util;

import android.content.Context;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.bussinessLogic.cloud.DropboxService;
import audiorec.com.gui.bussinessLogic.cloud.GoogleDriveService;

import com.audioRec.pro.R;

public class SettingsInitializer {
    private Context context;


    public SettingsInitializer(Context context){
        this.context = context;
    }


    public void initialize(){
        applyNamingDefaults();
        restoreCloudConnections();
    }

    private void applyNamingDefaults(){
        // Because the default is true, a missing key counts as on and nothing is written on a
        // fresh install. Only an explicit false resets both custom naming and date naming to true.
        boolean available = Prefs.getInstance().getBoolean(context.getString(R.string.use_custom_naming_key), true);
        if(!available){
            Prefs.getInstance().putBoolean(context.getString(R.string.use_custom_naming_key), true);
            Prefs.getInstance().putBoolean(context.getString(R.string.use_date_as_name_key), true);
        }
    }

    private void restoreCloudConnections(){
        // Both reconnects use AppContext.appContext rather than the context given to the
        // constructor.
        if(Prefs.getInstance().getBoolean("DROP_BOX_APP_IS_CONNECTED", false))
            DropboxService.getInstance().connect(AppContext.appContext);

        if(Prefs.getInstance().getBoolean("DRIVE_APP_IS_CONNECTED", false)){
            GoogleDriveService.getInstance().connect(AppContext.appContext);
        }
    }
}
