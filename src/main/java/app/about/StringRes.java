package app.about;

public final class StringRes {
    /**
     * Text passed to the host's onActionOptions each time onResume runs.
     */
    public static final int STRING_ID = 2131755157;  // (0x7f100095)
}
