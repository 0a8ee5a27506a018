/*
 * Wraps Uri.parse so that a null string yields null instead of a Uri.
 */
package com.solvilio.mxconnect.util;

import android.net.Uri;

public class UriParser {

    public Uri parseUri(String uriString) {

        return uriString != null ? Uri.parse(uriString) : null;
    }
}
