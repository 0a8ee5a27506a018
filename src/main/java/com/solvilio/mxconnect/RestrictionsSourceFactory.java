/*
 * Provider of AppConfigSource: each get() takes a RestrictionsManager from its manager provider
 * and lets RestrictionsModule wrap it, so each call makes a new source.
 */
package com.solvilio.mxconnect;

import android.content.RestrictionsManager;

import com.solvilio.mxconnect.restrictions.AppConfigSource;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RestrictionsSourceFactory implements Provider<AppConfigSource> {
    private final RestrictionsModule module;
    private final Provider<RestrictionsManager> managerProvider;

    public RestrictionsSourceFactory(RestrictionsModule module, Provider<RestrictionsManager> managerProvider) {
        this.module = module;
        this.managerProvider = managerProvider;
    }

    public static RestrictionsSourceFactory create(RestrictionsModule module, Provider<RestrictionsManager> managerProvider) {
        return new RestrictionsSourceFactory(module, managerProvider);
    }

    public static AppConfigSource provideRestrictionsSource(RestrictionsModule instance, RestrictionsManager manager) {
        // A null source from the module raises a NullPointerException rather than reaching the
        // injected field.
        return Preconditions.checkNotNullFromProvides(instance.provideRestrictionsSource(manager));
    }

    @Override
    public AppConfigSource get() {
        // Any exception from the manager provider propagates from here before the module is
        // called.
        return provideRestrictionsSource(module, managerProvider.get());
    }
}
