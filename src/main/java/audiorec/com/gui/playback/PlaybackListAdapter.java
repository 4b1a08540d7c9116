/*
 * Binds the recordings list from RecordingManager into RecyclerView rows, reading the manager's
 * list afresh for the count, each row and each click rather than holding its own copy.
 * PlaybackManager supplies the loaded recording and the player state: getItemViewType marks the
 * loaded recording's row as type 1, and onBindViewHolder uses that with the playing state to swap
 * the play button for a VU meter and to bold the name. Clicks, long clicks and the overflow button
 * go to listeners given at construction, each of which may be null.
 */
package audiorec.com.gui.playback;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.data.ui.Fonts;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.interfaces.PlaybackStates.PlaybackState;

import com.audioRec.pro.R;

public class PlaybackListAdapter extends RecyclerView.Adapter {

    private final ItemClickListener itemClickListener;
    private final ItemLongClickListener itemLongClickListener;
    private OverflowClickListener overflowListener;

    public PlaybackListAdapter(ItemClickListener itemClickListener, ItemLongClickListener itemLongClickListener, OverflowClickListener overflowListener) {
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        this.overflowListener = overflowListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.player_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // When the list has shrunk below the position being bound, binding is skipped and the
        // recycled row keeps its old content.
        if (position < RecordingManager.getInstance().getRecordings().size()) {
            boolean isCurrent= getItemViewType(position) == 1;
            final ARRecording recording = RecordingManager.getInstance().getRecordings().get(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.dateText.setTypeface(Fonts.lightTypeface);
            itemViewHolder.durationText.setTypeface(Fonts.lightTypeface);
            // On right-to-left layouts the extension's characters are reversed, so "mp3" is shown
            // as "3pm".
            boolean isRightToLeft = AppContext.appContext.getResources().getBoolean(R.bool.is_right_to_left);
            itemViewHolder.nameText.setText(recording.getBaseName());
            itemViewHolder.extensionText.setText(isRightToLeft ? new StringBuilder(recording.getExtension()).reverse().toString() : recording.getExtension());
            itemViewHolder.dateText.setText(AppUtils.formatTime(recording.getDate()));
            // If the duration text is "2:05" and the size text is "1 MB", the label reads "2:05 (1
            // MB)".
            itemViewHolder.durationText.setText(new StringBuilder(recording.getDurationText()).append(" (").append(recording.getSizeText()).append(")").toString());

            boolean isPlaying = PlaybackManager.getInstance().getPlayerState() == PlaybackState.STATE_PLAYING;

            // The meter replaces the play button only on the current row while playing; every
            // other row shows the play button, and the current row in any other state stops its
            // meter.
            if (isPlaying && isCurrent) {
                itemViewHolder.playButton.setVisibility(View.INVISIBLE);
                itemViewHolder.vuMeterView.setVisibility(View.VISIBLE);
                itemViewHolder.vuMeterView.setFalling(true);
            } else {
                itemViewHolder.playButton.setVisibility(View.VISIBLE);
                itemViewHolder.vuMeterView.setVisibility(View.INVISIBLE);
                if (isCurrent) {
                    itemViewHolder.vuMeterView.setRising(true);
                }
            }

            // Outside the playing current row the name takes the extension label's color, so both
            // parts of the file name match; styling is set on every bind because recycled holders
            // would otherwise keep a previous row's color and weight.
            itemViewHolder.nameText.setTextColor(isPlaying && isCurrent ? Color.BLACK : itemViewHolder.extensionText.getCurrentTextColor());
            itemViewHolder.nameText.setTypeface(null, isPlaying && isCurrent ? Typeface.BOLD : Typeface.NORMAL);
            // Selection only changes the container background and is read from the recording on
            // every bind.
            itemViewHolder.containerLayout.setBackgroundColor(ContextCompat.getColor(AppContext.appContext, recording.isSelected() ? R.color.list_item_selected : android.R.color.transparent));

            // Listeners are set anew on each bind because holders are recycled; the overflow
            // callback gets the recording captured now, while row clicks look the recording up
            // again by the bound position when clicked.
            itemViewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (overflowListener != null) {
                        overflowListener.onOverflowClick(v, recording);
                    }
                }
            });

            itemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, position, PlaybackListAdapter.this.getRecording(position));
                    }
                }
            });

            itemViewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false when no long-click listener is set leaves the long press
                    // unhandled, so the view can fall back to its default handling.
                    boolean handled = false;
                    if (itemLongClickListener != null) {
                        itemLongClickListener.onItemLongClick(v, position, PlaybackListAdapter.this.getRecording(position));
                        handled = true;
                    }
                    return handled;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return RecordingManager.getInstance().getRecordings().size();
    }

    // 1 marks the recording currently loaded in the player, 0 any other
    @Override
    public int getItemViewType(int position) {
        // The row's recording is compared with the loaded one via compareRecordings(..., false); a
        // result of 0 counts as the same recording, and the 1/0 result drives both view-type
        // recycling and the isCurrent check in onBindViewHolder.
        ARRecording currentRecording = PlaybackManager.getInstance().getCurrentRecording();
        ARRecording recording = RecordingManager.getInstance().getRecordings().get(position);
        return recording.compareRecordings(currentRecording, false) == 0 ? 1 : 0;
    }

    /**
     * Reads whatever the manager's list holds at call time, not at bind time.
     */
    public ARRecording getRecording(int position) {
        return RecordingManager.getInstance().getRecordings().get(position);
    }

    /**
     * Caches the row's child views once per inflated layout, so binding reuses them instead of
     * searching the view tree each time.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        View containerLayout;
        TextView nameText;
        TextView extensionText;
        TextView dateText;
        TextView durationText;
        ImageView playButton;
        View overflowButton;
        PlaybackVuMeterView vuMeterView;

        public ItemViewHolder(View view) {
            super(view);
            this.rootView = view;
            containerLayout = view.findViewById(R.id.list_item_root_layout);
            nameText = (TextView) view.findViewById(R.id.recording_name_textView);
            extensionText = (TextView) view.findViewById(R.id.recording_name_extension_textView);
            dateText = (TextView) view.findViewById(R.id.recording_date_textView);
            durationText = (TextView) view.findViewById(R.id.recording_duration_textView);
            playButton = (ImageView) view.findViewById(R.id.play_button);
            overflowButton = view.findViewById(R.id.overflow_button);
            vuMeterView = (PlaybackVuMeterView) view.findViewById(R.id.vu_meter_view);
        }
    }

    /**
     * Receives the tapped overflow button's view and the recording bound to that row.
     */
    public interface OverflowClickListener {
        void onOverflowClick(View view, ARRecording recording);
    }
}
