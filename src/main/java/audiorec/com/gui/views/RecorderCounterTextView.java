/*
 * Shows the elapsed recording time. A background CounterRunnable refreshes it about once a second
 * and posts the text to the UI thread through a Handler. While attached, the view listens to
 * RecordingController. A start begins or resumes the counter, a pause parks its thread, and stop,
 * abort, release and reset end the thread and show zero. Visibility also drives the counter:
 * hiding the view pauses it, and showing it during a recording starts or resumes it. A stopped
 * runnable is never resumed; startCounter creates a new one.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.bussinessLogic.control.RecordingController;
import audiorec.com.gui.bussinessLogic.interfaces.RecordingStateListener;

import com.audioRec.pro.R;

import java.lang.ref.WeakReference;

public class RecorderCounterTextView extends TextView implements RecordingStateListener {


    private int textColor;
    private Handler handler;
    private CounterRunnable counterThread;

    public RecorderCounterTextView(Context context) {
        // The application context, not the given one, is passed to TextView. getContext and the
        // theme used to read attributes therefore come from the application.
        super(context.getApplicationContext());
        if (!isInEditMode()) {
            applyAttributes(null);
        }
    }

    public RecorderCounterTextView(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        if (!isInEditMode()) {
            applyAttributes(attrs);
        }
    }

    public RecorderCounterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context.getApplicationContext(), attrs, defStyle);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.RecorderCounterTextView, 0, 0);
            try {
                textColor = a.getColor(R.styleable.RecorderCounterTextView_counterTextColor, 0);
            } finally {
                a.recycle();
            }
            if (textColor != 0) {
                setTextColor(textColor);
            }
        }
        // The handler is created in the constructor, so it is bound to the thread that builds the
        // view, and setTimeText posts to it. If a recording is already running, the counter starts
        // at once.
        handler = new Handler();
        if (RecordingController.getInstance().isRecording()) {
            startCounter();
        }
	}
	
	public void stopCounter() {
        // On detach the view unregisters and the thread is stopped. Counting starts again only
        // after a later start event or a visibility change to VISIBLE during a recording.
        RecordingController.getInstance().removeListener(this);
		if(counterThread != null){
            counterThread.stop();
        }
    }
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        if (!isInEditMode()) {
            RecordingController.getInstance().addListener(this);
        }
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        if (!isInEditMode()) {
            stopCounter();
        }
	}

	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Hiding the view only pauses the thread and keeps it alive. Showing the view again
		// resumes the same runnable instead of creating a new one.
		switch(visibility){
			case View.VISIBLE:
                if (RecordingController.getInstance().isRecording()) {
                    startCounter();
                }
				break;
			case View.GONE:
            case View.INVISIBLE:
                if (counterThread != null) {
                    counterThread.pause();
                }
				break;
			default:
				break;
		}
	}

	private void startCounter() {
        // There are three cases. A missing or stopped runnable is replaced by a new one, a paused
        // one is resumed, and a running one is left alone, so repeated calls start no extra
        // threads.
        if (counterThread == null || counterThread.stopped) {
            counterThread = new CounterRunnable(this);
            // counterThread is assigned before the thread is started from a posted message. A call
            // made in between finds it neither stopped nor paused and does nothing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(counterThread).start();
                }
            }, 0);
        } else if (counterThread.paused) {
            counterThread.resume();
        }
    }


    private static class CounterRunnable implements Runnable {

        final RecorderCounterTextView view;
        WeakReference<RecorderCounterTextView> viewRef;

        public CounterRunnable(RecorderCounterTextView view) {
            viewRef = new WeakReference<RecorderCounterTextView>(view);
            this.view = viewRef.get();
        }

        private final Object lock = new Object();
        /**
         * Both flags are volatile because the UI thread writes them and the counter loop reads
         * them on its own thread.
         */
        private volatile boolean paused = false;
        private volatile boolean stopped = false;

        @Override
        public void run() {
            // A stop is seen only at the next loop check. A thread that is in its sleep leaves the
            // loop up to 1 s after stop, because nothing interrupts the sleep.
            while (!stopped) {
                if (!paused) {
                    try {
                        // The text comes from getElapsedTime formatted as a duration, refreshed
                        // and then followed by a 1 s sleep.
                        view.setTimeText(AppUtils.formatElapsed(RecordingController.getInstance().getElapsedTime()));
                        Thread.sleep(1000L);
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (Exception ex) {
                        // keep counting on a failed update
                    }
                } else {
                    // A paused thread blocks on lock until resume or stop notifies. pause sets
                    // only the flag, so the thread notices at its next pass, after up to one
                    // sleep. The flags are checked again under the lock, so a resume or stop
                    // made just before the wait is not missed.
                    if(!stopped) {
                        synchronized (lock) {
                            try {
                                Log.d(getClass().getName(), "Recording counter Thread suspended ->" + getClass().getName());
                                if (paused && !stopped) {
                                    lock.wait();
                                }
                                Log.d(getClass().getName(), "Recording counter Thread resumed ->" + getClass().getName());
                            } catch (final InterruptedException e) {
                                Thread.currentThread().interrupt();
                                // An interrupt during the wait ends the thread at once, while an
                                // interrupt during the sleep only sets the flag again and the loop
                                // continues.
                                return;
                            }
                        }
                    }
                }
            }
            Log.d(getClass().getName(), "Recording counter Thread stopped ->" + getClass().getName());
        }

        public void pause() {
            paused = true;
        }

        public void stop() {
            // notifyAll under the lock wakes a thread that is parked in wait. The woken thread
            // sees stopped and leaves the loop.
            paused = true;
            stopped = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        public void resume() {
            // paused is cleared before the notify, so the woken thread finds it false and goes
            // back to counting.
            paused = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    private void setTimeText(final String text) {
        // The counter calls this from its own thread, so setText is posted to the handler's thread
        // instead of being called directly.
        handler.post(new Runnable() {
            @Override
            public void run() {
                RecorderCounterTextView.this.setText(text);
            }
        });
    }
	
	
	@Override
	public void onRecordingStarted() {
        startCounter();
	}
	
	@Override
	public void onRecordingStopped() {
		// stop, abort, release and reset end the thread and show zero time. pause keeps the
		// thread and the text.
		if (counterThread != null) {
			counterThread.stop();
        }
        // The zero text is posted through the handler like every counter update, so it is queued
        // after any update already posted.
        setTimeText("00:00:00");
	}

	@Override
	public void onRecordingPaused() {
		// A pause keeps the runnable, so the next onRecordingStarted resumes the same one through
		// startCounter.
		if(counterThread != null){
			counterThread.pause();
        }
	}

	@Override
	public void onRelease() {
        if(counterThread != null){
            counterThread.stop();
        }
        setTimeText("00:00:00");
	}

	@Override
	public void onRecordingAborted() {
		// An abort takes the stop path: the thread ends and the zero time is shown.
		onRecordingStopped();
	}

	@Override
	public void onReset() {
		if (counterThread != null) {
			counterThread.stop();
        }
        setTimeText("00:00:00");
	}

}
