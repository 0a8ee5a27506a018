package com.solvilio.mxconnect;

import android.content.Context;
import android.hardware.usb.UsbManager;

public final class UsbManagerFactory implements e.a.a_2<UsbManager> {
    private final AppModule module;
    private final e.a.a_2<Context> contextProvider;

    public UsbManagerFactory(AppModule module, e.a.a_2<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static UsbManagerFactory create(AppModule module, e.a.a_2<Context> contextProvider) {
        return new UsbManagerFactory(module, contextProvider);
    }

    public static UsbManager provideUsbManager(AppModule instance, Context context) {
        return d.a.b_2.c(instance.provideUsbManager(context));
    }

    @Override
    public UsbManager get() {
        // The USB manager is looked up through the context on each call. This factory keeps no
        // manager.
        return provideUsbManager(module, contextProvider.get());
    }
}
