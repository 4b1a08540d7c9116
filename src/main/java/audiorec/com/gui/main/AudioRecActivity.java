/*
 * Runs the app's main screen: a two-page ViewPager with tabs, a navigation drawer, an optional
 * banner ad, and handlers that turn broadcast callbacks into dialog fragments. initViews (called
 * from onCreate) creates and registers five receivers that call back into this activity, and
 * onDestroy unregisters and clears each of them. Low-storage, error and dialog callbacks do not
 * show UI directly; they pack a title and message into a Bundle and post a Message whose what code
 * selects the dialog in MainHandler or ErrorHandler. The ad fields are shared by setupAds,
 * onResume and onConnectivityChanged, which add, hide, show and reload the banner.
 */
package audiorec.com.gui.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.errors.RecordingError;
import audiorec.com.audioreccommons.receivers.ConnectivityReceiver;
import audiorec.com.audioreccommons.receivers.DialogReceiver;
import audiorec.com.audioreccommons.receivers.ErrorReceiver;
import audiorec.com.audioreccommons.receivers.LowStorageReceiver;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.activities.CloudConfigActivity;
import audiorec.com.gui.bussinessLogic.cloud.CloudServiceManager;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.control.RecordingController;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.dialogs.BaseDialog;
import audiorec.com.gui.dialogs.BaseDialog.DialogIdentifier;
import audiorec.com.gui.dialogs.BaseDialog.DialogIdentifier.DialogId;
import audiorec.com.gui.dialogs.ErrorDialog;
import audiorec.com.gui.dialogs.GainDialog;
import audiorec.com.gui.dialogs.WhatsNewDialog;
import audiorec.com.gui.fileExplorer.ARFileExplorerActivity;
import audiorec.com.gui.playback.PlayerFragment;
import audiorec.com.gui.settings.SettingsActivityNew;
import audiorec.com.gui.settings.aboutUs.AboutUsActivity;
import audiorec.com.gui.util.AppUtils;
import audiorec.com.gui.util.RingtoneSetter;
import audiorec.com.gui.widget.NotificationActionsBroadcast;

import com.audioRec.pro.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

/**
 * Activity for instantiation of recording
 * and recordings playback.
 */ 

public class AudioRecActivity extends AppCompatActivity	implements MainCallbacks {

	/**
	 * Left null by initViews when the layout has no view with this id, which is why the callers
	 * that touch it outside the page listener check for null first.
	 */
	private ViewPager viewPager;
	private PageChangeListener pageChangeListener;

	/**
	 * Parent of the banner; setupAds adds the AdView here and hides the whole container when ads
	 * are off or the device is offline.
	 */
	private ViewGroup adsContainer;
	/**
	 * Most recent banner created by setupAds; onPause, onResume and onDestroy forward the
	 * lifecycle to it.
	 */
	private AdView adView;
	private BannerAdListener adListener;
	
	/**
	 * The first three receivers are registered with LocalBroadcastManager and the last two with
	 * the activity itself, so onDestroy must unregister each through the same manager it was
	 * registered with.
	 */
	private LowStorageReceiver lowStorageReceiver;
	private ErrorReceiver errorReceiver;
	private DialogReceiver dialogReceiver;
	private NotificationActionsBroadcast notificationActionsReceiver;
	private ConnectivityReceiver connectivityReceiver;
	
	/**
	 * Both handlers are built in the constructor, before onCreate, so receiver callbacks that
	 * arrive later always have a handler to post to.
	 */
	private ErrorHandler errorHandler;
	private MainHandler mainHandler;
	
	private ActivityClickListener clickListener;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

    /**
     * Kept public and also passed to the drawer toggle, which draws its hamburger icon in this
     * toolbar.
     */
    public Toolbar toolbar;

    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper;
     * activities are created on the main thread, so handleMessage runs where dialog fragments can
     * be shown.
     */
    public AudioRecActivity() {
		this.errorHandler = new ErrorHandler(this);
		this.mainHandler = new MainHandler(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window and every view inflated afterwards
        // use the no-action-bar theme that lets the toolbar act as the action bar.
        setTheme(R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);

        // With a no-action-bar theme and no toolbar installed yet, getSupportActionBar can return
        // null here, hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setElevation(0f);
            }
        }

		setContentView(R.layout.main_screen);

        setTitle("");

