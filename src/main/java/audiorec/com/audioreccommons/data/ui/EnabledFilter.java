package audiorec.com.audioreccommons.data.ui;

public class EnabledFilter extends ItemFilter {
    @Override
    public void addItem(Item i) {
        // Items of any other type are dropped and never stored.
        if (matchesType(i, Item.TYPE_ENABLED)) {
            super.addItem(i);
        }
    }
}
