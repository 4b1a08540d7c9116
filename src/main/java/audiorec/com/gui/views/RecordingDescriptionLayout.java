/*
 * Shows the current recording's file name and the remaining storage, which goes to a
 * TotalRemainingDurationtextView child. While attached, the view listens to RecordingController.
 * refreshInfo runs on attach, when the view becomes visible, when a recording starts and on
 * onSettingsChanged. Stop, abort and reset clear the name, and pause and release change nothing.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import audiorec.com.audioreccommons.receivers.SettingsReceiver;
import audiorec.com.audioreccommons.util.RecordingUtils;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.RecordingController;
import audiorec.com.gui.bussinessLogic.interfaces.RecordingStateListener;

import com.audioRec.pro.R;

public class RecordingDescriptionLayout extends LinearLayout implements SettingsReceiver.SettingsListener, RecordingStateListener {

	 private TextView nameView;
	 private TextView descriptionView;
	 private TotalRemainingDurationtextView remainingView;
	 
	public RecordingDescriptionLayout(Context context) {
		super(context);
	}
	
	public RecordingDescriptionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordingDescriptionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Each child is looked up by id. A child that is missing stays null, and every use of it
		// below is null-checked.
		descriptionView = (TextView) findViewById(R.id.recordingDescriptionTextView);
		remainingView = (TotalRemainingDurationtextView) findViewById(R.id.TotalRemainingDurationtextView1);
		nameView = (TextView)findViewById(R.id.recordingNameTextView);
	}

	/**
	 * This also takes the remaining-space child off StorageMonitorController. The child does the
	 * same on its own detach.
	 */
	public void stopListening(){
		RecordingController.getInstance().removeListener(this);
		if(remainingView != null){
			remainingView.unregister();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			RecordingController.getInstance().addListener(this);
			refreshInfo();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isInEditMode()) {
			stopListening();
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		switch(visibility){
			case View.VISIBLE:
				if (!isInEditMode()) {
					refreshInfo();
				}
				break;
			case View.GONE:
			case View.INVISIBLE:
				break;
			default:
				break;
		}
	}
	
	
	public void refreshInfo(){
		if(nameView != null){
			final String filePath = RecordingController.getInstance().getCurrentFilePath();
			if (!TextUtils.isEmpty(filePath)) {
				// A path ending in "/" has no name part and leaves the old text. For example,
				// "/a/rec/" gives lastIndexOf = length - 1, so nothing is set, while
				// "/a/rec/x.wav" becomes "x.wav". A path without "/" gives -1 and is shown whole.
				if ((filePath.lastIndexOf("/")) < (filePath.length() - 1)) {
					nameView.setText(filePath.substring(filePath.lastIndexOf("/") + 1));
				}
			}
		}
		// The formatted remaining length goes straight to the child's onRemainingSpace, which sets the text
		// through its handler.
		if(remainingView != null){
			// aca es donde se calcula el espacio restante
			remainingView.onRemainingSpace(RecordingUtils.formatAvailableSpace(getContext(), PathsFactory.getInstance().getRecordingDir().getAbsolutePath()));
		}
	}

	
	@Override
	public void onRecordingStarted() {
		refreshInfo();
	}

	@Override
	public void onRecordingStopped() {
		// The name is emptied, but the remaining-space text stays as it was.
		if(nameView != null){
			nameView.setText("");
		}
	}

	@Override
	public void onRecordingPaused() {
	}

	@Override
	public void onRelease() {
	}

	@Override
	public void onRecordingAborted() {
		if(nameView != null){
			nameView.setText("");
		}
	}

	@Override
	public void onReset() {
		if(nameView != null){
			nameView.setText("");
		}
	}

	@Override
	public void onSettingsChanged() {
		Log.d(getClass().getName(), "onRecordingSettingsChanged");
		refreshInfo();
	}
	
}
