package app.gms.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

public class SupportErrorDialogFragment extends DialogFragment {
    /**
     * Set only by newInstance and not saved in instance state, so it is null after the system
     * recreates the fragment.
     */
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    public static SupportErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        SupportErrorDialogFragment fragment = new SupportErrorDialogFragment();
        // Throws for a null dialog before any listener is touched.
        Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Cleared because DialogFragment installs its own cancel and dismiss listeners on the
        // dialog it shows.
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        fragment.dialog = dialog;
        if (cancelListener != null) {
            // A null listener leaves the field null, so onCancel then does nothing.
            fragment.cancelListener = cancelListener;
        }
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // dialog is null for a fragment not built by newInstance. setShowsDialog(false) is called
        // then, and null is returned.
        if (dialog == null) {
            setShowsDialog(false);
        }
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Only delegates to DialogFragment.show.
        super.show(manager, tag);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
