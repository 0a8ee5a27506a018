package com.solvilio.mxconnect;

import android.content.Context;
import android.os.BatteryManager;

public final class BatteryManagerFactory implements e.a.a_2<BatteryManager> {
    private final AppModule module;
    private final e.a.a_2<Context> contextProvider;

    public BatteryManagerFactory(AppModule module, e.a.a_2<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static BatteryManagerFactory create(AppModule module, e.a.a_2<Context> contextProvider) {
        return new BatteryManagerFactory(module, contextProvider);
    }

    public static BatteryManager provideBatteryManager(AppModule instance, Context context) {
        return d.a.b_2.c(instance.provideBatteryManager(context));
    }

    @Override
    public BatteryManager get() {
        // Each get() reads the context provider and asks the module again. Nothing is cached in
        // this factory.
        return provideBatteryManager(module, contextProvider.get());
    }
}
