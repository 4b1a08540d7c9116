/*
 * Dropbox settings screen. It shows either a connect panel or a setup panel with upload history,
 * depending on DropboxService. It listens to the service for its whole lifetime, and the connect
 * and disconnect callbacks swap the panels and rebuild the options menu so the logout item
 * matches. onResume completes authentication after the user returns from the Dropbox login flow. A
 * checkbox stores whether uploads wait for Wi-Fi, and turning it off shows a warning.
 */
package audiorec.com.gui.drive;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import audiorec.com.audioreccommons.data.ui.DropboxFilter;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.LoadHistoryTask;
import audiorec.com.gui.adapters.HistoryAdapter;
import audiorec.com.gui.bussinessLogic.cloud.CloudService;
import audiorec.com.gui.bussinessLogic.cloud.DropboxService;
import audiorec.com.gui.dialogs.BaseDialog;
import audiorec.com.gui.dialogs.ConfirmDialog;

import com.audioRec.pro.R;
import com.google.android.gms.common.ConnectionResult;

/**
 * Implements CloudServiceListener so DropboxService can push connection changes to it.
 */
public class CloudStorageFragment extends Fragment implements CloudService.CloudServiceListener {

    private ViewGroup notConnectedLayout;
    private ViewGroup setupPanel;
    private ListView listView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment never gets onCreateOptionsMenu or the menu callbacks below.
        setHasOptionsMenu(true);

        // Registered here and removed in onDestroy(). The two calls must stay paired, or the service keeps
        // calling a gone fragment.
        DropboxService.getInstance().registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DropboxService.getInstance().removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View dropboxView = inflater.inflate(R.layout.fragment_dropbox, container, false);

        bindViews(dropboxView);

        return dropboxView;
    }

    private void bindViews(View view) {
        notConnectedLayout = (ViewGroup) view.findViewById(R.id.cloud_not_connected_layout);
        setupPanel = (ViewGroup) view.findViewById(R.id.setupPanel_Layout);
        listView = (ListView) view.findViewById(R.id.listView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        CheckBox wifi = (CheckBox) view.findViewById(R.id.uploadOverWIFi_checkBox);

        // set default panels
        boolean isConnected = DropboxService.getInstance().isConnected();
        // Exactly one of the two panels is visible at start, chosen by the connection state at
        // view creation time.
        setupPanel.setVisibility(isConnected ? View.VISIBLE : View.GONE);
        notConnectedLayout.setVisibility(!isConnected ? View.VISIBLE : View.GONE);

        // connect to drop box
        Button connectBtn = (Button) notConnectedLayout.findViewById(R.id.connectToDropBox_Button);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connecting needs the activity, which is passed to the service to start the
                // login.
                DropboxService.getInstance().connect(getActivity());
            }
        });

        // upload only on Wifi
        wifi.setChecked(Prefs.getInstance().getBoolean("DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY", true));
        // The listener is attached after setChecked, so loading the stored value does not save it
        // again or show the warning.
        wifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new value is saved before the warning, so it holds even if the user
                // dismisses the dialog.
                Prefs.getInstance().putBoolean("DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY", isChecked);

                if (!isChecked) {
                    // No target fragment is set, so ConfirmDialog finds no callback fragment and
                    // the dialog only informs. This call also overwrites the static dialog id
                    // shared with other confirm dialogs.
                    ConfirmDialog dialog = ConfirmDialog.newInstance(BaseDialog.DialogIdentifier.DialogId.DIALOG_ID_REGULAR);
                    dialog.setTitle(getString(R.string.warning));
                    dialog.setMessage(getString(R.string.upload_over_wifi_only_warning));
                    dialog.show(getActivity().getSupportFragmentManager(), "warning");
                }
            }
        });

        // Runs on every onCreateView, so the list is rebuilt whenever the view is recreated.
        loadItems();
    }

    private void loadItems() {
        DropboxFilter filter = new DropboxFilter();
        HistoryAdapter adapter = new HistoryAdapter(getActivity(), filter);
        // The adapter is attached before the task starts, so the task fills an adapter the list
        // already shows.
        listView.setAdapter(adapter);
        // The filter passed to both adapter and task is a DropboxFilter.
        new LoadHistoryTask(filter, progressBar, adapter).execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // finish Dropbox auth after successfully authenticating
        if (DropboxService.getInstance().isAuthenticated()) {
            // Runs on each resume, so returning from the Dropbox login completes authentication
            // here.
            DropboxService.getInstance().finishAuthentication();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the items already in the menu, so only this fragment's menu is shown.
        if (menu != null) {
            menu.clear();
        }

        inflater.inflate(R.menu.menu_google_drive, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem logout = menu.findItem(R.id.disconnect_from_drive);
        // The logout item shows only while connected. invalidateOptionsMenu in the callbacks makes
        // this run again.
        logout.setVisible(DropboxService.getInstance().isConnected());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isLogoutSelected = item.getItemId() == R.id.disconnect_from_drive;
        if (isLogoutSelected) {
            // Only asks the service to disconnect. The panels change later, when onDisconnected is
            // called.
            DropboxService.getInstance().disconnect();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////
    // region - listener

    @Override
    public void onConnected(CloudService service) {
        notConnectedLayout.setVisibility(View.GONE);
        setupPanel.setVisibility(View.VISIBLE);
        // Rebuilds the menu so onPrepareOptionsMenu shows the logout item.
        getActivity().invalidateOptionsMenu();

        // The message is formatted with the Dropbox name as its argument.
        Toast.makeText(getActivity(), getString(R.string.upload_to_cloud_message,
                this.getString(R.string.dropbox)), Toast.LENGTH_LONG).show();
    }

    /**
     * Left empty, so a failed connection leaves the screen unchanged.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // not used
    }

    @Override
    public void onDisconnected() {
        // The reverse of onConnected: shows the connect panel and rebuilds the menu so the logout
        // item is hidden.
        notConnectedLayout.setVisibility(View.VISIBLE);
        setupPanel.setVisibility(View.GONE);
        getActivity().invalidateOptionsMenu();
    }

    // endregion
    ////////////////////////////////////////////////////////////
}
