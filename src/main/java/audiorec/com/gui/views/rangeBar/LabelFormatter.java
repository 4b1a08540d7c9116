package audiorec.com.gui.views.rangeBar;

/**
 * Interface to represent a function that formats a label
 */
public interface LabelFormatter {
    /**
     * Receives the raw label and returns the text shown. It is called on every draw that shows a
     * label.
     */
    String format(String value);
}
