/*
 * Supplies a HistoryRecorder.HistoryStore on demand by pulling a ContentResolver and a Gson from
 * their own providers and handing both to ServiceModule.createHistoryStore. Each get call asks the
 * module again, so no store is cached in this class.
 */
package com.solvilio.mxconnect.service.core;

import android.content.ContentResolver;

import com.google.gson.Gson;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContentStoreProvider implements Provider<HistoryRecorder.HistoryStore> {
    private final ServiceModule module;
    private final Provider<ContentResolver> resolverProvider;
    private final Provider<Gson> gsonProvider;

    public ContentStoreProvider(ServiceModule module, Provider<ContentResolver> resolverProvider, Provider<Gson> gsonProvider) {
        this.module = module;
        this.resolverProvider = resolverProvider;
        this.gsonProvider = gsonProvider;
    }

    public static ContentStoreProvider create(ServiceModule module, Provider<ContentResolver> resolverProvider, Provider<Gson> gsonProvider) {
        return new ContentStoreProvider(module, resolverProvider, gsonProvider);
    }

    /**
     * Used by get and by callers that already hold the dependencies; a null store from the module
     * is rejected by throwing instead of being returned.
     */
    public static HistoryRecorder.HistoryStore provide(ServiceModule module, ContentResolver resolver, Gson gson) {
        HistoryRecorder.HistoryStore store = module.createHistoryStore(resolver, gson);
        Preconditions.checkNotNullFromProvides(store);
        return store;
    }

    @Override
    public HistoryRecorder.HistoryStore get() {
        return provide(module, resolverProvider.get(), gsonProvider.get());
    }
}
