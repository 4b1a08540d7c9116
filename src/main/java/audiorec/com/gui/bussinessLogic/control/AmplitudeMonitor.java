/*
 * Relays sound levels to listeners while a recording runs, driven by recording-state callbacks
 * from the recording controller, which the singleton registers with when it is created. A
 * recording start launches a background poller thread, or resumes the paused one; every 200 ms the
 * poller builds one reading and hands it to each listener. Pause callbacks and removing the last
 * listener park the thread. Stop, release, abort and reset end it and drop it, so the next start
 * creates a new thread. For PCM, samples pushed through onLevels are queued and averaged by the
 * poller.
 */
package audiorec.com.gui.bussinessLogic.control;

import audiorec.com.audioreccommons.data.LevelListener;
import audiorec.com.audioreccommons.data.SoundLevels;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.gui.bussinessLogic.interfaces.RecordingStateListener;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class AmplitudeMonitor implements LevelListener, RecordingStateListener {

	/**
	 * Copy-on-write list, so the poller thread can iterate it while other code adds or removes
	 * listeners.
	 */
	private List<LevelListener> listeners;
	private AmplitudePoller poller;
	/**
	 * Holds samples that arrive through onLevels between two poller passes; each PCM pass drains
	 * the queue completely.
	 */
	private Queue<SoundLevels> pendingSamples = new ConcurrentLinkedQueue<SoundLevels>();

	private static AmplitudeMonitor instance;

	public static AmplitudeMonitor getInstance() {
		if (instance == null) {
			instance = new AmplitudeMonitor();
		}
		return instance;
	}

	private AmplitudeMonitor() {
		// observe
		RecordingController.getInstance().addListener(this); //Lo añadimos
		listeners = new CopyOnWriteArrayList<LevelListener>();
	}

	public void addListener(LevelListener listener){
		if(listener != null && !listeners.contains(listener)){
			listeners.add(listener);
			// Adding the first listener wakes a poller that was parked because nobody was
			// listening; a stopped poller is left alone.
			if(listeners.size() == 1 && poller != null && !poller.stopped && poller.paused){
				poller.resume();
			}
		}
	}
	
	public void removeListener(LevelListener listener){
		if(listener != null && listeners.contains(listener)){
			listeners.remove(listener);
			// With no listeners the poller is paused rather than stopped, so a later addListener
			// can resume it.
			if(listeners.size() == 0 && poller != null){
				poller.pause();
			}
		}
	}
	
	@Override
	public void onLevels(SoundLevels levels) {
		// Adds under the same monitor the poller holds while draining, so a sample never lands in
		// the middle of an averaging pass.
		synchronized (pendingSamples) {
			pendingSamples.add(levels);
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onRecordingStarted() {
		if(poller == null){
			poller = new AmplitudePoller();
			new Thread(poller).start();
		} else {
			poller.resume();
		}
		
	}

	@Override
	public void onRecordingStopped() {
		if(poller != null){
			poller.stop();
			poller = null;
		}
	}

	@Override
	public void onRecordingPaused() {
		if(poller != null){
			poller.pause();
		}
	}

	@Override
	public void onRelease() {
		if(poller != null){
			poller.stop();
			poller = null;
		}
	}

	@Override
	public void onRecordingAborted() {
		if(poller != null){
			poller.stop();
			poller = null;
		}
	}

	@Override
	public void onReset() {
		if(poller != null){
			poller.stop();
			poller = null;
			// Listeners get one zero reading so level displays drop to silence, but only when a
			// poller was running.
			for(LevelListener l : listeners){
				l.onLevels(new SoundLevels(0));
			}
		}
	}

	private class AmplitudePoller implements Runnable {

		private final Object lock = new Object();
		private volatile boolean stopped = false;
		private volatile boolean paused = false;
		
		@Override
		public void run() {
			for( ; ; ){
				while(!paused){
					try {
						SoundLevels levels;
						// Non-PCM encodings take the level from the recorder's max amplitude; PCM averages
						// the queued samples instead.
						if(SettingsManager.getInstance().getSettings()
								.getEncodingSetting().getEncoding() != EncodingSetting.Encoding.PCM){
							levels = new SoundLevels(RecordingController
									.getInstance().getMaxAmplitude());
						} else {
							synchronized (pendingSamples) { //esta recibiendo los datitos y no sabemos como estan de altos o bajos
								// Integer averages of the queued samples: primary levels 10, 20
								// and 31 give 61/3 = 20. An empty queue leaves all three at 0.
								int priSum = 0,secSum = 0, terSum = 0, count = 0;
								while(!pendingSamples.isEmpty()){
									SoundLevels l = pendingSamples.poll();
									priSum += l.getPrimaryLevel();
									secSum += l.getSecondaryLevel();
									terSum += l.getTertiaryLevel();
                                    count++;
								}
								if(count > 0){
                                    priSum = priSum/count;
									secSum = secSum/count;
									terSum = terSum/count;
								}								
								levels = new SoundLevels(priSum, secSum, terSum);
							}
						}
						//le pasamos sonidos levels.. y hacemos avg y le pasamos a las barritas
						for(LevelListener l : listeners){
							l.onLevels(levels);
						}
						// Sets the 200 ms polling rate; the pause flag is checked again only after
						// this sleep.
						Thread.sleep(200);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// While paused the thread waits on lock until resume or stop calls notifyAll; the flags
				// are checked again under the lock, so a call made just before the wait is not missed.
				if(!stopped){
					synchronized (lock) {
						try {
							if(paused && !stopped){
								lock.wait();
							}
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							return;
						}
					}			
				} else {
					break;
				}

			}
			// Listeners get onStart only after the poller has fully stopped.
			for(LevelListener l : listeners){
				l.onStart();
			}
			System.out.println("Amplitude API stopped....");
		}

		public void stop(){
			stopped = true;
			// Setting paused as well makes the inner loop exit, so the thread reaches the stopped
			// check and leaves the loop.
			paused = true;
			synchronized (lock) {
				lock.notifyAll();
			}
		}
		
		public void pause(){
			paused = true;		
		}

		public void resume(){
			paused = false;
			synchronized (lock) {
				lock.notifyAll();
			}		
		}

	}

}