		// initViews installs the toolbar as the support action bar, and the two
		// getSupportActionBar calls below depend on that having happened.
		initViews(savedInstanceState);

        toolbar = (Toolbar) findViewById(R.id.acb_toolbar);
        // The same toolbar is handed to the drawer toggle so the drawer indicator appears in it.
        setupDrawer(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

        boolean splashShown = false;
        // Below API 23, the splash activity is launched and this instance finished until the
        // backup-parameters preference becomes true; splashShown then stops the what's-new dialog
        // from opening on a finishing activity.
        if (!audiorec.com.audioreccommons.util.AppUtils.isApiAtLeast(23) && !Prefs.getInstance().getBoolean(getString(R.string.backupParametersKey), false)) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            splashShown = true;
        }

        // The flag is stored before the dialog is shown, so the dialog appears only once even if
        // it is dismissed or the activity is recreated.
        if (!splashShown && !Prefs.getInstance().getBoolean("trim_feature_shown", false)) {
            Prefs.getInstance().putBoolean("trim_feature_shown", true);
            showWhatsNewDialog();
        }

        // A launch intent with the PLAY action starts playback and moves to page 1, the page whose
        // screen view initViews reports under the PlayerFragment name.
        if (getIntent() != null && getIntent().getAction() != null
                && getIntent().getAction().equals("com.audioRec.PLAY")) {
            PlaybackManager.getInstance().togglePlayback(true);
            if (viewPager != null) {
                viewPager.setCurrentItem(1, true);
            }
        }
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// Reached when the activity already exists, for example when the low-storage notification
		// built in onLowStorage is tapped and delivers its intent here.
		if (intent != null) {
			if (intent.hasExtra("AudioRec_LowStorageSpaceIntent")) {
				// An intent whose low-storage extra is present but false does nothing, because the
				// PLAY check sits in the else branch of hasExtra.
				if (intent.getBooleanExtra("AudioRec_LowStorageSpaceIntent", false) == true) {

					final String dialogTitle = getString(R.string.low_disk_space_title);
					// The body text always states 10 MB, whatever threshold the receiver reported.
					final String dialogMessage = getString(R.string.low_disk_space_body, "10 MB");

					// show low storage dialog
					try {
						Bundle bundle = new Bundle();
						bundle.putString("DialogTitle", dialogTitle);
						bundle.putString("DialogMessage", dialogMessage);

						Message message = new Message();
						// Code 1235 makes MainHandler show a NotificationDialogFragment, whose OK
						// button also cancels the low-storage notification.
						message.what = 1235;
						message.setData(bundle);

						mainHandler.sendMessage(message);

					} catch (Exception e) {
						Log.e(getClass().getName(), e.getMessage(), e);
					}
				}
			}
			else if (intent != null && intent.getAction() != null && intent.getAction().equals("com.audioRec.PLAY")) {
				PlaybackManager.getInstance().setCurrentRecording(RecordingManager.getInstance().getFirst());
				PlaybackManager.getInstance().togglePlayback(true);
				if (viewPager != null) {
					viewPager.setCurrentItem(1, true);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.d(AudioRecActivity.class.getName(), "onDestroy() -> " + AudioRecActivity.class.getName());

		// Each receiver is unregistered through the manager it was registered with in initViews; a
		// mismatch would throw IllegalArgumentException.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(lowStorageReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(errorReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dialogReceiver);

		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(notificationActionsReceiver);

		// Clearing the listeners drops each receiver's reference to this activity; the
		// notification-actions receiver was never given a listener, so it has none to clear.
		lowStorageReceiver.clearListener();
		errorReceiver.clearListener();
		dialogReceiver.clearListener();
		connectivityReceiver.clearListener();
		
		// The listener was only added when a ViewPager exists, so removal is guarded the same way.
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(pageChangeListener);
		}
		
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		// The banner is paused before super.onPause and resumed after super.onResume, so it runs
		// only while the activity is in the foreground.
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}

		// The container's children are scanned for an AdView, and setupAds runs only when none is
		// found, so repeated resumes never stack a second banner.
		if (shouldShowAds() == true && adsContainer != null) {
			boolean hasAdView = false;
			for (int i = 0; i < adsContainer.getChildCount(); i++) {
				View child = adsContainer.getChildAt(i);
				if (child instanceof AdView) {
					hasAdView = true;
					break;
				}
			}
			
			if (hasAdView == false) {
				setupAds();
			}
		}

		// The header is rebuilt on every resume so a cloud connection made in another activity
		// shows up in the drawer subtitle.
		updateDrawerHeader();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// syncState runs again after state restoration so the toolbar indicator matches whether
		// the drawer came back open or closed.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle must see configuration changes to refresh its indicator, for example after a
		// rotation handled without recreating the activity.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	private void initViews(final Bundle savedInstanceState) {
		// Hardware volume keys adjust the music stream while this screen is visible, which is the
		// stream used for playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// toolbar
		setSupportActionBar((Toolbar) findViewById(R.id.acb_toolbar));
		
		// Null when the layout has no pager; the adapter, tab setup and page listener are then all
		// skipped.
		viewPager = findViewById(R.id.viewPager) != null ? (ViewPager) findViewById(R.id.viewPager) : null;
		if (viewPager != null) {
			MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(adapter);

			pageChangeListener = new PageChangeListener(this);
			viewPager.addOnPageChangeListener(pageChangeListener);

			TabLayout tabLayout = (TabLayout)findViewById(R.id.toolbar_tabLayout);
			// The tab layout is assumed to exist whenever the pager does; its tabs follow the
			// adapter's pages.
			tabLayout.setupWithViewPager(viewPager);
		}

		adsContainer = (ViewGroup)findViewById(R.id.adsContainer);
		// The listener is created before setupAds, which attaches it to the new banner.
		adListener = new BannerAdListener(this);
		setupAds();
		
		clickListener = new ActivityClickListener(this);
		
		lowStorageReceiver = new LowStorageReceiver();
		lowStorageReceiver.setListener(this);
		// Local broadcasts reach only receivers in this app's process; the action strings must
		// match those used by the senders.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(lowStorageReceiver, new IntentFilter("ACTION_LOW_STORAGE"));

		errorReceiver = new ErrorReceiver();
		errorReceiver.setListener(this);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(errorReceiver, new IntentFilter("AUDIO_REC_ERRORS"));

		dialogReceiver = new DialogReceiver();
		dialogReceiver.setListener(this);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(dialogReceiver, new IntentFilter("AUDIO_REC_DIALOG"));

		notificationActionsReceiver = new NotificationActionsBroadcast();

		// Six notification actions (pause, stop and resume of the recorder, and next, pause and
		// previous for the player) are handled by one receiver registered on the activity.
		IntentFilter notificationActionsFilter = new IntentFilter("act_pause_recorder");
		notificationActionsFilter.addAction("act_stop_recorder");
		notificationActionsFilter.addAction("act_resume_recorder");
		notificationActionsFilter.addAction("act_next");
		notificationActionsFilter.addAction("act_pause_player");
		notificationActionsFilter.addAction("act_previous");
		registerReceiver(notificationActionsReceiver, notificationActionsFilter);

		connectivityReceiver = new ConnectivityReceiver();
		connectivityReceiver.setListener(this);
		// The system connectivity broadcast drives onConnectivityChanged, which uploads pending
		// recordings and shows or hides the banner.
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


		if (viewPager != null) {
			// Bundle.getInt returns 0 when the key is missing, so a fresh start counts as tab 0
			// and reports the recorder screen; a restored value of 1 reports the player screen.
			int currentTab = 0;
			if (savedInstanceState != null) {
				currentTab = savedInstanceState.getInt("activeTab");
			}
			
			if (currentTab == 0) {
				audiorec.com.audioreccommons.util.AppUtils.sendScreenView("RecorderFragment");
			}
			else {
				audiorec.com.audioreccommons.util.AppUtils.sendScreenView(PlayerFragment.class.getSimpleName());
			}
		}
	}

