package com.solvilio.mxconnect;

import android.content.ContentResolver;

import com.solvilio.mxconnect.provider.BaseDataReader;

public final class RepositoryFactory implements e.a.a_2<BaseDataReader> {
    private final AppModule module;
    private final e.a.a_2<ContentResolver> resolverProvider;
    private final e.a.a_2<com.google.gson.Gson> gsonProvider;

    public RepositoryFactory(AppModule module, e.a.a_2<ContentResolver> resolverProvider, e.a.a_2<com.google.gson.Gson> gsonProvider) {
        this.module = module;
        this.resolverProvider = resolverProvider;
        this.gsonProvider = gsonProvider;
    }

    public static RepositoryFactory create(AppModule module, e.a.a_2<ContentResolver> resolverProvider, e.a.a_2<com.google.gson.Gson> gsonProvider) {
        return new RepositoryFactory(module, resolverProvider, gsonProvider);
    }

    public static BaseDataReader provideRepository(AppModule instance, ContentResolver resolver, com.google.gson.Gson gson) {
        return d.a.b_2.c(instance.provideHistoryRepository(resolver, gson));
    }

    @Override
    public BaseDataReader get() {
        // Fetches the resolver first, then Gson. The module builds a new ProviderDataReader on
        // every call, so no reader is shared through this factory.
        return provideRepository(module, resolverProvider.get(), gsonProvider.get());
    }
}
