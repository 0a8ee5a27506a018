// Stand-in for a device: a plain simulated barcode reader for host (Robolectric) tests. It is not
// part of the app and not a model of any real firmware; it speaks the DMCC wire format described
// in connection/ResponseParser's class comment.
package com.solvilio.mxconnect.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.shadows.ShadowUsbManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * A barcode reader that appears through Robolectric's UsbManager and answers DMCC commands from
 * its own state.
 *
 * <p>Tests enable the two shadows of this package:
 * {@code @Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})}.
 * StandInUsbDeviceConnection hands bulk writes to the reader and serves bulk reads of the IN
 * endpoint from its replies; StandInUsbManager opens a local socket pair for an accessory, gives no
 * connection without permission, as Android does, and passes permission requests to the reader.
 *
 * <ul>
 * <li>{@code attachDevice(ctx)}: a CDC device (vendor 0x1447, product 0x8060 = DM8x00_COM, a
 * communication interface and a CDC data interface with bulk IN and OUT endpoints), permission
 * granted; {@code attachDevice(ctx, productId, permitted)} for other ids or no permission;
 * {@code attachHidDevice(ctx)}: the HID variant 0x80A1 (keyboard mode, no DMCC).</li>
 * <li>{@code attachAccessory(ctx)}: the "Solvilio" "MX-1000" accessory;
 * {@code attachAccessory(ctx, MODEL_KEYBOARD, true)} for keyboard mode.</li>
 * <li>{@code detach()}: removes it and sends ACTION_USB_DEVICE/ACCESSORY_DETACHED; open links end.</li>
 * <li>{@code permissionRequested()} / {@code answerPermission(granted)}: the system's USB permission
 * dialog; the answer grants (or not) and sends the app's PendingIntent with the usual extras.</li>
 * <li>{@code get(key)} / {@code set(key, value)}: settings (DEVICE.TYPE, DEVICE.NAME, ...,
 * DATA.RESULT-TYPE, ...); {@code sentCommands()}: command lines received, in order;
 * {@code lastPayload("CONFIG.LOAD" | "FIRMWARE.LOAD")}, {@code savedConfig()}, {@code beeps()},
 * {@code triggerOn()}.</li>
 * <li>{@code answerWithError(prefix, status)}: commands starting with prefix get that status
 * (e.g. 103) with an error text; a negative status means no answer at all; 0 clears it.</li>
 * <li>{@code sendReadResult(text, symbology, withImage)}: the frames a reader sends after a read,
 * as DATA.RESULT-TYPE asks: READ_STRING (1), XML_RESULT (2, full_string in base64),
 * XML_STATISTICS (4), and with an image IMAGE (8, a JPEG) and IMAGE_GRAPHICS (16, SVG), all linked
 * by one id. {@code sendResult(...)} also sets the good-read flag and the string's encoding.</li>
 * </ul>
 * The app connects and reads on its own threads and takes the reader's bytes on the main looper
 * (Robolectric PAUSED mode): wait for a state by polling, bounded, while idling the main looper.
 */
public final class StandInReader {
    public static final int VENDOR_ID = 0x1447;
    public static final int PRODUCT_COM = 0x8060;
    public static final int PRODUCT_HID = 0x80A1;
    public static final String MANUFACTURER = "Solvilio";
    public static final String MODEL = "MX-1000";
    public static final String MODEL_KEYBOARD = "MX-1000 Emulated Keyboard";

    private static final List<String> READ_ONLY = Arrays.asList("DEVICE.TYPE", "DEVICE.FIRMWARE-VER",
            "DEVICE.MAC-ADDRESS", "DEVICE.SERIAL-NUMBER", "BATTERY.CHARGE", "POWER.EXTERNAL");
    private static final List<String> ACTIONS = Arrays.asList("COM.BUFFER-START-SEND",
            "POWER.POWEROFF-RESET-TIMEOUT", "SESSION.CLOSE", "CONFIG.SAVE");

    static volatile StandInReader current;

