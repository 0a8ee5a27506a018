/*
 * Wraps Google Play services helpers: availability codes, error strings, and intents that let the
 * user resolve an error. checkAvailability reports a possibly-updating install as code 18.
 * getPendingIntent builds on createResolutionIntent, which picks an intent by error code and, for
 * codes 1 and 2, adds a client id made by buildClientId. VERSION is read once and serves both as
 * the default minimum version and as part of that id.
 */
package app.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.internal.zzs;
import com.google.android.gms.common.util.DeviceProperties;
import com.google.android.gms.common.wrappers.Wrappers;

public class ApiAvailability
{
    /**
     * Taken from GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE once, at class
     * initialisation.
     */
    public static final int VERSION;
    
    static {
        VERSION = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }
    
    ApiAvailability() {
    }
    
    /**
     * Builds "gcore_<VERSION>-<data>-<package>-<versionCode>". Empty data, a null context or an
     * unknown package leaves that part empty but keeps the hyphens, so null data with a null
     * context gives "gcore_<VERSION>---".
     */
    private static String buildClientId(Context context, String data) {
        StringBuilder sb = new StringBuilder();
        sb.append("gcore_");
        sb.append(ApiAvailability.VERSION);
        sb.append("-");
        if (!TextUtils.isEmpty(data)) {
            sb.append(data);
        }
        sb.append("-");
        if (context != null) {
            sb.append(context.getPackageName());
        }
        sb.append("-");
        if (context != null) {
            // A NameNotFoundException is swallowed, which leaves the version part empty.
            try {
                sb.append(Wrappers.packageManager(context).getPackageInfo(context.getPackageName(), 0).versionCode);
            }
            catch (PackageManager.NameNotFoundException ex) {}
        }
        return sb.toString();
    }
    
    public Intent createResolutionIntent(Context context, int errorCode, String data) {
        // Codes 1 and 2 continue below, code 3 gets zza for the gms package, and any other code
        // gets null.
        if (errorCode != 1 && errorCode != 2) {
            if (errorCode != 3) {
                return null;
            }
            return zzs.zza("com.google.android.gms");
        }
        // Wearables without a Play Store get zzc() instead; a null context skips this check and
        // goes on to zzb with the client id.
        if (context != null && DeviceProperties.isWearableWithoutPlayStore(context)) {
            return zzs.zzc();
        }
        return zzs.zzb("com.google.android.gms", buildClientId(context, data));
    }
    
    public PendingIntent getErrorPendingIntent(Context context, int errorCode, int requestCode) {
        // Same as getPendingIntent with null data, so the data part of the client id is empty.
        return this.getPendingIntent(context, errorCode, requestCode, null);
    }
    
    public PendingIntent getPendingIntent(Context context, int errorCode, int requestCode, String data) {
        final Intent intent = this.createResolutionIntent(context, errorCode, data);
        PendingIntent pendingIntent;
        // Codes without a resolution intent produce null, so callers must check the result.
        if (intent == null) {
            pendingIntent = null;
        }
        else {
            // Pending intents built with different requestCode values stay
            // distinct.
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }
    
    public String getErrorString(final int errorCode) {
        return GooglePlayServicesUtilLight.getErrorString(errorCode);
    }
    
    public int getAvailabilityCode(Context context) {
        // Uses VERSION, the library's own version code, as the minimum.
        return this.checkAvailability(context, ApiAvailability.VERSION);
    }
    
    public int checkAvailability(final Context context, final int minApkVersion) {
        final int availability = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, minApkVersion);
        // A possibly-updating install is reported as 18 instead of the raw code, so callers see
        // one code for that case.
        if (GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, availability)) {
            return 18;
        }
        return availability;
    }
    
    public boolean isUserRecoverableError(final int errorCode) {
        return GooglePlayServicesUtilLight.isUserRecoverableError(errorCode);
    }
}
