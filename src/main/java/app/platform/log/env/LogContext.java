package app.platform.log.env;

import android.content.Context;

/** The app context of the log module; set by the app before network checks. */
public final class LogContext {
    /**
     * Null until the app sets it, so readers must handle null.
     */
    public static Context appContext;

    private LogContext() {}
}
