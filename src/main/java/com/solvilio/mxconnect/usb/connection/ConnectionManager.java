package com.solvilio.mxconnect.usb.connection;

import app.log.Log2;

import com.solvilio.mxconnect.HandlerLogger;
import com.solvilio.mxconnect.usb.notify.NotifyEvent;
import com.solvilio.mxconnect.usb.error.UsbWriteException;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class acts as a singleton to manage a single Connection.
 * Connection events are dispatched through the connection.
 */
public class ConnectionManager {

    // The singleton connection
    private Connection connection;

    private final Object lock = new Object();
    // This field is set to <code>true</code> once a connection attempt was started to ensure
    // that no conflict will occur between disconnections in the connection thread and connect
    // in the UI thread.
    private AtomicBoolean connecting = new AtomicBoolean(false);
    private AtomicBoolean keyboardMode = new AtomicBoolean(false);

    private static ConnectionManager instance;

    /**
     * Lazily creates the shared instance on the first call.
     */
    public static ConnectionManager getInstance() {
        if (instance == null)
            instance = new ConnectionManager();
        return instance;
    }

    /**
     * Disconnect any transport connections that may exist.
     */
    public void disconnect() {
        // Clearing connecting lets a later connect start even while an earlier ConnectTask is
        // still running.
        synchronized (lock) {
            connecting.set(false);

            if (connection != null) {
                // close acts only on a Connected connection; in every case the manager's reference
                // is cleared.
                connection.close();
                connection = null;
            }
        }
    }

    /**
     * Get the connection. If the connection is not currently established, the method
     * will return null.
     * @return the connection.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Get the current connection state.
     * @return the connection state.
     */
    public ConnectionState getState() {
        ConnectionState result;
        // Priority order: the existing connection's own state, then a pending connect, then
        // keyboard mode.
        if (connection != null)
            result = connection.getState();
        else
        if (connecting.get())
            result = ConnectionState.Connecting;
        else
        if (keyboardMode.get())
            result = ConnectionState.ConnectedInKeyboardMode;
        else
            result = ConnectionState.Disconnected;
        return result;
    }

    public void connect(Connection newConnection) {

        synchronized (lock) {

            if (newConnection != null) {
                // A connect requested while another is pending is ignored.
                if (!connecting.get()) {
                    // The previous reference is cleared here without being closed.
                    connection = null;
                    connecting.set(true);

                    Log2.logObject("openConnection Connection: " + newConnection);

                    // Replaces any logger set earlier on newConnection.
                    newConnection.setLogger(new HandlerLogger("Connection", true));
                    // The connect runs on the connection's own writer thread so the caller is not
                    // blocked. If that executor is shut down the task is dropped and connecting
                    // stays true until disconnect.
                    newConnection.runOnWriterExecutor(new ConnectTask(this, newConnection));

                }
            }
        }
    }

    public void setKeyboardMode(boolean keyboardMode) {
        this.keyboardMode.set(keyboardMode);
    }

    // This task runs on the writerExecutor thread to connect to the USB device.
    // Weak references to the ConnectionManager and the Connection are kept so that neither
    // is held alive by the task.
    private static class ConnectTask implements Runnable {

        WeakReference<ConnectionManager> managerRef;
        WeakReference<Connection> connectionRef;

        ConnectTask(ConnectionManager manager, Connection newConnection) {
            managerRef = new WeakReference<>(manager);
            connectionRef = new WeakReference<>(newConnection);
        }

        @Override
        public void run() {
            ConnectionManager mgr = managerRef.get();
            Connection conn = connectionRef.get();
            if (mgr != null && conn != null) {
                // connection is published only after connect succeeds; until then getState reports
                // Connecting. Every outcome clears connecting, and each failure type is mapped to
                // its own event, with UsbWriteException sent as NO_ACCESSORY_ERROR.
                try {
                    conn.connect("admin", "");
                    boolean published;
                    synchronized (mgr.lock) {
                        // A disconnect during the connect cleared connecting: the new link is
                        // then closed instead of published.
                        published = mgr.connecting.get();
                        if (published) {
                            mgr.connection = conn;
                            mgr.connecting.set(false);
                        }
                    }
                    if (!published) {
                        conn.close();
                        return;
                    }
                    conn.dispatchEvent(NotifyEvent.CONNECTED);
                } catch (SecurityException se) {
                    mgr.connecting.set(false);
                    conn.dispatchEventWithData(NotifyEvent.SECURITY_ERROR, se);
                } catch (UsbWriteException noacc) {
                    mgr.connecting.set(false);
                    conn.dispatchEventWithData(NotifyEvent.NO_ACCESSORY_ERROR, noacc);
                } catch (Exception e) {
                    mgr.connecting.set(false);
                    conn.dispatchEventWithData(NotifyEvent.DISCONNECTED_WITH_ERROR, e);
                }
            }
        }
    }
}
