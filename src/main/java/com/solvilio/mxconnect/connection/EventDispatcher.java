/*
 * Fans connection events out to one listener list per kind. Each dispatch posts a single Runnable
 * to the handler, so all listeners of one event run in one go, in registration order, on the
 * handler's thread. The lists are CopyOnWriteArrayList: each loop walks a snapshot taken when it
 * starts. A listener that registers or removes listeners during a callback therefore changes only
 * later events and causes no ConcurrentModificationException.
 */
package com.solvilio.mxconnect.connection;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the events of a DmccConnection to its registered listeners. Every event is posted to the
 * handler (the main thread's), so listeners run there, in the order the events were dispatched.
 * Listeners may be registered from any thread.
 *
 * Events and the listeners that receive them:
 * <ul>
 * <li>connected, disconnected, failure: ConnectedListener, DisconnectedListener, FailureListener</li>
 * <li>a byte outside a DMCC frame: ByteListener</li>
 * <li>XML result (status XML_RESULT): ImageListener.onResult(connection, length, xml)</li>
 * <li>image (IMAGE): BinaryListener.onBinary(connection, length, bytes)</li>
 * <li>image graphics, SVG (IMAGE_GRAPHICS): StatisticsListener.onXml(connection, length, svg)</li>
 * <li>read string (READ_STRING): ReadListener.onText(connection, text)</li>
 * <li>code quality data (CODE_QUALITY_DATA): CodeListener.onStatus(connection, 7, text)</li>
 * <li>XML statistics (XML_STATISTICS): ErrorListener.onStringEvent(connection, xml)</li>
 * <li>status event other than reader online/offline (STATUS_EVENT): StatusListener.onInfo(connection, xml)</li>
 * </ul>
 * No listener type is registered for training results, reader online/offline and progress, so
 * these events reach nobody.
 */
class EventDispatcher {

    /**
     * The thread of this handler's Looper is where every callback runs. Dispatch methods only post
     * work and return at once.
     */
    private final Handler handler;

    /**
     * Every list allows duplicates. A listener registered twice is called twice per event, and
     * remove takes out only one of its entries.
     */
    private final List<DmccConnection.ConnectedListener> connectedListeners = new CopyOnWriteArrayList<>();
    private final List<DmccConnection.DisconnectedListener> disconnectedListeners = new CopyOnWriteArrayList<>();
    private final List<DmccConnection.FailureListener> failureListeners = new CopyOnWriteArrayList<>();
    private final List<DmccConnection.ByteListener> byteListeners = new CopyOnWriteArrayList<>();
    private final List<DmccConnection.StatisticsListener> statisticsListeners = new CopyOnWriteArrayList<>();
    private final List<DmccConnection.BinaryListener> binaryListeners = new CopyOnWriteArrayList<>();
    private final List<DmccConnection.ImageListener> imageListeners = new CopyOnWriteArrayList<>();
    private final List<DmccConnection.CodeListener> codeListeners = new CopyOnWriteArrayList<>();
    private final List<DmccConnection.ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<DmccConnection.ReadListener> readListeners = new CopyOnWriteArrayList<>();
    private final List<DmccConnection.StatusListener> statusListeners = new CopyOnWriteArrayList<>();

    EventDispatcher(Handler handler) {
        this.handler = handler;
    }

    void registerConnectedListener(DmccConnection.ConnectedListener listener) {
        connectedListeners.add(listener);
    }

    void registerDisconnectedListener(DmccConnection.DisconnectedListener listener) {
        disconnectedListeners.add(listener);
    }

    void registerFailureListener(DmccConnection.FailureListener listener) {
        failureListeners.add(listener);
    }

    void registerByteListener(DmccConnection.ByteListener listener) {
        byteListeners.add(listener);
    }

    void registerStatisticsListener(DmccConnection.StatisticsListener listener) {
        statisticsListeners.add(listener);
    }

    void registerBinaryListener(DmccConnection.BinaryListener listener) {
        binaryListeners.add(listener);
    }

    void registerImageListener(DmccConnection.ImageListener listener) {
        imageListeners.add(listener);
    }

    void registerCodeListener(DmccConnection.CodeListener listener) {
        codeListeners.add(listener);
    }

    void registerErrorListener(DmccConnection.ErrorListener listener) {
        errorListeners.add(listener);
    }

    void registerReadListener(DmccConnection.ReadListener listener) {
        readListeners.add(listener);
    }

    void registerStatusListener(DmccConnection.StatusListener listener) {
        statusListeners.add(listener);
    }

    /**
     * Removal exists only for image, binary, statistics and read listeners. Listeners of the other
     * kinds stay registered for the life of this dispatcher.
     */
    void unregisterImageListener(DmccConnection.ImageListener listener) {
        imageListeners.remove(listener);
    }

    void unregisterBinaryListener(DmccConnection.BinaryListener listener) {
        binaryListeners.remove(listener);
    }

    void unregisterStatisticsListener(DmccConnection.StatisticsListener listener) {
        statisticsListeners.remove(listener);
    }

    void unregisterReadListener(DmccConnection.ReadListener listener) {
        readListeners.remove(listener);
    }

    /**
     * Arguments are captured when the event is posted, not when it runs. If a listener throws, the
     * listeners after it miss this event, and the exception surfaces on the handler's thread.
     */
    void dispatchConnected(final DmccConnection connection) {
        handler.post(() -> {
            for (DmccConnection.ConnectedListener listener : connectedListeners) {
                listener.onConnected(connection);
            }
        });
    }

    void dispatchDisconnected(final DmccConnection connection) {
        handler.post(() -> {
            for (DmccConnection.DisconnectedListener listener : disconnectedListeners) {
                listener.onDisconnected(connection);
            }
        });
    }

    void dispatchFailure(final DmccConnection connection, final Exception ex) {
        handler.post(() -> {
            for (DmccConnection.FailureListener listener : failureListeners) {
                listener.onFailure(connection, ex);
            }
        });
    }

    /**
     * Posts one Runnable per stray byte, so a burst of data outside frames queues one message per
     * byte.
     */
    void dispatchByte(final DmccConnection connection, final byte data) {
        handler.post(() -> {
            for (DmccConnection.ByteListener listener : byteListeners) {
                listener.onByte(connection, data);
            }
        });
    }

    void dispatchXmlResult(final DmccConnection connection, final int length, final String xml) {
        handler.post(() -> {
            for (DmccConnection.ImageListener listener : imageListeners) {
                listener.onResult(connection, length, xml);
            }
        });
    }

    /**
     * Every BinaryListener receives the same array object, so changes one listener makes to it are
     * seen by the listeners after it.
     */
    void dispatchImage(final DmccConnection connection, final int length, final byte[] data) {
        handler.post(() -> {
            for (DmccConnection.BinaryListener listener : binaryListeners) {
                listener.onBinary(connection, length, data);
            }
        });
    }

    void dispatchImageGraphics(final DmccConnection connection, final int length, final String svg) {
        handler.post(() -> {
            for (DmccConnection.StatisticsListener listener : statisticsListeners) {
                listener.onXml(connection, length, svg);
            }
        });
    }

    void dispatchReadString(final DmccConnection connection, final int length, final String text) {
        handler.post(() -> {
            for (DmccConnection.ReadListener listener : readListeners) {
                listener.onText(connection, text);
            }
        });
    }

    void dispatchXmlStatistics(final DmccConnection connection, final String xml) {
        handler.post(() -> {
            for (DmccConnection.ErrorListener listener : errorListeners) {
                listener.onStringEvent(connection, xml);
            }
        });
    }

    void dispatchCodeQualityData(final DmccConnection connection, final String text) {
        handler.post(() -> {
            for (DmccConnection.CodeListener listener : codeListeners) {
                // The status argument is always the CODE_QUALITY_DATA number, whatever status the
                // frame carried.
                listener.onStatus(connection, StatusCode.CODE_QUALITY_DATA.getCode(), text);
            }
        });
    }

    void dispatchStatusEvent(final DmccConnection connection, final String xml) {
        handler.post(() -> {
            for (DmccConnection.StatusListener listener : statusListeners) {
                listener.onInfo(connection, xml);
            }
        });
    }

    /**
     * Returns without posting anything, so these calls queue no work on the handler.
     */
    void dispatchTrainingResult(DmccConnection connection, String text) {
        // No listener type is registered for training results.
    }

    void dispatchOnline(DmccConnection connection) {
        // No listener type is registered for the reader going online.
    }

    void dispatchOffline(DmccConnection connection) {
        // No listener type is registered for the reader going offline.
    }

    void dispatchProgress(DmccConnection connection, DataDirection direction, int total, int current) {
        // No listener type is registered for progress.
    }
}
