package app.core.support;

import android.os.AsyncTask;

/**
 * Work off the main thread: doInBackground runs on a worker thread, the other callbacks on the
 * main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
