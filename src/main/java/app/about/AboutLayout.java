/*
 * Holds the layout resource id that AboutFragment.onCreateView inflates.
 */
package app.about;

public final class AboutLayout {
    public static final int LAYOUT_ID = 2131427410;  // (0x7f0b0052)
}
