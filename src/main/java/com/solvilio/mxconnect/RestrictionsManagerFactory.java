package com.solvilio.mxconnect;

import android.content.Context;
import android.content.RestrictionsManager;

public final class RestrictionsManagerFactory implements e.a.a_2<RestrictionsManager> {
    private final AppModule module;
    private final e.a.a_2<Context> contextProvider;

    public RestrictionsManagerFactory(AppModule module, e.a.a_2<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static RestrictionsManagerFactory create(AppModule module, e.a.a_2<Context> contextProvider) {
        return new RestrictionsManagerFactory(module, contextProvider);
    }

    public static RestrictionsManager provideRestrictionsManager(AppModule instance, Context context) {
        return d.a.b_2.c(instance.provideRestrictionsManager(context));
    }

    @Override
    public RestrictionsManager get() {
        // The restrictions manager is looked up through the context on each call. This factory
        // keeps no manager between calls.
        return provideRestrictionsManager(module, contextProvider.get());
    }
}
