/*
 * Base activity that shows one fragment at a time in R.id.fragmentContainer and replaces it either
 * with or without a back-stack entry. When a back-stack entry is made, its name is the same string
 * as the fragment tag. currentFragment relies on this: it reads the newest entry's name and looks
 * the fragment up by that tag. A fragment shown through replaceFragment adds no entry, so
 * currentFragment returns the fragment of the newest entry, or null if there is none.
 */
package com.solvilio.mxconnect;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class SingleFragmentActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_activity);
    }

    /**
     * Replaces content fragment but does not add it to back stack
     */
    protected void replaceFragment(Fragment fragment, String tagString) {
        commitFragment(fragment, tagString, false);
    }

    protected Fragment findFragment(String tagString) {
        return getSupportFragmentManager().findFragmentByTag(tagString);
    }

    protected Fragment currentFragment() {
        final String tag = currentBackStackTag();
        Fragment currentFragment = null;
        if (null != tag) {
            currentFragment = findFragment(tag);
        }
        return currentFragment;

    }

    /**
     * Returns null when the back stack is empty; otherwise returns the name of the top entry, at
     * index count minus one.
     */
    protected String currentBackStackTag() {
        String tag = null;
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() != 0) {
            final FragmentManager.BackStackEntry backStackEntry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
            if (null != backStackEntry) {
                tag = backStackEntry.getName();
            }
        }
        return tag;
    }

    /**
     * Replaces content fragment and adds it to the back stack
     */
    protected void replaceFragmentWithBackStack(Fragment fragment, String tagString) {
        commitFragment(fragment, tagString, true);
    }

    private void commitFragment(Fragment fragment, String tagString, boolean backStackEnable) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(backStackEnable){
            transaction.addToBackStack(tagString);
        }
        transaction.replace(R.id.fragmentContainer, fragment, tagString);
        // commit() is asynchronous, so findFragment called right after can miss the new fragment.
        // A commit made after the activity has saved its state throws IllegalStateException.
        transaction.commit();
    }
}