    private final Context context;
    private UsbDevice device;
    private UsbAccessory accessory;
    private volatile boolean attached = true;

    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, Integer> errors = new HashMap<>();
    private final List<String> commands = new ArrayList<>();
    private final Map<String, byte[]> payloads = new HashMap<>();
    private byte[] savedConfig;
    private int beeps;
    private boolean trigger;
    private int resultId, goodReads, noReads;

    // incoming: the command line being read, or the payload of a LOAD command
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private ByteArrayOutputStream payload;
    private int payloadLeft;
    private byte lastByte;
    private String payloadId, payloadCommand;

    // outgoing: replies waiting for an IN bulk read (device), or the accessory socket
    private final ByteArrayOutputStream outbox = new ByteArrayOutputStream();
    private SocketChannel accessoryPeer, accessoryAppEnd;
    private PendingIntent permissionIntent;

    private StandInReader(Context context) {
        this.context = context.getApplicationContext();
        settings.put("DEVICE.TYPE", "MX-1502");
        settings.put("DEVICE.NAME", "MX1502-StandIn");
        settings.put("DEVICE.FIRMWARE-VER", "6.1.2");
        settings.put("DEVICE.MAC-ADDRESS", "00:D0:24:5A:0F:31");
        settings.put("DEVICE.SERIAL-NUMBER", "1A2305PX0042");
        settings.put("BATTERY.CHARGE", "87");
        settings.put("POWER.EXTERNAL", "OFF");
        settings.put("COM.DMCC-RESPONSE", "0");
        settings.put("COM.DMCC-HEADER", "0");
        settings.put("COM.DMCC-EVENT", "0");
        settings.put("DATA.RESULT-TYPE", "2");
        settings.put("IMAGE.SIZE", "0");
        settings.put("IMAGE.FORMAT", "1");
        settings.put("MOBILE-DEVICE.BATTERY-STATE", "0");
        settings.put("ANDROID.USB-ROLE-CHANGE", "ON 0");
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private static StandInReader replace(Context context) {
        if (current != null) current.unplug(); // a reader left over from an earlier test, or re-plugged
        current = new StandInReader(context);
        return current;
    }

    public static StandInReader attachDevice(Context context) {
        return attachDevice(context, PRODUCT_COM, true);
    }

    public static StandInReader attachDevice(Context context, int productId, boolean permitted) {
        UsbInterface comm = new UsbInterface(0, 0, "CDC Communication", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        return attach(context, productId, permitted, comm, data);
    }

    /** The reader in keyboard (HID) mode: one HID interface with an interrupt IN endpoint. */
    public static StandInReader attachHidDevice(Context context) {
        UsbInterface hid = new UsbInterface(0, 0, "HID Keyboard", UsbConstants.USB_CLASS_HID, 1, 1);
        hid.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        return attach(context, PRODUCT_HID, true, hid);
    }

    private static StandInReader attach(Context context, int productId, boolean permitted, UsbInterface... interfaces) {
        StandInReader reader = replace(context);
        UsbConfiguration config = new UsbConfiguration(1, "Default", 0x80, 250);
        config.setInterfaces(interfaces);
        reader.device = new UsbDevice.Builder("/dev/bus/usb/001/007", VENDOR_ID, productId, 0xEF, 2, 1,
                MANUFACTURER, "MX Reader", "1.00", new UsbConfiguration[] {config},
                reader.get("DEVICE.SERIAL-NUMBER"), false, false, false, false, false).build(reader.serialReader());
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(reader.device, permitted);
        return reader;
    }

    /**
     * getSerial ignores packageName and always returns the serial. On Android 10 and later the
     * platform's serial reader checks the calling package's USB permission and throws
     * SecurityException without it.
     */
    private IUsbSerialReader serialReader() {
        return new IUsbSerialReader.Default() {
            @Override
            public String getSerial(String packageName) {
                return get("DEVICE.SERIAL-NUMBER");
            }
        };
    }

    public static StandInReader attachAccessory(Context context) {
        return attachAccessory(context, MODEL, true);
    }

    public static StandInReader attachAccessory(Context context, String model, boolean permitted) {
        StandInReader reader = replace(context);
        reader.accessory = new UsbAccessory(MANUFACTURER, model, "Barcode reader", "1.0", null, reader.serialReader());
        ShadowUsbManager usb = shadowOf(usbManager(context));
        usb.setAttachedUsbAccessory(reader.accessory);
        if (permitted) usb.grantPermission(reader.accessory);
        return reader;
    }

    /** Unplugs the reader: open links end (reads give -1 / end of stream) and Android's broadcast goes out. */
    public void detach() {
        if (!unplug()) return;
        ShadowUsbManager usb = shadowOf(usbManager(context));
        Intent intent;
        if (device != null) {
            usb.removeUsbDevice(device);
            intent = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        } else {
            usb.setAttachedUsbAccessory(null);
            intent = new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        }
        context.sendBroadcast(intent);
    }

    /** Ends the reader's links; Robolectric's reset between tests clears the UsbManager's lists. */
    synchronized boolean unplug() {
        if (!attached) return false;
        attached = false;
        notifyAll();
        try {
            if (accessoryPeer != null) accessoryPeer.close();
        } catch (IOException ignored) {
        }
        if (current == this) current = null;
        return true;
    }

    synchronized void permissionAsked(PendingIntent pi) {
        permissionIntent = pi;
    }

    /** True while the app has asked for USB permission and no answer was given. */
    public synchronized boolean permissionRequested() { return permissionIntent != null; }

    /** Answers the app's permission request as the user would in the system dialog. */
    public void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        PendingIntent pi;
        synchronized (this) {
            pi = permissionIntent;
            permissionIntent = null;
        }
        ShadowUsbManager usb = shadowOf(usbManager(context));
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        if (device != null) {
            if (granted) usb.addOrUpdateUsbDevice(device, true);
            answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        } else {
            if (granted) usb.grantPermission(accessory);
            answer.putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        }
        pi.send(context, 0, answer);
    }

    public UsbDevice device() { return device; }
    public UsbAccessory accessory() { return accessory; }
    public boolean isAttached() { return attached; }

    public synchronized String get(String key) { return settings.get(key.toUpperCase(Locale.US)); }
    public synchronized StandInReader set(String key, String value) { settings.put(key.toUpperCase(Locale.US), value); return this; }
    public synchronized List<String> sentCommands() { return new ArrayList<>(commands); }
    public synchronized byte[] lastPayload(String command) { return payloads.get(command.toUpperCase(Locale.US)); }
    public synchronized byte[] savedConfig() { return savedConfig; }
    public synchronized int beeps() { return beeps; }
    public synchronized boolean triggerOn() { return trigger; }

    public synchronized StandInReader answerWithError(String commandPrefix, int status) {
        if (status == 0) errors.remove(commandPrefix.toUpperCase(Locale.US));
        else errors.put(commandPrefix.toUpperCase(Locale.US), status);
        return this;
    }

    // ---- incoming bytes (from the app) ----

    synchronized void receive(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            if (payloadLeft > 0) {
                int n = Math.min(payloadLeft, offset + length - i);
                payload.write(data, i, n);
                payloadLeft -= n;
                i += n - 1;
                if (payloadLeft == 0) finishLoad();
                continue;
            }
            line.write(data[i]);
            if (data[i] == '\n' && lastByte == '\r') {
                byte[] l = line.toByteArray();
                line.reset();
                onLine(new String(l, 0, l.length - 2, StandardCharsets.ISO_8859_1));
            }
            lastByte = data[i];
        }
    }

