package audiorec.com.audioreccommons.data.ui;

import java.util.ArrayList;

/**
 * Filter used to fill the list with items of desired type (Dropbox, Drive)
 */
public abstract class ItemFilter {
    protected ArrayList<Item> items = new ArrayList<>();


    /**
     * Returns the live list, not a copy, so changes made by callers show up in the filter.
     */
    public ArrayList<Item> getItems() {
        return items;
    }

    public void addItem(Item i) {
        items.add(i);
    }

    protected boolean matchesType(Item i, int type) {
        return i.type == type;
    }
}
