/*
 * Fragment base that exposes the attached Context as a typed host between onAttach and onDetach.
 */
package com.solvilio.mxconnect;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment<L> extends Fragment {

    protected L host;

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast to L is erased at run time, so a host of the wrong type fails only where host
        // is later used as L, not here.
        host = (L) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the context after onDetach.
        host = null;
    }

}
