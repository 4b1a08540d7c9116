package audiorec.com.audioreccommons.data.ui;

public class Item {
    public static final int TYPE_DROPBOX = 0;
    public static final int TYPE_DRIVE = 1;
    public boolean checked;
    public String label;
    public String name;
    /**
     * Holds TYPE_DROPBOX or TYPE_DRIVE. The filters compare it for exact equality.
     */
    public int type;
    public boolean hidden;

}
