package audiorec.com.audioreccommons.data.ui;

public class DisabledFilter extends ItemFilter {
    @Override
    public void addItem(Item i) {
        // Only TYPE_DISABLED items are kept. Any other type is dropped.
        if (matchesType(i, Item.TYPE_DISABLED)) {
            super.addItem(i);
        }
    }
}
