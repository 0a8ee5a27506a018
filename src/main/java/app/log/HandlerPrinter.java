/*
 * Posts each log line to a Handler as a Message whose what is the priority and whose obj is the
 * text. The tag is dropped, and the handler's thread receives the message later.
 */
package app.log;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HandlerPrinter implements Printer {

    private final Handler handler;

    public HandlerPrinter(Handler handler) {
        Preconditions.checkNotNull(handler);
        this.handler = handler;
    }

    @Override
    public void log(int priority, @Nullable String tag, @NonNull String message) {
        Preconditions.checkNotNull(message);
        handler.sendMessage(handler.obtainMessage(priority, message));
    }
}
