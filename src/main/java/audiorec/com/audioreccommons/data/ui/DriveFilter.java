/*
 * Keeps only Drive-type items, passing each match on to the parent filter's addItem.
 */
package audiorec.com.audioreccommons.data.ui;

public class DriveFilter extends ItemFilter {
    @Override
    public void addItem(Item i) {
        // Items of any other type are dropped and never stored.
        if (matchesType(i, Item.TYPE_DRIVE)) {
            super.addItem(i);
        }
    }
}