    /**
     * Builds the drawer toggle, routes drawer item taps to onNavigationItemSelected, and fills the
     * header once; onResume refreshes the header later.
     */
    private void setupDrawer(Toolbar toolbar) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        // This first sync happens before the view state is restored; onPostCreate syncs again
        // afterwards.
        drawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        updateDrawerHeader();
    }

    private void updateDrawerHeader() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Header index 0 is the first header view of the navigation view; its two TextViews are
        // rewritten on every call.
        View headerView = navigationView.getHeaderView(0);

        TextView titleTextView = (TextView) headerView.findViewById(R.id.drawerTitle_textView);
        titleTextView.setText("AudioRec");

        String subTitle = getString(R.string.version_plain);
        subTitle += " " + AudioRecApplication.getVersion(false);

        // When a service is connected, the subtitle is replaced entirely, so the version text is
        // no longer shown; with -1 it stays as the version label and number.
        int serviceType = CloudServiceManager.getInstance().getConnectedServiceType();
        // -1 means no cloud service is connected
        if (serviceType != -1) {
            subTitle = getString(R.string.connected_to_cloud,
                    AppUtils.getCloudServiceName(this, serviceType));
        }

        TextView subTitleTextView = (TextView) headerView.findViewById(R.id.drawerSubTitle_textView);
        subTitleTextView.setText(subTitle);
    }
	
	/**
	 * Either hides the container when ads are off, or creates a banner, adds it and requests an
	 * ad; callers rely on it never throwing, since every exception is caught below.
	 */
	private void setupAds() {
		try {
			if (adsContainer != null) {
				if (shouldShowAds() == false) {
					// no ads for PRO or ad free users
					adsContainer.setVisibility(View.GONE);
				}
				else {

					// Portrait uses the fixed BANNER size, while landscape uses SMART_BANNER,
					// which adapts its width to the screen.
					int orientation = this.getResources().getConfiguration().orientation;
					AdSize adSize = AdSize.BANNER;
					if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
						adSize = AdSize.SMART_BANNER;
					}

					// Each call creates a new AdView and overwrites the field, which is why
					// onResume first checks for an existing AdView child before calling again.
					adView = new AdView(this);
					adView.setAdUnitId(getString(R.string.add_unit_id));
					adView.setAdSize(adSize);
					adView.setAdListener(adListener);

					adsContainer.addView(adView);

					// Requests from the emulator and from the device ids in the add_test_devices
					// string are marked as test traffic.
					AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice(getString(R.string.add_test_devices))
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.build();
					adView.loadAd(adRequest);

					// The ad is still requested while offline, but the container is hidden;
					// onConnectivityChanged makes it visible again and reloads when the network
					// returns.
					if (AppUtils.isNetworkConnected(this) == false) {
						adsContainer.setVisibility(View.GONE);
					}
				}
			}
		}
		catch (Exception e) {
			// Ad setup failures are logged and reported to Crashlytics instead of stopping
			// activity creation.
			Log.e(AudioRecActivity.class.getName(), e.getMessage(), e);
			Crashlytics.logException(e);
		}
	}
	
	private boolean shouldShowAds() {
		// Ads show only when the ad-free preference is false (also the default when it has never
		// been written) and the build is not the pro version.
		return Prefs.getInstance().getBoolean("AudioRec_AddFree", false) == false && AudioRecApplication.getInstance().isProVersion() == false;
	}
	
	/**
	 * Only onAdOpened has an effect, sending an ad_click analytics event; load results are left to
	 * the AdView.
	 */
	private static class BannerAdListener extends com.google.android.gms.ads.AdListener {

		WeakReference<AudioRecActivity> activityRef;
		final AudioRecActivity activity;
		
		public BannerAdListener(AudioRecActivity activity) {
			activityRef = new WeakReference<AudioRecActivity>(activity);
			this.activity = activityRef.get();
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode) {
			switch (errorCode) {
				default:
					return;
			}
		}
		
		@Override
		public void onAdLoaded() {
			
		}
		
		@Override
		public void onAdOpened() {
			super.onAdOpened();
			audiorec.com.audioreccommons.util.AppUtils.sendEvent(new LabeledText("ad_click", "main_ad"));
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The menu info's list position is used directly as an index into RecordingManager's
		// recordings, so the list behind the context menu must be in the same order.
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final ARRecording selectedRecording = RecordingManager.getInstance().getRecordings().get(menuInfo.position);
		
		if (item.getItemId() == R.id.item_delete) {
			// removeRecording reports success as a boolean, and the toast reflects it.
			if (RecordingManager.getInstance().removeRecording(selectedRecording) == true) {
				Toast.makeText(this, getString(R.string.deletion_succedded), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(this, getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
			}

			return true;
		}
		
		if (item.getItemId() == R.id.item_set_as_ringtone) {
			try {
				// Any exception from building or applying the ringtone is caught, and a failure
				// toast is shown instead.
				RingtoneSetter ringtoneSetter = new RingtoneSetter(this, selectedRecording);
				ringtoneSetter.setAsRingtone();
				Toast.makeText(this, getString(R.string.ringtone_succedd), Toast.LENGTH_LONG).show();
			}
			catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.ringtone_failed), Toast.LENGTH_LONG).show();
			}

			return true;
		}
		
		if (item.getItemId() == R.id.item_share) {
			Uri path = selectedRecording.getUri();

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, path);
			shareIntent.setType("audio/*");
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
			
			return true;
		}

		// Menu items not handled here fall through to the default handling.
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (viewPager != null) {
			// The current page is read back as activeTab in initViews to pick which screen view to
			// report.
			outState.putInt("activeTab", viewPager.getCurrentItem());
		}
		
		outState.putBoolean("AudioRec_ActivityRotating", true);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed() {
		// Back presses are consumed in priority order: close an open drawer, then go from page 1
		// to page 0, then let the first page's fragment decide, and only then finish.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
			return;
		}

		if (viewPager != null && viewPager.getCurrentItem() == 1) {
			// move back to first fragment
			viewPager.setCurrentItem(0, true);
			return;
		}

		// let the first fragment handle the back press
		boolean handled = false;
		if (viewPager != null) {
			MainPagerAdapter pagerAdapter = (MainPagerAdapter)viewPager.getAdapter();
			// The adapter is assumed to always return a BaseFragment at index 0 here, since
			// handleBackPress is called on it without a null check.
			BaseFragment firstFragment = (BaseFragment)pagerAdapter.getFragmentAt(0);

			handled = firstFragment.handleBackPress();
		}

		if (handled == false) {
			// When nothing is playing, the player service is stopped before the default back
			// behavior; ongoing playback keeps its service.
			if (PlaybackManager.getInstance().isPlaying() == false) {
				PlaybackManager.getInstance().stopPlayerService();
			}
			super.onBackPressed();
		}

	}
	
	@Override
	public void onLowStorage(String threshold) {
		// Shows the low-storage dialog through MainHandler, posts a notification that reopens this
		// activity, then stops recording; the logged threshold does not change the 10 MB shown to
		// the user.
		Log.w(getClass().getName(), "LOW DISK SPACE !!!!!! Under " + threshold + " Will STOP recording!!!");

		final String dialogTitle = getString(R.string.low_disk_space_title);
		final String dialogMessage = getString(R.string.low_disk_space_body, "10 MB");

		// show low storage dialog
		try {
			Bundle bundle = new Bundle();
			bundle.putString("DialogTitle", dialogTitle);
			bundle.putString("DialogMessage", dialogMessage);

			Message message = new Message();
			// Code 1235 selects the notification dialog, whose OK button cancels notification 120
			// posted below.
			message.what = 1235;
			message.setData(bundle);

			mainHandler.sendMessage(message);

		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage(), e);
		}

		//creating notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.mipmap.ic_launcher)
		.setContentTitle(dialogTitle)
		.setContentText(dialogMessage)
		.setTicker(dialogMessage)
		.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		// The extra set here is what onNewIntent checks to show the same low-storage dialog when
		// the notification is tapped.
		Intent resultNotificationIntent = new Intent(this, AudioRecActivity.class);
		resultNotificationIntent.putExtra("AudioRec_LowStorageSpaceIntent", true);

		// TaskStackBuilder adds this activity's declared parent stack; FLAG_UPDATE_CURRENT with
		// request code 0 reuses one PendingIntent and updates its extras.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(AudioRecActivity.class);
		stackBuilder.addNextIntent(resultNotificationIntent);
		PendingIntent resultPendingIntent =
		stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		    
	    ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(120, mBuilder.build());

		// Recording is stopped only after the dialog is queued and the notification is posted, so
		// the user is told why it ended.
		RecordingController.getInstance().stopRecording();
	}
	
	@Override
	public void onConnectivityChanged(boolean disconnected) {
		// Pending recordings are uploaded only when the network has come back and a cloud service
		// is connected.
		if (disconnected == false && CloudServiceManager.getInstance().hasConnectedService() == true) {
			CloudServiceManager.getInstance().uploadPendingRecordings();
		}
		// While ads are enabled, losing the network hides a visible container, and regaining it
		// shows a hidden container and requests a fresh ad into the existing banner.
		if (shouldShowAds() == true) {
			try {
				if (disconnected == true) {
					if (adsContainer != null && adsContainer.getVisibility() == View.VISIBLE) {
						adsContainer.setVisibility(View.GONE);
					}
				}
				else {
					if (adsContainer != null && adsContainer.getVisibility() == View.GONE) {
						adsContainer.setVisibility(View.VISIBLE);

						AdRequest adRequest = new AdRequest.Builder()
							.addTestDevice(getString(R.string.add_test_devices))
							.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
							.build();
						adView.loadAd(adRequest);
					}
				}
			}
			catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
	}

	@Override
	public void onError(RecordingError recordingError) {
		try {
			// Only errors that carry a user message and come from SourceScreenTabsActivity become
			// a dialog; all other errors are dropped.
			if (recordingError.hasUserMessage() == true && recordingError.getSource() == RecordingError.ErrorSource.SourceScreenTabsActivity) {

				Bundle bundle = new Bundle();
				bundle.putString("DialogMessage", recordingError.getUserMessage());

				Message message = new Message();
				// Code 1234 on errorHandler opens an ErrorDialog containing only the message, with
				// no title.
				message.what = 1234;
				message.setData(bundle);

				errorHandler.sendMessage(message);
			}
		}
		catch (Exception e) {
			// A failure while queuing the dialog logs the original recording error, not the
			// exception raised by the queuing.
			Log.e(getClass().getName(), recordingError.getMessage(), recordingError);
		}
	}
	
	@Override
	public void showDialog(String title, String message, int what) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("DialogMessage", message);
			bundle.putString("DialogTitle", title);

			Message msg = new Message();
			msg.what = what;
			msg.setData(bundle);

			mainHandler.sendMessage(msg);

		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage(), e);
		}
	}

	@Override
	public void onDialogAction(DialogInterface dialog, int which, DialogId dialogId) {
		// The dialog is dismissed for every id before the id-specific handling runs.
		dialog.dismiss();

		switch (dialogId) {
			// Closing the what's-new dialog stores the installed versionCode under
			// last_version_code in the default shared preferences.
			case DIALOG_ID_WHATS_NEW:
				try {
					final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					PackageInfo pInfo = AudioRecActivity.this.getPackageManager().getPackageInfo(AudioRecActivity.this.getPackageName(), PackageManager.GET_ACTIVITIES);
					final SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putLong("last_version_code", pInfo.versionCode);
					editor.commit();
				}
				catch (Exception e) {
					Log.e(this.getClass().getName(), e.getMessage(), e);
				}
				break;
			default:
				break;
		}
	}
	
	private void showWhatsNewDialog() {
		// The identifier's string form serves as the fragment tag, so each dialog id gets a stable
		// tag in the fragment manager.
		DialogIdentifier dialogIndentifier = new DialogIdentifier(DialogId.DIALOG_ID_WHATS_NEW);
		
		WhatsNewDialog dialog = new WhatsNewDialog();
		dialog.show(getSupportFragmentManager(), dialogIndentifier.toString());
	}
	
	
	/**
	 * Selecting a page calls initViews on that page's fragment and updateContent on the other;
	 * either fragment may be null if the adapter has not created it yet.
	 */
	private static class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		WeakReference<AudioRecActivity> activityRef;
		final AudioRecActivity activity;
		
		public PageChangeListener(AudioRecActivity activity) {
			activityRef = new WeakReference<AudioRecActivity>(activity);
			this.activity = activityRef.get();
		}
		
		@Override
		public void onPageSelected(int position) {
			BaseFragment firstFragment = (BaseFragment)((MainPagerAdapter)activity.viewPager.getAdapter()).getFragmentAt(0);
			BaseFragment secondFragment = (BaseFragment)((MainPagerAdapter)activity.viewPager.getAdapter()).getFragmentAt(1);

			if (position == 0) {
				if (firstFragment != null) {
					firstFragment.initViews();
				}

				if (secondFragment != null) {
					secondFragment.updateContent();
				}
			}
			else {
				if (firstFragment != null) {
					firstFragment.updateContent();
				}

				if (secondFragment != null) {
					secondFragment.initViews();
				}
			}
		}
	}


	/**
	 * Handles only code 1234, showing an ErrorDialog; other codes are ignored.
	 */
	private static class ErrorHandler extends Handler {
		WeakReference<AudioRecActivity> activityRef;
		final AudioRecActivity activity;
		
		public ErrorHandler(AudioRecActivity activity) {
			activityRef = new WeakReference<AudioRecActivity>(activity);
			this.activity = activityRef.get();
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1234:{
					Bundle bundle = msg.getData();
					if (bundle == null) {
						break;
					}

					String message = bundle.getString("DialogMessage");
					// A missing or empty message means there is nothing to show, so no dialog is
					// opened.
					if (message == null || "".equals(message)) {
						// no message, no need to open error dialog
						break;
					}

					DialogIdentifier dialogIndentifier = new DialogIdentifier(DialogId.DIALOG_ID_ERROR);
					ErrorDialog dialog = ErrorDialog.newInstance(message);

					try {
						// Exceptions from showing the dialog, for example after the activity state
						// has been saved, are printed instead of being rethrown.
						dialog.show(activity.getSupportFragmentManager(), dialogIndentifier.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	/**
	 * Dispatches the three dialog codes sent by showDialog, onLowStorage and onNewIntent; each
	 * case builds a dialog fragment and shows it on the main thread.
	 */
	private static class MainHandler extends Handler {
		WeakReference<AudioRecActivity> activityRef;
		final AudioRecActivity activity;
		
		public MainHandler(AudioRecActivity activity) {
			activityRef = new WeakReference<AudioRecActivity>(activity);
			this.activity = activityRef.get();
		}
		
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				// Code 1236 needs no bundle, since the gain dialog is created without a title or
				// message.
				case 1236:{
					DialogIdentifier dialogIndentifier = new DialogIdentifier(DialogId.DIALOG_ID_GAIN);
					BaseDialog dialog = GainDialog.newInstance();

					try {
						dialog.show(activity.getSupportFragmentManager(), dialogIndentifier.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
				
				// Code 1234 shows a plain BaseDialog with the bundle's title and message; a null
				// title still passes the message check.
				case 1234: {
					Bundle bundle = msg.getData();
					if (bundle == null) {
						break;
					}

					String message = bundle.getString("DialogMessage");
					String title = bundle.getString("DialogTitle");
					if (message == null || "".equals(message)) {
						// no message, no need to open dialog
						break;
					}

					DialogIdentifier dialogIndentifier = new DialogIdentifier(DialogId.DIALOG_ID_REGULAR);
					BaseDialog dialog = BaseDialog.newInstance(title, message);

					try {
						dialog.show(activity.getSupportFragmentManager(), dialogIndentifier.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// Code 1235 has the same checks as 1234 but builds a NotificationDialogFragment,
				// so confirming also clears the low-storage notification.
				case 1235: {
					Bundle bundle = msg.getData();
					if (bundle == null) {
						break;
					}

					String message = bundle.getString("DialogMessage");
					String title = bundle.getString("DialogTitle");
					if (message == null || "".equals(message)) {
						// no message, no need to open dialog
						break;
					}

					DialogIdentifier dialogIndentifier = new DialogIdentifier(DialogId.DIALOG_ID_REGULAR);
					BaseDialog dialog = NotificationDialogFragment.newNotificationInstance(title, message);
					try {
						dialog.show(activity.getSupportFragmentManager(), dialogIndentifier.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	}


	private static class ActivityClickListener implements View.OnClickListener {

		WeakReference<AudioRecActivity> activityRef;
		final AudioRecActivity activity;
		
		public ActivityClickListener(AudioRecActivity activity) {
			activityRef = new WeakReference<AudioRecActivity>(activity);
			this.activity = activityRef.get();
		}

		@Override
		public void onClick(View v) {
			handleClick();
		}
		
		private void handleClick() {
		}
	}
	
	/**
	 * Shows a title and message dialog whose OK button also cancels notification 120, the id used
	 * by onLowStorage.
	 */
	public static class NotificationDialogFragment extends BaseDialog {

		public static NotificationDialogFragment newNotificationInstance(String title, String message) {
			NotificationDialogFragment dialogFrg = new NotificationDialogFragment();

			Bundle args = new Bundle();
			// Arguments survive fragment recreation, so the dialog can be rebuilt after a
			// rotation.
			args.putString("title_key", title);
			args.putString("message_key", message);
			dialogFrg.setArguments(args);

			return dialogFrg;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = createBuilder();
			// The title and message fields come from BaseDialog; a null one is left out of the
			// alert rather than shown as empty.
			if (title != null) {
				builder.setTitle(title);
			}
			
			if (message != null) {
				builder.setMessage(message);
			}

			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The id passed to cancel must match the id used in onLowStorage's notify
					// call, or the notification would stay.
					NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(120);
				}
			});
			return builder.create();
		}
	}

	/**
	 * Only indexes from 0 up to one less than the pager's child view count are accepted; -1 and
	 * larger values are ignored.
	 */
	public void selectTab(int tab) {
		if (tab > -1 && tab < viewPager.getChildCount()) {
			viewPager.setCurrentItem(tab, true);
		}
	}
	
	@Override
	public void onPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		if (viewPager != null) {
			BaseFragment secondFragment = (BaseFragment)((MainPagerAdapter)viewPager.getAdapter()).getFragmentAt(1);
			
			if (secondFragment != null) {
				if (secondFragment instanceof PlayerFragment) {
					((PlayerFragment)secondFragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				else {
					// otherwise check the first fragment
					BaseFragment firstFramgent = (BaseFragment)((MainPagerAdapter)viewPager.getAdapter()).getFragmentAt(0);
					if (firstFramgent != null && firstFramgent instanceof PlayerFragment) {
						((PlayerFragment)firstFramgent).onRequestPermissionsResult(requestCode, permissions, grantResults);
					}
				}
			}
		}
	}

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Ids not matched below still close the drawer and report the item as handled.
        int id = item.getItemId();

        if (id == R.id.nav_settings) {
            openSettings();
        }
        else if (id == R.id.nav_recs_folder) {
            openRecordingsFolder();
        }
        else if (id == R.id.nav_cloud) {
            openCloud();
        }
        else if (id == R.id.nav_about) {
            openAbout();
        }
        else if (id == R.id.nav_remnove_ads) {
            removeAds();
        }
        else if (id == R.id.nav_join_beta_testing) {
            joinBetaTesting();
        }
        else if (id == R.id.nav_share_audiorec) {
            shareApp();
        }
        else if (id == R.id.nav_rate_us) {
            rateApp();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivityNew.class));
    }

    private void openRecordingsFolder() {
        Intent intent = new Intent(this, ARFileExplorerActivity.class);
        intent.putExtra("SET_RESULT_FOR_PARENT", false);
        // The file explorer opens at the absolute path of the recordings directory and is told not
        // to return a result.
        intent.putExtra("StartPathKey", PathsFactory.getInstance().getRecordingDir().getAbsolutePath());
        startActivity(intent);
    }

    private void openCloud() {
        startActivity(new Intent(this, CloudConfigActivity.class));
    }

    private void openAbout() {
        startActivity(new Intent(this, AboutUsActivity.class));
    }

    private void removeAds() {
        try {
            // The store-app URI is tried first; if no app can handle it, the web page for the same
            // listing is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.audioRec.pro")));
        }
        catch(ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.audioRec.pro")));
        }
    }

    private void joinBetaTesting() {
        // Pro users get an info dialog about beta enrolment; other users are sent to a web page.
        if (((AudioRecApplication)getApplication()).isProVersion() == true) {
            BaseDialog dialog = BaseDialog.newInstance(
                    getString(R.string.info),
                    getString(R.string.ask_for_beta_enrolment));
            dialog.show(getSupportFragmentManager(), "beta_testing_dialog");
        }
        else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beta.example/community")));
            }
            catch(ActivityNotFoundException anfe) {
                // in case no browser is installed
            }
        }
    }

    private void shareApp() {
        // The shared store link matches the installed edition, pro or free.
        final String textToShare = AudioRecApplication.getInstance().isProVersion() == true ?
                "http://play.google.com/store/apps/details?id=com.audioRec.pro" :
                "http://play.google.com/store/apps/details?id=com.audioRec";

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        shareIntent.setType("text/plain");

        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_audiorec)));
            // The share event is sent only when the chooser was started without an exception.
            audiorec.com.audioreccommons.util.AppUtils.sendEvent(new LabeledText("promotion", "share", "share"));
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
    }

    private void rateApp() {
        // Only the free branch sends the rate event, and only when the store app opened; the web
        // fallback sends no event.
        if (AudioRecApplication.getInstance().isProVersion()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.audioRec.pro")));
            }
            catch(ActivityNotFoundException anfe) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.audioRec.pro")));
            }

        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.audioRec")));
                audiorec.com.audioreccommons.util.AppUtils.sendEvent(new LabeledText("promotion", "rate", "rate"));
            }
            catch(ActivityNotFoundException anfe) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.audioRec")));
            }
        }
    }
}
