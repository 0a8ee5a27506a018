/*
 * Creates the app-wide objects that the Provider factories in this package hand out: the stored
 * Context, system services looked up from a passed-in Context, a configured Gson, the history
 * reader and the download factory. Each method builds or looks up its value on every call. The
 * factories check each result for null before returning it.
 */
package com.solvilio.mxconnect;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.RestrictionsManager;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;

import com.solvilio.mxconnect.provider.BaseDataReader;
import com.solvilio.mxconnect.provider.ProviderDataReader;
import com.solvilio.mxconnect.util.LocalDateTimeDeserializer;
import com.solvilio.mxconnect.util.LocalDateTimeSerializer;
import com.solvilio.mxconnect.util.ZonedDateTimeDeserializer;
import com.solvilio.mxconnect.util.ZonedDateTimeSerializer;
import com.solvilio.mxconnect.transfer.DownloadFactory;
import com.google.gson.Gson;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;

public class AppModule {
    private final Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * getSystemService can return null when the service is missing on the device, and the
     * factory's null check turns that into an exception.
     */
    public BatteryManager provideBatteryManager(Context context) {
        return ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE));
    }

    public ContentResolver provideContentResolver(Context context) {
        return context.getContentResolver();
    }

    public Gson provideGson() {
        final com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();

        // Null fields are written as JSON null instead of being left out.
        builder.serializeNulls();
        // Each date-time type gets both a deserializer and a serializer, so it is read and written
        // by the project's own converters.
        builder.registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeDeserializer());
        builder.registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeSerializer());
        builder.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer());
        builder.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeSerializer());

        return builder.create();
    }

    /**
     * The reader takes the resolver and the Gson built above, so it works with the same date-time
     * adapters.
     */
    public BaseDataReader provideHistoryRepository(ContentResolver contentResolver, Gson gson) {
        return new ProviderDataReader(contentResolver, gson);
    }

    public NotificationManager provideNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public DownloadFactory provideDownloadFactory(Context context) {
        return DownloadFactory.create(context);
    }


    public UsbManager provideUsbManager(Context context) {
        return ((UsbManager) context.getSystemService(Context.USB_SERVICE));
    }

    public RestrictionsManager provideRestrictionsManager(Context context) {
        return (RestrictionsManager) (context.getSystemService(Context.RESTRICTIONS_SERVICE));
    }


}
