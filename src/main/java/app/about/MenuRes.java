/*
 * Holds the menu resource id that AboutFragment.onCreateOptionsMenu inflates.
 */
package app.about;

public final class MenuRes {
    public static final int MENU_ID = 2131492864;  // (0x7f0c0000)
}
