package com.solvilio.mxconnect;

import android.content.RestrictionsManager;

import com.solvilio.mxconnect.restrictions.AppConfigSource;

public final class RestrictionsSourceFactory implements e.a.a_2<AppConfigSource> {
    private final RestrictionsModule module;
    private final e.a.a_2<RestrictionsManager> managerProvider;

    public RestrictionsSourceFactory(RestrictionsModule module, e.a.a_2<RestrictionsManager> managerProvider) {
        this.module = module;
        this.managerProvider = managerProvider;
    }

    public static RestrictionsSourceFactory create(RestrictionsModule module, e.a.a_2<RestrictionsManager> managerProvider) {
        return new RestrictionsSourceFactory(module, managerProvider);
    }

    public static AppConfigSource provideRestrictionsSource(RestrictionsModule instance, RestrictionsManager manager) {
        return d.a.b_2.c(instance.provideRestrictionsSource(manager));
    }

    @Override
    public AppConfigSource get() {
        // The manager is fetched from its provider on every call, then wrapped by the module in a
        // new RestrictionsAppConfigSource.
        return provideRestrictionsSource(module, managerProvider.get());
    }
}
