/*
 * Package name that MXConnectApplication uses until onCreate replaces it with the runtime value.
 */
package com.solvilio.mxconnect;

class AppConstants {

    public static String packageName = "com.solvilio.mxconnect";
}
