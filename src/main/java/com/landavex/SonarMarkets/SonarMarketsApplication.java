package com.landavex.SonarMarkets;

import android.app.Application;
import android.util.Log;

import com.landavex.SonarMarkets.Models.D;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Installs a process-wide handler that logs uncaught exceptions before the platform's default
 * handling.
 */
public class SonarMarketsApplication extends Application {
    public SonarMarketsApplication() {
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
    }

    /**
     * The previous default handler is captured during field initialization, before the constructor
     * body installs ours, so it is never our own handler.
     */
    private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

    // handler listener
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable e) {
          // Logging through D only happens once it exists; the exception is still passed on
          // either way.
          if (D.d != null) {
            // log the stack trace of the exception
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            // The stack trace gets an "EX_" prefix so it can be found in the app log.
            D.d.log("EX_" + result.toString());
            Log.e("Exception", result.toString());
          }
            // pass the exception on to the default handler
            defaultUEH.uncaughtException(t, e);
        }
    };

}
