package com.solvilio.mxconnect.service.core;

import android.content.ContentResolver;

import com.google.gson.Gson;

import d.a.b_2;

import e.a.a_2;

/**
 * Supplies the history content store that ServiceModule builds from a ContentResolver and a Gson
 * instance.
 */
public final class ContentStoreProvider implements a_2<HistoryStorage.ContentStore> {
    private final ServiceModule module;
    private final a_2<ContentResolver> resolverProvider;
    private final a_2<Gson> gsonProvider;

    public ContentStoreProvider(ServiceModule module, a_2<ContentResolver> resolverProvider, a_2<Gson> gsonProvider) {
        this.module = module;
        this.resolverProvider = resolverProvider;
        this.gsonProvider = gsonProvider;
    }

    public static ContentStoreProvider create(ServiceModule module, a_2<ContentResolver> resolverProvider, a_2<Gson> gsonProvider) {
        return new ContentStoreProvider(module, resolverProvider, gsonProvider);
    }

    /**
     * Static so a store can be built straight from dependencies that are already resolved, without
     * creating this class.
     */
    public static HistoryStorage.ContentStore provide(ServiceModule module, ContentResolver resolver, Gson gson) {
        HistoryStorage.ContentStore store = module.createHistoryStore(resolver, gson);
        b_2.c(store);
        return store;
    }

    @Override
    public HistoryStorage.ContentStore get() {
        // Nothing here caches the result, so every get() reaches createHistoryStore again.
        return provide(module, resolverProvider.get(), gsonProvider.get());
    }
}
