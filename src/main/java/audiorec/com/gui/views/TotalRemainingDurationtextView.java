package audiorec.com.gui.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import audiorec.com.gui.bussinessLogic.control.StorageMonitorController;
import audiorec.com.gui.bussinessLogic.interfaces.RemainingSpaceListener;

import com.audioRec.pro.R;

/**
 * Shows the remaining-size text. onRemainingSpace may be called off the UI thread, since the text is set
 * through a handler.
 */
public class TotalRemainingDurationtextView extends TextView implements RemainingSpaceListener{

    private TextUpdater updater;
	private Handler handler;
	
	public TotalRemainingDurationtextView(Context context) {
		super(context);
		init();
	}

	public TotalRemainingDurationtextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TotalRemainingDurationtextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	// initialization
	private void init() {
		// The Handler binds to the looper of the constructing thread.
		handler = new Handler();
		updater = new TextUpdater();
    }

	/**
	 * This is called on detach and also by the parent's stopListening, so removal can happen
	 * twice.
	 */
	public void unregister() {
		StorageMonitorController.getInstance().removeListener(this);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		StorageMonitorController.getInstance().addListener(this);
	}

	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregister();
	}
	

	@Override
	public void onRemainingSpace(String remaining) { 
        // One updater is shared. If several onRemainingSpace calls land before it runs, only the latest text
        // is shown.
        updater.setPendingText(getContext().getString(R.string.remaining_size_new, remaining));
		handler.post(updater);
	}

    private class TextUpdater implements Runnable {
        private String pendingText;

        public void setPendingText(String text) {
            pendingText = text;
        }

        @Override
        public void run() {
            TotalRemainingDurationtextView.this.setText(pendingText);
        }
    }
}
