/*
 * Provider of Gson from AppModule.provideGson: each get() builds a new instance with the same
 * settings, and a null result would throw a NullPointerException.
 */
package com.solvilio.mxconnect;

public final class GsonFactory implements javax.inject.Provider<com.google.gson.Gson> {
    private final AppModule module;

    public GsonFactory(AppModule module) {
        this.module = module;
    }

    public static GsonFactory create(AppModule module) {
        return new GsonFactory(module);
    }

    public static com.google.gson.Gson provideGson(AppModule instance) {
        return dagger.internal.Preconditions.checkNotNullFromProvides(instance.provideGson());
    }

    @Override
    public com.google.gson.Gson get() {
        return provideGson(module);
    }
}
