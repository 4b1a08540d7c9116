package audiorec.com.audioreccommons.data.ui;

public class Item {
    public static final int TYPE_DISABLED = 0;
    public static final int TYPE_ENABLED = 1;
    public boolean checked;
    public String label;
    public String name;
    /**
     * Holds TYPE_DISABLED or TYPE_ENABLED. The filters compare it for exact equality.
     */
    public int type;
    public boolean hidden;

}
