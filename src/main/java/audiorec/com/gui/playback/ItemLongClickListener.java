package audiorec.com.gui.playback;

import android.view.View;

/**
 * T is the type of the data passed with each long-clicked item.
 */
public interface ItemLongClickListener<T> {

    /**
     * Callback for long clicking on item.
     *
     * @param view The clicked item.
     * @param pos The position of the item.
     * @param object The data associated with the item.
     */
    void onItemLongClick(View view, int pos, T object);

}
