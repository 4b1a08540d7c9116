/*
 * Keeps only Dropbox-type items, passing each match on to the parent filter's addItem.
 */
package audiorec.com.audioreccommons.data.ui;

public class DropboxFilter extends ItemFilter {
    @Override
    public void addItem(Item i) {
        // Only TYPE_DROPBOX items are kept. Any other type is dropped.
        if (matchesType(i, Item.TYPE_DROPBOX)) {
            super.addItem(i);
        }
    }
}
