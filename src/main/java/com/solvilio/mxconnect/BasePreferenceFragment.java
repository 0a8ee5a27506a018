package com.solvilio.mxconnect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePreferenceFragment<L> extends androidx.preference.g_2 {

    protected L host;

    @Override
    public void f0(Context context) {
        super.f0(context);
        //noinspection unchecked
        host = (L) context;
    }

    @Override
    public void i0(Bundle savedInstanceState) {
        super.i0(savedInstanceState);
    }

    @Override
    public View m0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.m0(inflater, container, savedInstanceState);
    }

    @Override
    public void q0() {
        super.q0();
        // Cleared so the fragment holds no reference to the context after q0. host is null before
        // f0 and after q0.
        host = null;
    }
}
