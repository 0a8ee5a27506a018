package com.solvilio.mxconnect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePreferenceFragment<L> extends androidx.preference.PreferenceFragmentCompat {

    protected L host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //noinspection unchecked
        host = (L) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the context after onDetach. host is null before
        // onAttach and after onDetach.
        host = null;
    }
}
