package com.solvilio.mxconnect;

import android.content.ContentResolver;
import android.content.Context;

public final class ContentResolverFactory implements e.a.a_2<ContentResolver> {
    private final AppModule module;
    private final e.a.a_2<Context> contextProvider;

    public ContentResolverFactory(AppModule module, e.a.a_2<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static ContentResolverFactory create(AppModule module, e.a.a_2<Context> contextProvider) {
        return new ContentResolverFactory(module, contextProvider);
    }

    public static ContentResolver provideContentResolver(AppModule instance, Context context) {
        return d.a.b_2.c(instance.provideContentResolver(context));
    }

    @Override
    public ContentResolver get() {
        // Resolves the context at call time, then asks the module. This factory keeps no instance
        // between calls.
        return provideContentResolver(module, contextProvider.get());
    }
}