    /** "||0:7;1>GET DEVICE.NAME": the id is what follows ':' up to ';'. Text outside a frame is ignored. */
    private void onLine(String text) {
        int start = text.indexOf("||");
        int end = text.indexOf('>', Math.max(start, 0));
        if (start < 0 || end < 0) return;
        String header = text.substring(start + 2, end);
        int colon = header.indexOf(':');
        String id = "";
        if (colon >= 0) {
            int semi = header.indexOf(';', colon);
            id = header.substring(colon + 1, semi < 0 ? header.length() : semi);
        }
        execute(id, text.substring(end + 1).trim());
    }

    private void execute(String id, String command) {
        commands.add(command);
        String[] t = command.split("\\s+");
        String verb = t[0].toUpperCase(Locale.US);
        if (verb.equals("CONFIG.LOAD") || verb.equals("FIRMWARE.LOAD")) {
            int size;
            try {
                size = Integer.parseInt(t[1]);
            } catch (RuntimeException e) {
                reply(id, 101, "Invalid or missing size");
                return;
            }
            payload = new ByteArrayOutputStream();
            payloadLeft = size;
            payloadId = id;
            payloadCommand = command;
            if (size == 0) finishLoad();
            return;
        }
        if (injectedError(id, command)) return;
        String key = t.length > 1 ? t[1].toUpperCase(Locale.US) : "";
        switch (verb) {
            case "GET":
                if (!settings.containsKey(key)) reply(id, 100, "Unknown setting: " + key);
                else reply(id, 0, settings.get(key));
                break;
            case "SET":
                if (!settings.containsKey(key)) reply(id, 100, "Unknown setting: " + key);
                else if (t.length < 3) reply(id, 101, "Missing value for " + key);
                else if (READ_ONLY.contains(key)) reply(id, 103, key + " is read-only");
                else if (key.equals("DATA.RESULT-TYPE") && !t[2].matches("\\d+")) reply(id, 101, "Invalid mask: " + t[2]);
                else {
                    settings.put(key, command.trim().split("\\s+", 3)[2]);
                    reply(id, 0, "");
                }
                break;
            case "BEEP":
                beeps++;
                reply(id, 0, "");
                break;
            case "TRIGGER":
                if (key.equals("ON") || key.equals("OFF")) {
                    trigger = key.equals("ON");
                    reply(id, 0, "");
                } else reply(id, 101, "TRIGGER takes ON or OFF");
                break;
            default:
                if (!ACTIONS.contains(verb)) {
                    reply(id, 100, "Unknown command: " + verb);
                    break;
                }
                if (verb.equals("CONFIG.SAVE")) savedConfig = payloads.get("CONFIG.LOAD");
                reply(id, 0, "");
        }
    }

