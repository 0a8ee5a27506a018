package com.solvilio.mxconnect;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment<L> extends Fragment {

    protected L host;

    @Override
    @SuppressWarnings("unchecked")
    public void f0(Context context) {
        super.f0(context);
        // Unchecked cast: a context not of type L fails later, where host is used as L, not here.
        host = (L) context;
    }

    @Override
    public void i0(@Nullable Bundle savedInstanceState) {
        super.i0(savedInstanceState);
    }

    @Override
    public void q0() {
        super.q0();
        // Cleared so the fragment holds no reference to the context after q0.
        host = null;
    }

}
