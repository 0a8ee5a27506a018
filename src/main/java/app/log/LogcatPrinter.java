package app.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LogcatPrinter implements Printer {


    @Override
    public void log(int priority, @Nullable String tag, @NonNull String message) {
        Preconditions.checkNotNull(message);
        // A null tag becomes NO_TAG, so Log.println always gets a non-null tag.
        Log.println(priority, tag == null ? "NO_TAG" : tag, message);//priority is one of fields from android.util.Log ASSERT VERBOSE INFO WARN ERROR DEBUG
    }
}
