/*
 * Renders every widget instance from the controller's current state and sends its button presses
 * as a broadcast back to this provider, which starts or stops recording.
 */
package audiorec.com.gui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import audiorec.com.gui.bussinessLogic.control.RecordingController;

import com.audioRec.pro.R;

/**
 * Home-screen widget: shows whether a recording runs or is paused, and its button starts a
 * recording or stops the running one. RecordingController updates it on every recorder event.
 */
public class RecordingWidgetProvider extends AppWidgetProvider {

    private static final String ACTION_RECORD_BUTTON = "com.audioRec.WIDGET_RECORD_BUTTON";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts, such as updates, to onUpdate;
        // the button action is handled in addition to them.
        super.onReceive(context, intent);
        if (ACTION_RECORD_BUTTON.equals(intent.getAction())) {
            RecordingController controller = RecordingController.getInstance();
            // A paused recording counts as active, so the button stops it rather than resuming it.
            if (controller.isRecording() || controller.isPaused()) {
                controller.stopRecording();
            } else {
                controller.startRecording();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The state is read once per update: the status text is blank when idle, and the icon
        // shows stop while a recording runs or is paused.
        boolean recording = RecordingController.getInstance().isRecording();
        boolean paused = RecordingController.getInstance().isPaused();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.recording_widget);
        views.setTextViewText(R.id.widget_status_textView, recording ? context.getString(R.string.recorder_recording)
                : paused ? context.getString(R.string.recorder_paused) : "");
        views.setImageViewResource(R.id.widget_record_button, recording || paused ? R.drawable.ic_action_stop : R.drawable.ic_btn_speak_now);

        // The explicit component sends the broadcast only to this provider. Request code 0 with
        // FLAG_UPDATE_CURRENT makes every widget share one pending intent.
        Intent intent = new Intent(context, RecordingWidgetProvider.class).setAction(ACTION_RECORD_BUTTON);
        views.setOnClickPendingIntent(R.id.widget_record_button, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
