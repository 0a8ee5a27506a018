package com.solvilio.mxconnect.usb.connection;

import app.log.Log2;

import com.solvilio.mxconnect.usb.TrafficLogger;
import com.solvilio.mxconnect.usb.notify.Notifier;
import com.solvilio.mxconnect.usb.notify.NotifyEvent;
import com.solvilio.mxconnect.usb.error.UsbWriteException;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class provides methods to connect to or disconnect from a device using the specific
 * connection protocol of the subclass. It also provides thread-safe methods for reading and
 * writing bytes.
 */

public abstract class Connection implements Closeable {

    /**
     * Single worker thread that runs the connect, write and disconnect tasks.
     */
    protected ExecutorService writerExecutor;

    /**
     * Time of the last successful connect or read.
     */
    protected Date lastActivity = new Date(0);

    /**
     * The reference to the TrafficLogger.
     */
    private TrafficLogger logger;

    /**
     * This counter gets incremented each time a connection is attempted.
     */
    private int connectionId = 0;

    /**
     * Current state of the transport connection.
     */
    volatile ConnectionState state;

    /**
     * Lock synchronizing connecting, disconnecting, writing and the dispatch of read data.
     */
    protected final Object lock = new Object();

    /**
     * When the device is near shutdown, the code takes steps to prevent functions from
     * blocking on a read or write by checking the closing flag.
     */
    protected volatile AtomicBoolean closing = new AtomicBoolean(false);

    /**
     * Used to dispatch notification events relating to the connection.
     */
    private Notifier notifier;

    /**
     * The thread reading incoming data while connected.
     */
    private ReaderThread readerThread;

    Connection(Notifier notifier) {
        this("admin", "", notifier);
    }

