/*
 * Provider of the Context stored in AppModule, fitting the Provider<Context> that the other
 * factories here take.
 */
package com.solvilio.mxconnect;

import android.content.Context;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContextFactory implements Provider<Context> {
    private final AppModule module;

    public ContextFactory(AppModule module) {
        this.module = module;
    }

    public static ContextFactory create(AppModule module) {
        return new ContextFactory(module);
    }

    public static Context provideContext(AppModule instance) {
        // If AppModule was built with a null Context, this throws a NullPointerException instead
        // of passing null on.
        return Preconditions.checkNotNullFromProvides(instance.getContext());
    }

    @Override
    public Context get() {
        return provideContext(module);
    }
}
