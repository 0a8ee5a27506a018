/*
 * Framework DialogFragment that shows a dialog built elsewhere and forwards cancel events to an
 * optional listener. newInstance removes the dialog's own cancel and dismiss listeners, because
 * DialogFragment installs its own, and keeps the dialog for onCreateDialog to return.
 */
package app.gms.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        // Throws for a null dialog before any listener is touched.
        Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        fragment.dialog = dialog;
        // A null listener leaves the field null, so onCancel then does nothing.
        if (cancelListener != null) {
            fragment.cancelListener = cancelListener;
        }
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        if (dialog == null) {
            // A fragment recreated by the system has a null dialog, because the field is not
            // saved; it then stops acting as a dialog and returns null.
            setShowsDialog(false);
        }
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
