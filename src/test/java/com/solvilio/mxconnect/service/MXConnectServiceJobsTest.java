/*
 * Each test attaches a reader as a USB device, accessory, HID keyboard, or none at all, then
 * starts MXConnectService through Robolectric's ServiceController. It drives the service by
 * broadcasts, start intents or a bound Messenger client. Results are checked through the HostLoop
 * broadcast helpers, the StandInReader's recorded state and the posted notifications. Robolectric
 * records startService calls without running them, so intents the service or a receiver start are
 * handed over by hand with withIntent(...).startCommand. connectReader is the common setup:
 * attach, start, wait for DMS_CONNECTED.
 */
package com.solvilio.mxconnect.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.mxconnect.MXConnectActivity;
import com.solvilio.mxconnect.R;
import com.solvilio.mxconnect.service.core.BatteryMonitor;
import com.solvilio.mxconnect.settings.SettingsActivity;
import com.solvilio.mxconnect.standin.StandInReader;
import com.solvilio.mxconnect.standin.StandInUsbDeviceConnection;
import com.solvilio.mxconnect.standin.StandInUsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.solvilio.mxconnect.HostLoop.awaitBroadcast;
import static com.solvilio.mxconnect.HostLoop.broadcasts;
import static com.solvilio.mxconnect.HostLoop.last;
import static com.solvilio.mxconnect.HostLoop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, commands, clients, charge polling and deferred intents through MXConnectService, with the stand-in reader attached. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class MXConnectServiceJobsTest {
    // Prefix shared by all the action, query, response and status strings below.
    private static final String APP = "com.solvilio.mxconnect.";
    private final Application app = RuntimeEnvironment.getApplication();
    // Set only by tests that start the service; null tells stopService there is nothing to
    // destroy.
    private ServiceController<MXConnectService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy(); // the USB connection manager is process-wide
    }

    @Test
    public void launchStartsTheServiceInTheForegroundAndOpensSettings() {
        // The reader is attached before launch so the service finds it on its first start.
        StandInReader.attachDevice(app);
        ActivityController<MXConnectActivity> activity =
                Robolectric.buildActivity(MXConnectActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        // The launcher activity only forwards: it opens SettingsActivity and finishes itself.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.get().isFinishing());
        // The activity's startService call is recorded but not run, so the test starts the service
        // from that recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MXConnectService.class.getName(), started.getComponent().getClassName());

        service = Robolectric.buildService(MXConnectService.class, started).create().startCommand(0, 1);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        // Until a reader connects, the foreground notification shows the connecting text.
        assertEquals(app.getString(R.string.notification_connecting), shadowOf(foreground).getContentText());
        waitFor(() -> !broadcasts(app, APP + "status.DMS_CONNECTED").isEmpty());
    }

    @Test
    public void accessoryConnectsAndShutdownSendsTheRoleChange() {
        StandInReader reader = StandInReader.attachAccessory(app);
        startService();
        waitFor(() -> !broadcasts(app, APP + "status.DMS_CONNECTED").isEmpty());
        // An accessory connection also announces MX_ATTACHED.
        assertFalse(broadcasts(app, APP + "action.MX_ATTACHED").isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // On the shutdown broadcast the service sets ANDROID.USB-ROLE-CHANGE on the reader, whose
        // stored value becomes "OFF 5".
        waitFor(() -> "OFF 5".equals(reader.get("ANDROID.USB-ROLE-CHANGE")));
    }

    @Test
    public void keyboardReaderGetsTheKeyboardNotificationAndNoDmcc() {
        StandInReader reader = StandInReader.attachHidDevice(app);
        startService();
        // Five seconds of looper time gives any DMCC handshake the chance to start, so the checks
        // below mean none was tried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(notificationTexts().contains(app.getString(R.string.notification_keyboard_mode)));
        // A keyboard reader receives no commands at all.
        assertTrue(reader.sentCommands().isEmpty());
        assertTrue(broadcasts(app, APP + "action.MX_ATTACHED").isEmpty());
        reader.detach(); // ends keyboard mode
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commandIntentsReachTheReaderAndAnswer() {
        StandInReader reader = connectReader();

        app.sendBroadcast(new Intent(APP + "action.BEEP"));
        app.sendBroadcast(new Intent(APP + "action.START_SCANNING"));
        // waitFor polls until both the beep count and the trigger state hold.
        waitFor(() -> reader.beeps() == 1 && reader.triggerOn());
        app.sendBroadcast(new Intent(APP + "action.STOP_SCANNING"));
        waitFor(() -> !reader.triggerOn());

        app.sendBroadcast(new Intent(APP + "query.DEVICE_TYPE"));
        // "MX-1502" and 87 are what the attached reader answers for device type and charge.
        assertEquals("MX-1502", awaitBroadcast(app, APP + "response.DEVICE_TYPE").getStringExtra("value"));
        app.sendBroadcast(new Intent(APP + "query.BATTERY_CHARGE"));
        assertEquals(87, awaitBroadcast(app, APP + "response.BATTERY_CHARGE").getIntExtra("value", -1));

        // the manifest receiver passes SEND_DMCC on to the service
        app.sendBroadcast(new Intent(APP + "action.SEND_DMCC").putExtra("dmcc", "GET DEVICE.NAME")
                .putExtra("command_id", 7L));
        // Idling delivers the broadcast to the manifest receiver, whose startService intent is
        // then handed to the running service as start id 2.
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Intent response = awaitBroadcast(app, APP + "response.SEND_DMCC");
        assertEquals("MX1502-StandIn", response.getStringExtra("value"));
        // command_id is echoed back as a long, with status 0 and success true for a good answer.
        assertEquals(7L, response.getLongExtra("command_id", -1));
        assertEquals(0, response.getIntExtra("status_code", -1));
        assertTrue(response.getBooleanExtra("success", false));
    }

    @Test
    public void sendDmccWithoutTheDmccExtraAnswersMissingExtra() {
        startService();
        app.sendBroadcast(new Intent(APP + "action.SEND_DMCC"));
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The missing dmcc extra is answered even though no reader is attached.
        awaitBroadcast(app, APP + "response.MISSING_INTENT_EXTRA_ERROR");
    }

    @Test
    public void boundClientTakesOverTheReaderAndASecondIsRefused() throws RemoteException {
        StandInReader reader = connectReader();
        awaitBroadcast(app, APP + "status.READER_AVAILABLE"); // the post-connect update check is done
        // Binds directly through onBind and wraps the returned binder, so messages go straight to
        // the service's handler.
        Messenger messenger = new Messenger(service.get().onBind(new Intent()));
        List<Message> first = new ArrayList<>();
        List<Message> second = new ArrayList<>();

        // What 100 registers a client by package name: the first gets 1001, the second, while the
        // first holds the reader, gets 1005.
        send(messenger, 100, first, "package_name", "first.client");
        waitFor(() -> received(first, 1001) != null);
        send(messenger, 100, second, "package_name", "second.client");
        waitFor(() -> received(second, 1005) != null);

        // What 102 carries raw DMCC bytes with no replyTo, yet the answer lands in the first
        // client's inbox, the one that holds the reader.
        Message bytes = Message.obtain(null, 102);
        bytes.getData().putByteArray("data", "||0:900;1>GET DEVICE.TYPE\r\n".getBytes(StandardCharsets.US_ASCII));
        messenger.send(bytes);
        waitFor(() -> received(first, 102) != null);
        assertEquals("||900:0>MX-1502\r\n",
                new String(received(first, 102).getData().getByteArray("data"), StandardCharsets.US_ASCII));

        // What 103 passes a battery percentage from the client, which the service rebroadcasts as
        // BATTERY_CHARGE.
        send(messenger, 103, first, "battery_percentage", 42);
        waitFor(() -> last(app, APP + "status.BATTERY_CHARGE").getIntExtra("value", -1) == 42);

        // What 101 releases the reader, after which the service runs its handshake with the reader
        // again.
        send(messenger, 101, first, "package_name", "first.client");
        waitFor(() -> reader.sentCommands().lastIndexOf("SET COM.DMCC-HEADER 1") > 1); // handshake again
    }

    @Test
    public void readerChargeIsPolledNotifiedAndBroadcast() {
        StandInReader reader = connectReader();
        waitFor(() -> !broadcasts(app, APP + "status.BATTERY_CHARGE").isEmpty());
        // The first charge, 87, comes from the poll after connecting and selects the high-battery
        // icon; 15 later selects the very-low icon.
        assertEquals(87, last(app, APP + "status.BATTERY_CHARGE").getIntExtra("value", -1));
        assertTrue(notificationIcons().contains(R.drawable.ic_notification_battery_high));

        BatteryMonitor monitor = service.get().batteryMonitor;
        monitor.start(); // started again, as on a second connect: the pending poll stays
        reader.set("BATTERY.CHARGE", "15");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the next poll
        waitFor(() -> last(app, APP + "status.BATTERY_CHARGE").getIntExtra("value", -1) == 15);
        assertTrue(notificationIcons().contains(R.drawable.ic_notification_battery_very_low));

        // stopped while a query is out: its answer is neither published nor cached, and no poll follows
        monitor.stop();
        // Counts taken before the restart, so later broadcasts can be told apart from earlier
        // ones.
        int published = broadcasts(app, APP + "status.BATTERY_CHARGE").size();
        int types = broadcasts(app, APP + "response.DEVICE_TYPE").size();
        monitor.start();
        monitor.stop();
        app.sendBroadcast(new Intent(APP + "query.DEVICE_TYPE")); // answered after the charge
        // The device type query is answered after the charge query that start() sent, so once this
        // response arrives the charge answer has been handled too.
        waitFor(() -> broadcasts(app, APP + "response.DEVICE_TYPE").size() > types);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(published, broadcasts(app, APP + "status.BATTERY_CHARGE").size());
        // Nothing was cached, since the answer came after stop().
        assertNull(monitor.getLastLevel());
    }

    @Test
    public void intentSentWithoutReaderRunsOnceTheReaderConnects() {
        startService();
        // Sent as start id 2 while no reader is connected, the BEEP intent is stored rather than
        // run.
        service.withIntent(MXConnectService.createServiceIntent(app, APP + "action.BEEP", null, null, null))
                .startCommand(0, 2);
        waitFor(() -> service.get().intentStore.hasStoredIntent());

        StandInReader reader = StandInReader.attachDevice(app);
        // A plain start after attaching makes the service connect, and the stored BEEP is then
        // sent to the reader.
        service.withIntent(MXConnectService.createIntent(app)).startCommand(0, 3);
        waitFor(() -> reader.beeps() == 1);
        awaitBroadcast(app, APP + "status.READER_AVAILABLE"); // done with it, the service takes the next
        app.sendBroadcast(new Intent(APP + "action.BEEP"));
        // A second BEEP, sent as a broadcast, now reaches the reader directly.
        waitFor(() -> reader.beeps() == 2);
    }

    private StandInReader connectReader() {
        StandInReader reader = StandInReader.attachDevice(app);
        startService();
        waitFor(() -> !broadcasts(app, APP + "status.DMS_CONNECTED").isEmpty());
        return reader;
    }

    private void startService() {
        service = Robolectric.buildService(MXConnectService.class, MXConnectService.createIntent(app))
                .create().startCommand(0, 1);
    }

    private static void send(Messenger messenger, int what, List<Message> inbox, String key, Object value)
            throws RemoteException {
        Message msg = Message.obtain(null, what);
        // Integer values go in with putInt; anything else is cast to String, so other types fail
        // the cast.
        if (value instanceof Integer) msg.getData().putInt(key, (Integer) value);
        else msg.getData().putString(key, (String) value);
        // Replies are copied with Message.obtain(m) because the framework recycles the message
        // after handling. The handler runs on the main looper, so replies arrive only as the
        // looper is idled.
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> inbox.add(Message.obtain(m))));
        messenger.send(msg);
    }

    private static Message received(List<Message> inbox, int what) {
        for (Message m : inbox) {
            // The first message with that code, or null if none has arrived yet.
            if (m.what == what) return m;
        }
        return null;
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        // String.valueOf turns a missing content text into "null" instead of failing.
        for (Notification n : notifications()) texts.add(String.valueOf(shadowOf(n).getContentText()));
        return texts;
    }

    private List<Integer> notificationIcons() {
        List<Integer> icons = new ArrayList<>();
        // getResId assumes every notification's small icon comes from a resource.
        for (Notification n : notifications()) icons.add(n.getSmallIcon().getResId());
        return icons;
    }
}
