package app.about;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

// Fragment that keeps a callback host: the fragment returned by getParentFragment() if there is one,
// otherwise the context it is attached to.
public abstract class ListenerFragment<L> extends Fragment {
    /**
     * Set on attach and cleared in onDetach, so it is null outside that span. The cast is unchecked, so
     * a host of the wrong type is caught only where a subclass checks it.
     */
    protected L host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() != null) {
            host = (L) getParentFragment();
        } else {
            host = (L) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callbacks reach the host after onDetach; AboutFragment.onResume checks for null.
        host = null;
    }
}
