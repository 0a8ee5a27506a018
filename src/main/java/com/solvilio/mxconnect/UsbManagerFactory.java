/*
 * Provider that obtains the UsbManager system service through AppModule, passing a Context drawn
 * from the context provider on each call.
 */
package com.solvilio.mxconnect;

import android.content.Context;
import android.hardware.usb.UsbManager;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UsbManagerFactory implements Provider<UsbManager> {
    private final AppModule module;
    private final Provider<Context> contextProvider;

    public UsbManagerFactory(AppModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static UsbManagerFactory create(AppModule module, Provider<Context> contextProvider) {
        return new UsbManagerFactory(module, contextProvider);
    }

    public static UsbManager provideUsbManager(AppModule instance, Context context) {
        // checkNotNullFromProvides throws a NullPointerException if the system lookup returns
        // null.
        return Preconditions.checkNotNullFromProvides(instance.provideUsbManager(context));
    }

    @Override
    public UsbManager get() {
        // This class caches no result.
        return provideUsbManager(module, contextProvider.get());
    }
}
