package app.about;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

// Fragment that keeps a callback host: the fragment returned by D() if there is one,
// otherwise the context it is attached to.
public abstract class ListenerFragment<L> extends Fragment {
    /**
     * Set on attach and cleared in q0, so it is null outside that span. The cast is unchecked, so
     * a host of the wrong type is caught only where a subclass checks it.
     */
    protected L host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (D() != null) {
            host = (L) D();
        } else {
            host = (L) context;
        }
    }

    @Override
    public void i0(Bundle savedInstanceState)
    {
        super.i0(savedInstanceState);
    }

    @Override
    public void q0() {
        super.q0();
        // Cleared so that no callbacks reach the host after q0; AboutFragment.D0 checks for null.
        host = null;
    }
}
