/*
 * Provider that looks up the RestrictionsManager system service through AppModule, with a Context
 * from the context provider. RestrictionsSourceFactory takes a provider of this type.
 */
package com.solvilio.mxconnect;

import android.content.Context;
import android.content.RestrictionsManager;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RestrictionsManagerFactory implements Provider<RestrictionsManager> {
    private final AppModule module;
    private final Provider<Context> contextProvider;

    public RestrictionsManagerFactory(AppModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static RestrictionsManagerFactory create(AppModule module, Provider<Context> contextProvider) {
        return new RestrictionsManagerFactory(module, contextProvider);
    }

    public static RestrictionsManager provideRestrictionsManager(AppModule instance, Context context) {
        // A null service from getSystemService makes this throw a NullPointerException instead of
        // returning null.
        return Preconditions.checkNotNullFromProvides(instance.provideRestrictionsManager(context));
    }

    @Override
    public RestrictionsManager get() {
        // The lookup repeats on every call; nothing is kept here.
        return provideRestrictionsManager(module, contextProvider.get());
    }
}
