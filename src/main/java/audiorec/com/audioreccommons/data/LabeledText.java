/*
 * Holds a key, a value and a suffix string, exposed through getters only. The two-argument
 * constructor sets the suffix to an empty string.
 */
package audiorec.com.audioreccommons.data;

public class LabeledText {

    private String key;
    private String value;
    private String suffix;

    public LabeledText(String key, String value) {
        this(key, value, "");
    }

    public LabeledText(String key, String value, String suffix) {
        this.key = key;
        this.value = value;
        this.suffix = suffix;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getSuffix() {
        return suffix;
    }

}
