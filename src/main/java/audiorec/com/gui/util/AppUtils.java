/*
 * Static helpers used across the UI: runtime permission checks and requests, cloud service names,
 * a loyalty flag kept in Prefs, network availability, the append-recording dialog, setting a
 * ringtone, popup menus and picking a random recording. The class has no fields of its own. Its
 * methods read and write Prefs and the PlaybackManager and RecordingManager singletons.
 */
package audiorec.com.gui.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.bussinessLogic.data.WAVFile;
import audiorec.com.gui.dialogs.ContinueRecordingDialog;

import com.audioRec.pro.R;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class AppUtils {

    public static boolean hasRecordPermission(Context context){
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

    }

    public static boolean hasWriteStoragePermission(Context context){
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadStoragePermission(Context context){
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The tag is the request code that comes back to the fragment's onRequestPermissionsResult.
     */
    public static void requestRecordPermission(Fragment fragment, int tag){
        fragment.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                tag);
    }

    /**
     * Write and read storage are requested together, so one result reports both.
     */
    public static void requestStoragePermissions(Fragment fragment, int tag){
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                tag);
    }

    public static void requestReadStoragePermission(Fragment fragment, int tag){
        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, tag);
    }

    public static void requestAllPermissions(Fragment fragment, int tag){
        fragment.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                tag);
    }


    /**
     * Maps a cloud service code to a display name: 0 is Dropbox and 1 is Google Drive. Any other
     * value yields an empty name.
     */
    public static String getCloudServiceName(Context context, int service){
        switch (service){
            case 0:
                return context.getString(R.string.dropbox);
            case 1:
                return context.getString(R.string.google_drive);
            default:
                return "";
        }
    }

    public static boolean isLoyalUser() {
        return Prefs.getInstance().getBoolean("AudioRec_LoyalUser", false);
    }

    /**
     * Marks the user as loyal once at least three recordings have been counted. This method only
     * ever sets the flag to true and never clears it.
     */
    public static void updateLoyaltyStatus(){
        int nrOfRecordings = Prefs.getInstance().getInt("AudioRec_NrOfRecordings", 0);
        long date = Prefs.getInstance().getLong("AudioRec_AppInstallDate", 0L);
        long timeUsed = 0;
        Date currentDate = new Date();
        if (date != 0) {
            timeUsed = Math.abs(currentDate.getTime() - date);
        }
        int daysUsed = (int) (timeUsed / (24 * 60 * 60 * 1000));
        if (nrOfRecordings >= 3) {
            Prefs.getInstance().putBoolean("AudioRec_LoyalUser", true);
        }
    }

    /**
     * On Android M and later, every network the system knows is checked. On older versions only
     * the four listed types are checked. The first network found in the CONNECTED state returns
     * true. Any exception during the check is swallowed and the method returns false.
     */
    public static boolean isNetworkConnected(Context context){
        int[] networkTypes = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_VPN};
        if(audiorec.com.audioreccommons.util.AppUtils.isApiAtLeast(Build.VERSION_CODES.M)){
            try{
                ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = mConnectivityManager.getAllNetworks();
                NetworkInfo networkInfo;
                for(int i = 0; i < networks.length; i++){
                    networkInfo = mConnectivityManager.getNetworkInfo(networks[i]);
                    if(networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED){
                        return true;
                    }
                }
            }catch (Exception e){}
        }else {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkinfo;
                for (int type : networkTypes) {
                    networkinfo = connectivityManager.getNetworkInfo(type);
                    if (networkinfo != null && networkinfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Does nothing when the recording is null. On first use it records the feature flag and sends
     * one event through sendEvent, and later calls skip that step. Any playback in progress is
     * stopped before the dialog opens.
     */
    public static void showAppendDialog(WAVFile lastRecording, FragmentManager manager){
        if(lastRecording != null) {
            boolean isUsingAppend = Prefs.getInstance().getBoolean("IS_USING_APPEND", false);
            if(!isUsingAppend){
                Prefs.getInstance().putBoolean("IS_USING_APPEND", true);
                LabeledText item = new LabeledText("feature", "append");
                audiorec.com.audioreccommons.util.AppUtils.sendEvent(item);
            }
            if(PlaybackManager.getInstance().isPlaying()){
                PlaybackManager.getInstance().stopPlayback();
            }
            ContinueRecordingDialog.newInstance(lastRecording).show(manager, "append_dialog");
        }
    }

    public static void setAsRingtone(Context context, ARRecording recording) {
        // Any exception from RingtoneSetter is printed and turned into the failure toast.
        try {
            RingtoneSetter setter = new RingtoneSetter(context, recording);
            setter.setAsRingtone();
            Toast.makeText(context, context.getString(R.string.ringtone_succedd), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.ringtone_failed), Toast.LENGTH_LONG).show();
        }
    }

    public static void showPopupMenu(Context context , int menuId, View anchorView, PopupMenu.OnMenuItemClickListener listener){
        // Only ids greater than zero are removed, so -1 matches nothing and the full menu is
        // shown.
        showPopupMenuWithout(context, menuId, anchorView, listener, -1);
    }

    public static void showPopupMenuWithout(Context context , int menuId, View anchorView, PopupMenu.OnMenuItemClickListener listener, int... withoutIds){
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.getMenuInflater().inflate(menuId, popupMenu.getMenu());

        for (int i = 0; i < withoutIds.length; i++) {
            if(withoutIds[i] > 0){
                popupMenu.getMenu().removeItem(withoutIds[i]);
            }
        }
        popupMenu.show();
    }

    public static boolean isTablet(){
        return AppContext.appContext.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Returns null for a null or empty list. indexOf gives -1 when the current recording is null
     * or not in the list, so any drawn index is accepted. Otherwise the draw repeats until it
     * differs from the current index. With a single recording the loop does not run, so that
     * recording is returned even if it is the one playing.
     */
    public static ARRecording pickRandomRecording(){
        ARRecording currentRecording = PlaybackManager.getInstance().getCurrentRecording();
        Vector<ARRecording> recordings = RecordingManager.getInstance().getRecordings();

        if (recordings == null || recordings.size() == 0) return null;
        int currentIndex = recordings.indexOf(currentRecording);
        int chosenIndex = new Random().nextInt(recordings.size());
        while (currentIndex == chosenIndex && recordings.size() > 1) {
            chosenIndex = new Random().nextInt(recordings.size());
        }

        return recordings.get(chosenIndex);
    }

     /**
      * Measures upperView with no size limits and takes its bottom edge as its screen y plus its
      * measured height. Returns true when that edge reaches or passes lowerView's top. For
      * example, an upper view at y 100 with height 50 ends at 150, so a lower view at y 140
      * counts. If either value is zero, for example because a view is not yet on screen, the
      * result is false.
      */
     public static boolean isViewAbove( View upperView, View lowerView){
         int[] firstPosition = new int[2];
         int[] secondPosition = new int[2];

         upperView.measure(0,0);
         upperView.getLocationOnScreen(firstPosition);
         lowerView.getLocationOnScreen(secondPosition);

         int topLimit = firstPosition[1] + upperView.getMeasuredHeight();
         int bottomLimit = secondPosition[1];
         return topLimit >= bottomLimit && topLimit != 0 && bottomLimit != 0;
    }
}
