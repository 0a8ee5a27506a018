/*
 * Checks the Play services helpers in this package on a Robolectric host that has no Google apps.
 * The tests cover the availability code and its name, the intents that resolve codes 1 to 3,
 * Feature's Parcel round trip, signature checks, and the two error dialog fragments. Packages are
 * faked by installing PackageInfo objects with chosen signatures.
 */
package app.gms.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh test instance for each test method, so every test gets its own
     * availability object.
     */
    private final ApiAvailability availability = new ApiAvailability();

    @Test
    public void availabilityCodeAndErrorStringOnThisHost() {
        // This host has neither the Play Store nor Play services.
        int code = availability.getAvailabilityCode(context);
        assertEquals(ConnectionResult.SERVICE_INVALID, code);
        assertEquals("SERVICE_INVALID", availability.getErrorString(code));

        // A package named as the Play Store and signed with the first known signature. Play
        // services are still absent, so the code now names SERVICE_MISSING.
        PackageInfo store = signedWith(new Signature(KnownSignatures.ALL[0].getBytes()));
        store.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).installPackage(store);
        code = availability.getAvailabilityCode(context);
        assertEquals("SERVICE_MISSING", availability.getErrorString(code));
    }

    @Test
    public void resolutionIntentForCodesOneToThreeOnly() {
        // The campaign id the store link must carry, built from the helper's VERSION, the "dialog"
        // tag passed below, this app's package name and the suffix -119.
        String clientId = "gcore_" + ApiAvailability.VERSION + "-dialog-" + context.getPackageName() + "-119";
        // Codes 1 and 2 both lead to the Play Store page of the Play services package.
        for (int code = 1; code <= 2; code++) {
            Intent store = availability.createResolutionIntent(context, code, "dialog");
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("com.android.vending", store.getPackage());
            assertEquals("com.google.android.gms", store.getData().getQueryParameter("id"));
            assertEquals(clientId, store.getData().getQueryParameter("pcampaignid"));
        }
        // Code 3 leads instead to the system's app details screen for Play services, and the tag
        // may be null here.
        Intent settings = availability.createResolutionIntent(context, 3, null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.google.android.gms"), settings.getData());

        PendingIntent pending = availability.getErrorPendingIntent(context, 3, 7);
        // filterEquals compares action, data, type, class and categories but not extras, so this
        // checks where the wrapped intent leads.
        assertTrue(shadowOf(pending).getSavedIntent().filterEquals(settings));
        assertEquals(7, shadowOf(pending).getRequestCode());
        // Sample codes outside 1 to 3, success 0 among them, give null for both the intent and the
        // pending intent.
        for (int code : new int[]{0, 4, 9, 18}) {
            assertNull(availability.createResolutionIntent(context, code, null));
            assertNull(availability.getErrorPendingIntent(context, code, 0));
        }
    }

    @Test
    public void featureThroughParcelEqualsItself() {
        // One feature with a positive version and one with -1, so a negative long must also
        // survive the round trip.
        for (Feature feature : new Feature[]{new Feature("usb", 2, 5L), new Feature("dmcc", 3, -1L)}) {
            Parcel parcel = Parcel.obtain();
            feature.writeToParcel(parcel, 0);
            // Writing leaves the position at the end, so it must go back to 0 before reading.
            parcel.setDataPosition(0);
            Feature read = Feature.CREATOR.createFromParcel(parcel);
            // Returned to the pool once read; the asserts use only the read object.
            parcel.recycle();
            assertEquals(feature, read);
            assertEquals(feature.getName(), read.getName());
            assertEquals(feature.getVersion(), read.getVersion());
        }
    }

    @Test
    public void onlyPackagesWithOneKnownSignatureMatch() {
        Signature release = new Signature(KnownSignatures.ALL[0].getBytes());
        Signature development = new Signature(KnownSignatures.ALL[1].getBytes());
        // The second argument chooses whether every known signature counts or only the first one.
        assertTrue(SignatureVerifier.isGoogleSigned(signedWith(release), false));
        // Without "all", only the first known entry (the release certificate) counts.
        assertTrue(SignatureVerifier.isGoogleSigned(signedWith(development), true));
        assertFalse(SignatureVerifier.isGoogleSigned(signedWith(development), false));

        // An empty signatures array, which signedWith() gives, is rejected.
        assertFalse(SignatureVerifier.isGoogleSigned(signedWith(), true));
        // new PackageInfo() leaves signatures null, which is rejected as well.
        assertFalse(SignatureVerifier.isGoogleSigned(new PackageInfo(), true));
        // Two signatures fail even when both are known, because exactly one is required.
        assertFalse(SignatureVerifier.isGoogleSigned(signedWith(release, development), true));
        // A signature that matches no known entry fails.
        assertFalse(SignatureVerifier.isGoogleSigned(signedWith(new Signature("30820102")), true));
    }

    @Test
    public void errorDialogFragmentsShowTheirDialog() {
        // setup takes the activity to resumed, so fragments can be shown and their dialogs
        // attached.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Dialog> cancelled = new ArrayList<>();

        Dialog dialog = new AlertDialog.Builder(activity).setMessage("SERVICE_MISSING").create();
        SupportErrorDialogFragment.newInstance(dialog, d -> cancelled.add(dialog)).show(activity.getSupportFragmentManager(), "error");
        // show only queues the fragment transaction; idling the main looper commits it and shows
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        // Cancelling the dialog must reach the listener given to newInstance exactly once.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.size());

        Dialog frameworkDialog = new AlertDialog.Builder(activity).setMessage("SERVICE_MISSING").create();
        // The framework fragment manager, which is separate from the support one, here with a null
        // cancel listener.
        ErrorDialogFragment.newInstance(frameworkDialog, null).show(activity.getFragmentManager(), "error");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(frameworkDialog.isShowing());
        // getDialog must return the very dialog passed in, not one the fragment built itself.
        assertSame(frameworkDialog, ((ErrorDialogFragment) activity.getFragmentManager().findFragmentByTag("error")).getDialog());
    }

    /**
     * Called with no arguments, this gives an empty array rather than null.
     */
    private static PackageInfo signedWith(Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.signatures = signatures;
        return info;
    }
}
