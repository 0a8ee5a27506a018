/*
 * Provider that obtains a BatteryManager through AppModule, taking a Context from its context
 * provider on every get().
 */
package com.solvilio.mxconnect;

import android.content.Context;
import android.os.BatteryManager;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class BatteryManagerFactory implements Provider<BatteryManager> {
    private final AppModule module;
    private final Provider<Context> contextProvider;

    public BatteryManagerFactory(AppModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static BatteryManagerFactory create(AppModule module, Provider<Context> contextProvider) {
        return new BatteryManagerFactory(module, contextProvider);
    }

    public static BatteryManager provideBatteryManager(AppModule instance, Context context) {
        // checkNotNullFromProvides throws a NullPointerException if the module returns null, so
        // callers never receive a null manager.
        return Preconditions.checkNotNullFromProvides(instance.provideBatteryManager(context));
    }

    @Override
    public BatteryManager get() {
        // Nothing is cached: each call fetches the context and asks the system again.
        return provideBatteryManager(module, contextProvider.get());
    }
}
