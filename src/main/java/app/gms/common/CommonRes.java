/*
 * Holds one int resource id constant for this package.
 */
package app.gms.common;

public final class CommonRes {
    public static final int RESOURCE_ID = 2131755058;  // (0x7f100032)
}
