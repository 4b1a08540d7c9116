package audiorec.com.gui.playback;

import android.view.View;

/**
 * T is the type of the data passed with each clicked item.
 */
public interface ItemClickListener<T> {

    /**
     * Method triggered on item click.
     *
     * @param view The clicked item.
     * @param pos The position of the item in the list.
     * @param object The data associated with a clicked item.
     */
    public void onItemClick(View view, final int pos, final T object);

}
