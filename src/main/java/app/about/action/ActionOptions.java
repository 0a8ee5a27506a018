package app.about.action;

/**
 * Options handed to the host. Each setter returns this, so calls can be chained.
 */
public class ActionOptions {
    private String text;
    private boolean flag;

    public ActionOptions() {
    }

    public String getText() {
        return text;
    }

    public boolean getFlag() {
        return flag;
    }

    public ActionOptions setFlag(boolean flag) {
        this.flag = flag;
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
