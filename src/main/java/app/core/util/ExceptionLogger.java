/*
 * Sends every logged throwable to Log.e under one tag, with its stack trace. A null message is
 * logged as "null".
 */
package app.core.util;

import android.util.Log;

public class ExceptionLogger {
  public static final String TAG = "ExceptionLogger";

  public static void log(Throwable throwable) {
    Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
  }

  public static void logException(Exception exception) {
    log(exception);
  }

  public static void logError(Error error) {
    log(error);
  }
}