    private void finishLoad() {
        String verb = payloadCommand.split("\\s+")[0].toUpperCase(Locale.US);
        payloads.put(verb, payload.toByteArray());
        payload = null;
        if (!injectedError(payloadId, payloadCommand)) reply(payloadId, 0, "");
    }

    private boolean injectedError(String id, String command) {
        String upper = command.toUpperCase(Locale.US);
        for (Map.Entry<String, Integer> e : errors.entrySet()) {
            if (upper.startsWith(e.getKey())) {
                if (e.getValue() > 0) reply(id, e.getValue(), "Error " + e.getValue() + " for " + command);
                return true;
            }
        }
        return false;
    }

    // ---- outgoing frames (to the app) ----

    private void reply(String id, int status, String text) {
        emit(("||" + id + ":" + status + ">" + text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private void frame(int status, byte[] body) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        byte[] head = ("||:" + status + ">" + body.length + "\r\n").getBytes(StandardCharsets.US_ASCII);
        f.write(head, 0, head.length);
        f.write(body, 0, body.length);
        emit(f.toByteArray());
    }

    private void emit(byte[] bytes) {
        if (!attached) return;
        if (accessoryPeer != null) {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) accessoryPeer.write(buffer);
            } catch (Exception e) {
                // the app closed its end: nobody listens any more
            }
            return;
        }
        outbox.write(bytes, 0, bytes.length);
        notifyAll();
    }

