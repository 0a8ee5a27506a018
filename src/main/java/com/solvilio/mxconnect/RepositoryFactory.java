/*
 * Provider of the history reader: on each get() it pulls a ContentResolver and a Gson from its two
 * providers and passes both to AppModule, which returns a ProviderDataReader.
 */
package com.solvilio.mxconnect;

import android.content.ContentResolver;

import com.solvilio.mxconnect.provider.BaseDataReader;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RepositoryFactory implements Provider<BaseDataReader> {
    private final AppModule module;
    private final Provider<ContentResolver> resolverProvider;
    private final Provider<com.google.gson.Gson> gsonProvider;

    public RepositoryFactory(AppModule module, Provider<ContentResolver> resolverProvider, Provider<com.google.gson.Gson> gsonProvider) {
        this.module = module;
        this.resolverProvider = resolverProvider;
        this.gsonProvider = gsonProvider;
    }

    public static RepositoryFactory create(AppModule module, Provider<ContentResolver> resolverProvider, Provider<com.google.gson.Gson> gsonProvider) {
        return new RepositoryFactory(module, resolverProvider, gsonProvider);
    }

    /**
     * Usable without an instance when the resolver and Gson are already at hand; a null reader
     * from the module raises a NullPointerException.
     */
    public static BaseDataReader provideRepository(AppModule instance, ContentResolver resolver, com.google.gson.Gson gson) {
        return Preconditions.checkNotNullFromProvides(instance.provideHistoryRepository(resolver, gson));
    }

    @Override
    public BaseDataReader get() {
        // Both dependencies are fetched anew on each call, so each reader gets whatever the
        // providers return at that moment.
        return provideRepository(module, resolverProvider.get(), gsonProvider.get());
    }
}