    /**
     * Creates the single-thread writer executor that later runs connect, write and disconnect
     * tasks. notifier gets every dispatched event and must not be null.
     */
    Connection(String user, String password, Notifier notifier) {
        this.notifier = notifier;
        writerExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Fulfills the Closeable interface by cleaning up the connection when finished
     */
    public void close() {
        // The check and the change happen under lock, so only one caller moves Connected to
        // Disconnecting. Any other state returns without queuing a disconnect.
        synchronized (lock) {
            if (state == ConnectionState.Connected)
                state = ConnectionState.Disconnecting;
            else
                return;
        }

        // The Disconnector is queued behind pending writes, and then the executor stops accepting
        // tasks. After this, runOnWriterExecutor and writeBytesAsync do nothing until the next
        // connect.
        if (!writerExecutor.isShutdown()) {
            writerExecutor.execute(new Disconnector());
            writerExecutor.shutdown();
            try {
                // Waits at most 4.9 s for the queued tasks, including the disconnect. On timeout
                // close returns while they may still be running.
                writerExecutor.awaitTermination(4900, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // ignored, the Disconnector has already been queued
            }
        }
    }


    /**
     * Starts the connect process for classes implementing this class
     *
     * @param username the username for the connection (admin is default)
     * @param password the password to connect
     * @throws UsbWriteException
     */
    public void connect(String username, String password) throws UsbWriteException, IOException {
        connectWithTimeout(username, password, 0);
    }


    /**
     * Starts the connect process for classes implementing this class
     *
     * @param username the username for the connection (admin is default)
     * @param password the password to connect
     * @param timeout  the timeout in milliseconds passed to doConnect; 0 or less is
     *                 logged as infinite.
     * @throws UsbWriteException
     */
    public void connectWithTimeout(String username, String password, int timeout) throws UsbWriteException, IOException {

        // Cleared so that write tasks and the reader dispatch again after an earlier close set it.
        closing.set(false);
        synchronized (lock) {
            // Already connected: returns without a new id, a log entry or a new reader thread.
            if (state == ConnectionState.Connected)
                return;

            state = ConnectionState.Connecting;
            // An earlier close shut the writer down; this connection gets a new one.
            if (writerExecutor.isShutdown())
                writerExecutor = Executors.newSingleThreadExecutor();

            // This id tags the traffic of this attempt. It changes on every attempt, whether or
            // not the attempt succeeds.
            if (logger != null)
                connectionId = logger.nextConnectionId();
            else
                connectionId++;

            String timeoutString;
            if (timeout > 0) {
                timeoutString = timeout + "ms";
            } else {
                timeoutString = "infinite";
            }
            logEvent("Connection.connect", "Connecting, timeout = " + timeoutString + "...");

            // Runs while holding lock, so writes and read dispatch wait for the whole of
            // doConnect.
            try {
                doConnect(timeout);
                // The activity timestamp starts at the moment of connecting.
                lastActivity = new Date();
                state = ConnectionState.Connected;
                logEvent("Connection.connect", "Connection succeeded.");
                // A new reader thread is started on each successful connect, and only after state
                // is Connected.
                readerThread = new ReaderThread(this);
                readerThread.start();
            } catch(Exception e) {
                e.printStackTrace();

                state = ConnectionState.Disconnected;
                // A failing cleanup must not replace the connect error.
                try {
                    doDisconnect();
                } catch (Exception de) {
                    logEvent("Connection.connect", "Exception occurred: " + de.getMessage());
                }
                logEvent("Connection.connect", "Failed to connect.");
                throw e;
            }
        }
    }

    // Does the actual connect and returns how long it took in milliseconds
    protected abstract int doConnect(final int timeout) throws UsbWriteException, IOException;

    protected abstract void doDisconnect() throws IOException;

    public ConnectionState getState() {
        return state;
    }

    /**
     * Both log helpers drop output when no logger is set or the logger is disabled.
     */
    protected void logEvent(String tag, String text) {
        if (logger != null && logger.isEnabled()) {
            logger.log(tag, text);
        }
    }

    protected void logTraffic(boolean received, byte[] data, int offset, int length) {
        if (logger != null && logger.isEnabled()) {
            logger.logTraffic(connectionId, received, data, offset, length);
        }
    }

    /**
     * Reads bytes from the connection.
     *
     * @param buffer buffer to hold the bytes read; filled from offset to offset+len
     * @param offset offset in buffer to place the read data
     * @param length number of bytes to read
     * @return number of bytes read, or -1 if the stream is closed
     */
    public int read(byte[] buffer, int offset, int length) {
        return readAndLog(buffer, offset, length, 0);
    }

    /**
     * Only positive reads refresh lastActivity and are logged. 0 and -1 are returned unchanged.
     * read passes a timeout of 0.
     */
    public int readAndLog(byte[] buffer, int offset, int length, int timeout) {
        int amountRead = readBytes(buffer, offset, length, timeout);

        if (amountRead > 0) {
            lastActivity = new Date();
            logTraffic(true, buffer, offset, amountRead);
        }

        return amountRead;
    }

    protected abstract int readBytes(byte[] buffer, int offset, int length, int timeout);

    /**
     * Tasks submitted after the executor shuts down are dropped. A rejection is logged, not
     * thrown.
     */
    public void runOnWriterExecutor(Runnable runnable) {
        if (!writerExecutor.isShutdown()) {
            try {
                writerExecutor.execute(runnable);
            }
            catch (Exception e) {
                Log2.logObject("runOnWriterExecutor " + e.toString());
            }
        }
    }

    public void dispatchEvent(NotifyEvent event) {
        this.dispatchEventWithData(event, null);
    }

    /**
     * A null object sends a plain event, so an event cannot carry null data.
     */
    public void dispatchEventWithData(NotifyEvent event, Object object) {
        if (object != null) {
            notifier.sendEventWithData(event, object);
        }
        else {
            notifier.sendEvent(event);
        }
    }

    public void setLogger(TrafficLogger logger) {
        this.logger = logger;
    }

  /**
   * Public method that can be used to write a buffer of bytes via the connection
   *
   * @param buffer is the byte array containing the bytes to write
   * @param offset is the starting position in the array array
   * @param length is the number of bytes to write
   * @return <code>true</code> or <code>false</code> to indicate if the write succeeded
   */
  public boolean writeBytesSync(byte[] buffer, int offset, int length) {
      boolean ret;
      // Any exception from writeBytes is logged as an event and turned into false; nothing is
      // rethrown.
      try {
          // Holding lock makes the write wait for any connect, disconnect or read dispatch in
          // progress. Traffic is logged before the write, so failed writes still appear.
          synchronized (lock) {
              logTraffic(false, buffer, offset, length);
              writeBytes(buffer, offset, length);
          }
          ret = true;
      } catch (Exception e) {
          logEvent("Connection.writeBytes", "Exception occurred: " + e.getMessage());
          ret = false;
      }
      return ret;
  }

  /**
   * Asynchronously writes a buffer of bytes via the connection's writerExecutor
   *
   * @param buffer is the byte array containing the bytes to write
   */
  public void writeBytesAsync(byte[] buffer) {
      // Writes the whole array from offset 0. The array is kept by reference, so the caller must
      // not change it until the task runs. Submission failures are ignored.
      if (!writerExecutor.isShutdown()) {
          try {
              writerExecutor.execute(new WriteTask(buffer, 0, buffer.length));
          }
          catch (Exception e) {
          }
      }
  }

  /**
   * Write bytes through the writer.
   *
   * @param bytesToWrite is a byte array to write to the device
   * @param offset       is the location to start writing from
   * @param length       is the number of bytes to write
   * @throws IOException is the exception to thrown if the write fails
   */
  protected abstract void writeBytes(byte[] bytesToWrite,int offset,int length) throws IOException;

  /**
   * The Disconnector disconnects the connection.
   */
  protected class Disconnector implements Runnable {
      /**
       * Does nothing unless close set Disconnecting, so a second or stale Disconnector is
       * harmless.
       */
      public void run() {
          synchronized (lock) { // Ensure we are not reading or writing while disconnecting
              if (state != ConnectionState.Disconnecting) {
                  return;
              }
              logEvent("Connection.disconnect", "Disconnecting...");

              // Errors are logged and do not stop the state change, so listeners always receive
              // DISCONNECTED.
              try {
                  doDisconnect();
              } catch (Exception e) {
                  logEvent("Connection.disconnect", "Exception occurred: " + e.getMessage());
              }

              // stopReading only clears the flag. The reader leaves its loop after its current
              // read returns.
              if (readerThread != null && readerThread.isReading()) {
                  readerThread.stopReading();
                  readerThread = null;
              }

              state = ConnectionState.Disconnected;
              dispatchEvent(NotifyEvent.DISCONNECTED);
          }
          // Logged after the lock is released.
          logEvent("Connection.disconnect", "Disconnection succeeded.");
      }
  }

  /**
   * The WriteTask writes data to the connection
   */
  private class WriteTask implements Runnable {

      private byte[] data;

      private int offset;

      private int length;

      WriteTask(byte[] data, int offset, int length) {
          this.data = data;
          this.offset = offset;
          this.length = length;
      }

      public void run() {
          synchronized (lock) {
              // Writes still queued once closing is set are dropped, and no WRITE_ERROR is sent
              // for them.
              if (!closing.get()) {
                  boolean result = false;
                  try {
                      // lock is already held here. Java monitors are reentrant, so the
                      // synchronized block inside writeBytesSync does not block.
                      result = writeBytesSync(data, offset, length);
                  } catch (Exception e) {
                  }
                  if (!result) {
                      dispatchEvent(NotifyEvent.WRITE_ERROR); // notify a write failed
                  }
              }
          }
      }
  }
  /**
   * The ReaderThread listens for input data and dispatches it as READ events.
   */
  private static class ReaderThread extends Thread {

      private final WeakReference<Connection> connectionRef;

      /**
       * True from construction, so a stopReading before the thread runs is not undone.
       */
      private volatile boolean running = true;

      /**
       * @param connection
       *            is a connection instance. Save a WeakReference, in case it goes away, we
       *            can detect that.
       */
      public ReaderThread(Connection connection) {
          this.connectionRef = new WeakReference<>(connection);
      }

      void stopReading() {
          running = false;
      }

      public boolean isReading() {
          return running;
      }

      /**
       * Loops until stopReading, a -1 read, or closing being seen. Each positive read is copied
       * and dispatched as READ under the connection's lock.
       */
      public void run() {
          Log2.logObject("ReaderThread.run Starting main loop...");

          // One read returns at most 16384 bytes (1024 * 16).
          byte[] packet = new byte[1024 * 16];
          int bytesReceived = 0;

          while (true) {

              if (!running || Thread.interrupted()) {
                  break;
              }

              final Connection connection = connectionRef.get();
              if (!running || Thread.interrupted() || connection == null) {
                  break;
              }

              bytesReceived = connection.read(packet, 0, packet.length);
              // -1 means the stream closed or the read failed. close moves Connected to
              // Disconnecting and queues the Disconnector.
              if (bytesReceived == -1) {
                  Log2.logObject("ReaderThread.run Stream closed");
                  running = false;
                  connection.close();
                  break;
              } else if (bytesReceived == 0) {
                  Log2.logObject("ReaderThread.run 0 bytes read");
              } else { // Events must be dispatched under the lock to avoid
                  // race conditions
                  synchronized (connection.lock) {
                      // Once closing is set, received data is discarded and the loop ends.
                      if (!connection.closing.get()) {
                          // copy the data so it won't change on the next read
                          byte[] readPacket = Arrays.copyOf(packet, bytesReceived);
                          connection.dispatchEventWithData(NotifyEvent.READ, readPacket);
                      } else {
                          running = false;
                      }
                  }
              }
          }
      }
  }
}
