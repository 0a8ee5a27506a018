/*
 * Provider of the app's ContentResolver, obtained from AppModule with the Context supplied by the
 * context provider. RepositoryFactory can take it as its resolver source.
 */
package com.solvilio.mxconnect;

import android.content.ContentResolver;
import android.content.Context;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContentResolverFactory implements Provider<ContentResolver> {
    private final AppModule module;
    private final Provider<Context> contextProvider;

    public ContentResolverFactory(AppModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static ContentResolverFactory create(AppModule module, Provider<Context> contextProvider) {
        return new ContentResolverFactory(module, contextProvider);
    }

    public static ContentResolver provideContentResolver(AppModule instance, Context context) {
        // The null check turns a missing resolver into a NullPointerException at injection time.
        return Preconditions.checkNotNullFromProvides(instance.provideContentResolver(context));
    }

    @Override
    public ContentResolver get() {
        // The context is fetched again on each call; nothing is stored.
        return provideContentResolver(module, contextProvider.get());
    }
}