    /** Serves one bulk IN read: waits for reply bytes; -1 once detached, closed or timed out. */
    synchronized int takeReply(byte[] buffer, int offset, int length, int timeoutMs, StandInUsbDeviceConnection link) {
        long deadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
        try {
            while (outbox.size() == 0) {
                long left = deadline - System.currentTimeMillis();
                if (!attached || link.isClosed() || left <= 0) return -1;
                wait(Math.min(left, 50));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        byte[] all = outbox.toByteArray();
        int n = Math.min(length, all.length);
        System.arraycopy(all, 0, buffer, offset, n);
        outbox.reset();
        outbox.write(all, n, all.length - n);
        return n;
    }

    synchronized void onLinkOpened() {
        outbox.reset();
        line.reset();
        payloadLeft = 0;
    }

    /** appEnd is only held: the app closes its descriptor itself. */
    synchronized void setAccessoryPeer(SocketChannel peer, SocketChannel appEnd) {
        onLinkOpened();
        accessoryPeer = peer;
        accessoryAppEnd = appEnd;
        Thread pump = new Thread(() -> {
            ByteBuffer in = ByteBuffer.allocate(16384);
            try {
                while (peer.read(in) > 0) {
                    receive(in.array(), 0, in.position());
                    in.clear();
                }
            } catch (Exception e) {
                // link closed
            }
        }, "standin-accessory");
        pump.setDaemon(true);
        pump.start();
    }

    // ---- read results ----

    /** A good read, with full_string base64-encoded (the encoding the app decodes). */
    public void sendReadResult(String text, String symbology, boolean withImage) {
        sendResult(text, symbology, true, "base64", withImage);
    }

    /**
     * The frames of one read, each only when its bit is set in DATA.RESULT-TYPE. encoding "base64"
     * encodes the string; any other value is sent as the attribute with the string as it is.
     */
    public synchronized void sendResult(String text, String symbology, boolean goodRead, String encoding, boolean withImage) {
        int mask = Integer.parseInt(settings.get("DATA.RESULT-TYPE"));
        int id = ++resultId;
        if (goodRead) goodReads++;
        else noReads++;
        String value = !goodRead ? "" : "base64".equals(encoding)
                ? Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) : escape(text);
        if ((mask & 1) != 0 && goodRead) emit(("||:1>" + text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if ((mask & 2) != 0) {
            String xml = "<?xml version=\"1.0\"?><result id=\"" + id + "\" version=\"2\""
                    + (withImage ? " image_id=\"" + id + "\"" : "") + "><general>"
                    + "<status>" + (goodRead ? "GOOD READ" : "NO READ") + "</status>"
                    + "<full_string encoding=\"" + encoding + "\">" + value + "</full_string>"
                    + "<symbology>" + (goodRead ? escape(symbology) : "") + "</symbology>"
                    + "<trigger_mode>" + (trigger ? "on" : "off") + "</trigger_mode>"
                    + "</general></result>";
            frame(2, xml.getBytes(StandardCharsets.UTF_8));
        }
        if ((mask & 4) != 0) {
            frame(3, ("<statistics><good_reads>" + goodReads + "</good_reads><no_reads>" + noReads
                    + "</no_reads></statistics>").getBytes(StandardCharsets.UTF_8));
        }
        if (withImage && (mask & 8) != 0) frame(4, image(text, Integer.parseInt(settings.get("IMAGE.SIZE"))));
        if (withImage && (mask & 16) != 0) {
            String svg = "<svg id=\"" + id + "\" xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"32\">"
                    + "<g id=\"" + id + "\"><polygon points=\"4,4 60,4 60,28 4,28\" stroke=\"" + (goodRead ? "green" : "red")
                    + "\" fill=\"none\"/><text x=\"4\" y=\"30\">" + (goodRead ? escape(text) : "") + "</text></g></svg>";
            frame(5, svg.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A grey JPEG of the code as bars (one column per bit of the text); IMAGE.SIZE n halves it n times. */
    private static byte[] image(String text, int size) {
        int w = Math.max(16, 256 >> size), h = Math.max(8, 64 >> size);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        byte[] bits = text.getBytes(StandardCharsets.UTF_8);
        for (int x = 0; x < w; x++) {
            int bit = x * bits.length * 8 / w;
            int rgb = (bits.length > 0 && (bits[bit / 8] >> (7 - bit % 8) & 1) == 1) ? 0x000000 : 0xFFFFFF;
            for (int y = 0; y < h; y++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
