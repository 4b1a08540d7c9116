/*
 * Forwards the RECORDER_SERVICE_BOUNDED action to the registered ServiceBoundListener's
 * onServiceBound; any other action is ignored.
 */
package audiorec.com.gui.receivers;

import android.content.Context;
import android.content.Intent;

import audiorec.com.audioreccommons.receivers.BaseReceiver;

public class ServiceBoundReceiver extends BaseReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		if("RECORDER_SERVICE_BOUNDED".equals(intent.getAction())) {
			((ServiceBoundListener)listener).onServiceBound();
		}
	}


	public interface ServiceBoundListener extends Listener {
		public abstract void onServiceBound();
	}
}
