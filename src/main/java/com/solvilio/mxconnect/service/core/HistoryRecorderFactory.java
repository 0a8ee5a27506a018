/*
 * A provider for HistoryRecorder. get() resolves the Gson, the data reader and the HistoryStore
 * from their providers and delegates to the static provideHistoryRecorder. That method lets the
 * ServiceModule build the recorder and rejects a null result.
 */
package com.solvilio.mxconnect.service.core;

import com.solvilio.mxconnect.provider.BaseDataReader;
import com.google.gson.Gson;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class HistoryRecorderFactory implements Provider<HistoryRecorder> {
  private final ServiceModule module;

  private final Provider<Gson> gsonProvider;

  private final Provider<BaseDataReader> dataReaderProvider;

  private final Provider<HistoryRecorder.HistoryStore> storeProvider;

  public HistoryRecorderFactory(ServiceModule module, Provider<Gson> gsonProvider,
      Provider<BaseDataReader> dataReaderProvider,
      Provider<HistoryRecorder.HistoryStore> storeProvider) {
    this.module = module;
    this.gsonProvider = gsonProvider;
    this.dataReaderProvider = dataReaderProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public HistoryRecorder get() {
    return provideHistoryRecorder(module, gsonProvider.get(), dataReaderProvider.get(), storeProvider.get());
  }

  public static HistoryRecorderFactory create(ServiceModule module,
      Provider<Gson> gsonProvider, Provider<BaseDataReader> dataReaderProvider,
      Provider<HistoryRecorder.HistoryStore> storeProvider) {
    return new HistoryRecorderFactory(module, gsonProvider, dataReaderProvider, storeProvider);
  }

  // The store is passed as Object because its type is package-private
  public static HistoryRecorder provideHistoryRecorder(ServiceModule module, Gson gson,
      BaseDataReader dataReader, Object historyStore) {
    // The cast back to HistoryStore throws ClassCastException if anything else is passed in; the
    // shown module then builds a new HistoryRecorder.
    HistoryRecorder recorder = module.createHistoryRecorder(gson, dataReader, (HistoryRecorder.HistoryStore) historyStore);
    // A null from the module becomes a NullPointerException here.
    Preconditions.checkNotNullFromProvides(recorder);
    return recorder;
  }
}
