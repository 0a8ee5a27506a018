/*
 * Supplies a DeviceCommand by taking a Context and a Gson from their providers and passing them to
 * ServiceModule.createRepository, once per get call, with no caching.
 */
package com.solvilio.mxconnect.service.core;

import android.content.Context;

import com.solvilio.mxconnect.transfer.command.DeviceCommand;
import com.google.gson.Gson;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ReaderProvider implements Provider<DeviceCommand> {
    private final ServiceModule module;
    private final Provider<Context> contextProvider;
    private final Provider<Gson> gsonProvider;

    public ReaderProvider(ServiceModule module, Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.gsonProvider = gsonProvider;
    }

    public static ReaderProvider create(ServiceModule module, Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
        return new ReaderProvider(module, contextProvider, gsonProvider);
    }

    /**
     * Used by get; a null DeviceCommand from the module is refused by throwing rather than
     * returned.
     */
    public static DeviceCommand provide(ServiceModule module, Context context, Gson gson) {
        DeviceCommand command = module.createRepository(context, gson);
        Preconditions.checkNotNullFromProvides(command);
        return command;
    }

    @Override
    public DeviceCommand get() {
        return provide(module, contextProvider.get(), gsonProvider.get());
    }
}
