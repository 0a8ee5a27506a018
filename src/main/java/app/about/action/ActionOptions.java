/*
 * Mutable holder of a text and a home-as-up flag, filled by chained setters that each return this.
 */
package app.about.action;

public class ActionOptions {
    /**
     * Null until setText is called.
     */
    private String text;
    private boolean displayHomeAsUp;

    public ActionOptions() {
    }

    public String getText() {
        return text;
    }

    public boolean getDisplayHomeAsUp() {
        return displayHomeAsUp;
    }

    public ActionOptions setDisplayHomeAsUp(boolean displayHomeAsUp) {
        this.displayHomeAsUp = displayHomeAsUp;
        return this;
    }

    public ActionOptions setText(String text) {
        this.text = text;
        return this;
    }

    public ActionOptions setCompact(boolean compact) {
        return this;
    }
}
