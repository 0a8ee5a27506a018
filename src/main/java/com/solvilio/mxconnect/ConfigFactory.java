package com.solvilio.mxconnect;

import android.content.Context;

import com.solvilio.mxconnect.transfer.DownloadFactory;

public final class ConfigFactory implements e.a.a_2<DownloadFactory> {
    private final AppModule module;
    private final e.a.a_2<Context> contextProvider;

    public ConfigFactory(AppModule module, e.a.a_2<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static ConfigFactory create(AppModule module, e.a.a_2<Context> contextProvider) {
        return new ConfigFactory(module, contextProvider);
    }

    public static DownloadFactory provideConfig(AppModule instance, Context context) {
        return d.a.b_2.c(instance.provideConfig(context));
    }

    @Override
    public DownloadFactory get() {
        // Calls DownloadFactory.create with the current context on every get(). No instance is
        // kept here.
        return provideConfig(module, contextProvider.get());
    }
}
