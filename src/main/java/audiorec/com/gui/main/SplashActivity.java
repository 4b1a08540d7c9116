/*
 * Splash screen that shows a full-screen layout, profiles recording sample rates on a background
 * task, then opens the main activity. A launch that merely brings an existing task to the front
 * finishes at once without doing any work. System UI is hidden shortly after creation through a
 * delayed runnable. The load task locks the orientation while profiling and restores it before
 * starting AudioRecActivity.
 */
package audiorec.com.gui.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.util.FullscreenHelper;
import audiorec.com.gui.util.SampleRateProbe;

import com.audioRec.pro.R;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity {

	Handler handler = new Handler();
	private FullscreenHelper splashHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the launch only brings an existing task to the front, the splash closes instead of
		// profiling again.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		}else{

	        setContentView(R.layout.splash_screen);
	
	        TextView header = (TextView) findViewById(R.id.textView1);
	        
	        // The helper is created only in the non-finishing branch, but onPostCreate still
	        // schedules hideRunnable, which calls this helper.
	        splashHelper = FullscreenHelper.create(this, findViewById(R.id.main_content), 6);
	        splashHelper.setup();
	        
			try{
				header.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_black.ttf"));
			}catch(Exception ex){
				Log.e(getClass().getName(), ex.getMessage(), ex);
			}
	
			new LoadTask(this).execute();
		
	        // Sets the backup parameters preference to true on every full splash launch.
	        Prefs.getInstance().putBoolean(getString(R.string.backupParametersKey), true);
		}
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		scheduleHide(100);
	}


	private void scheduleHide(int delayMillis) {
		// Removing first keeps at most one pending hide, so repeated calls move the deadline
		// instead of stacking runs.
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, delayMillis);
	}

	Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			splashHelper.hide();
		}
	};

	
	private static class LoadTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Holds the orientation from before locking, so onPostExecute can put it back.
		 */
		private int originalOrientation;

		WeakReference<SplashActivity> activityRef;
		final SplashActivity activity;
		
		
		
		public LoadTask(SplashActivity activity){
			this.activityRef = new WeakReference<SplashActivity>(activity);
			this.activity = activityRef.get();
		}
		
		
		@Override
		protected void onPreExecute() {
			try{
		        originalOrientation = activity.getRequestedOrientation();
			    // Locking the orientation stops a rotation from recreating the activity while the
			    // probe runs.
			    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			super.onPreExecute();
		}

		
		@Override
		protected Void doInBackground(Void... arg0) {
			
	        try {
	            // The probe is given the application context, and any exception from profiling is
	            // printed so the main activity still starts.
	            final SampleRateProbe srProfiler = SampleRateProbe.create(activity.getApplicationContext());
	            srProfiler.profileRecording();
	        } catch (Exception e) {		
	            e.printStackTrace();
	        }  

			return null;
		}

		
		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}

		
		@Override
		protected void onPostExecute(Void result) {
			try{
				// The orientation is restored before the main activity starts, and both steps
				// share one try block, so a failure in the first skips the second.
				activity.setRequestedOrientation(originalOrientation);
				activity.startActivity(new Intent(activity, AudioRecActivity.class));
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			super.onPostExecute(result);
		}
	}

}
