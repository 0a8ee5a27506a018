package com.solvilio.mxconnect.service.core;

import android.content.Context;

import com.solvilio.mxconnect.transfer.device.DeviceCommand;
import com.google.gson.Gson;

import d.a.b_2;

import e.a.a_2;

/**
 * Supplies the DeviceCommand that ServiceModule builds from a Context and a Gson instance.
 */
public final class ReaderProvider implements a_2<DeviceCommand> {
    private final ServiceModule module;
    private final a_2<Context> contextProvider;
    private final a_2<Gson> gsonProvider;

    public ReaderProvider(ServiceModule module, a_2<Context> contextProvider, a_2<Gson> gsonProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.gsonProvider = gsonProvider;
    }

    public static ReaderProvider create(ServiceModule module, a_2<Context> contextProvider, a_2<Gson> gsonProvider) {
        return new ReaderProvider(module, contextProvider, gsonProvider);
    }

    /**
     * Static so the command can be built straight from dependencies that are already resolved,
     * without creating this class.
     */
    public static DeviceCommand provide(ServiceModule module, Context context, Gson gson) {
        DeviceCommand command = module.createRepository(context, gson);
        b_2.c(command);
        return command;
    }

    @Override
    public DeviceCommand get() {
        // Nothing here caches the result, so every get() reaches createRepository again.
        return provide(module, contextProvider.get(), gsonProvider.get());
    }
}
