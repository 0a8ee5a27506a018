/*
 * Checks whether a package is signed with one of the signatures in KnownSignatures. getInstance
 * creates the singleton under a class lock and runs SignatureStore.init just before that;
 * isGoogleSigned is static and needs no instance. A package matches only if it carries exactly one
 * signature and an entry's equals accepts that signature's bytes.
 */
package app.gms.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;

import javax.annotation.CheckReturnValue;

@CheckReturnValue
public class SignatureVerifier
{
    private static SignatureVerifier instance;
    
    private SignatureVerifier(final Context context) {
        context.getApplicationContext();
    }
    
    public static SignatureVerifier getInstance(final Context context) {
        Preconditions.checkNotNull(context);
        // The class lock makes the null check and creation atomic, so SignatureStore.init runs
        // once even with concurrent callers.
        synchronized (SignatureVerifier.class) {
            if (SignatureVerifier.instance == null) {
                SignatureStore.init(context);
                SignatureVerifier.instance = new SignatureVerifier(context);
            }
            return SignatureVerifier.instance;
        }
    }
    
    private static SignatureEntry matchSignature(final PackageInfo packageInfo, final SignatureEntry... array) {
        final Signature[] signatures = packageInfo.signatures;
        if (signatures == null) {
            return null;
        }
        // Only single-signer packages can match; an empty signatures array also ends here.
        if (signatures.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        }
        // Wraps the raw certificate bytes; whether an entry matches is decided by that entry's
        // equals.
        final ByteSignatureEntry signature = new ByteSignatureEntry(packageInfo.signatures[0].toByteArray());
        // Returns the first matching entry in array order.
        for (int i = 0; i < array.length; ++i) {
            if (array[i].equals(signature)) {
                return array[i];
            }
        }
        return null;
    }
    
    /**
     * Returns false for a null PackageInfo or one without signatures. allowDevelopmentSignature picks between all known
     * entries and only the first.
     */
    public static boolean isGoogleSigned(final PackageInfo packageInfo, final boolean allowDevelopmentSignature) {
        if (packageInfo != null) {
            if (packageInfo.signatures == null) {
                return false;
            }
            SignatureEntry match;
            if (allowDevelopmentSignature) {
                match = matchSignature(packageInfo, KnownSignatures.ALL);
            }
            else {
                match = matchSignature(packageInfo, KnownSignatures.ALL[0]);
            }
            if (match != null) {
                return true;
            }
        }
        return false;
    }
}
