/*
 * Holds one process-wide Context for the signature checks. Because init is synchronized, only one
 * of several concurrent first calls stores it.
 */
package app.gms.common;

import android.content.Context;
import android.util.Log;

/**
 * Keeps the application context for the signature checks. Set once; a later call only warns.
 */
final class SignatureStore {

    private static Context context;

    private SignatureStore() {
    }

    static synchronized void init(Context context) {
        if (SignatureStore.context != null) {
            Log.w("GoogleCertificates", "GoogleCertificates has been initialized already");
        } else if (context != null) {
            // A null argument stores nothing, so a later call can still set the context.
            SignatureStore.context = context.getApplicationContext();
        }
    }
}
