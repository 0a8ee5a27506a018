/*
 * Provider of the DownloadFactory that AppModule makes from a Context taken from the context
 * provider.
 */
package com.solvilio.mxconnect;

import android.content.Context;

import com.solvilio.mxconnect.transfer.DownloadFactory;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ConfigFactory implements Provider<DownloadFactory> {
    private final AppModule module;
    private final Provider<Context> contextProvider;

    public ConfigFactory(AppModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static ConfigFactory create(AppModule module, Provider<Context> contextProvider) {
        return new ConfigFactory(module, contextProvider);
    }

    public static DownloadFactory provideDownloadFactory(AppModule instance, Context context) {
        // A null result from the module raises a NullPointerException rather than being returned.
        return Preconditions.checkNotNullFromProvides(instance.provideDownloadFactory(context));
    }

    @Override
    public DownloadFactory get() {
        // Every get() calls DownloadFactory.create again, so this class shares no instance between
        // calls.
        return provideDownloadFactory(module, contextProvider.get());
    }
}
