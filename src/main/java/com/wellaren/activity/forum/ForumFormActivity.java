/*
 * Shared behaviour of the forum forms. A subclass calls setUp from onCreate with its layout and
 * field ids, and the send button checks the required fields on the main thread. SendTask then runs
 * the subclass's submit on a worker thread and reports the outcome back on the main thread.
 */
package com.wellaren.activity.forum;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.presse.marocaine.et.international.R;
import com.wellaren.context.ApplicationContext;

import app.core.api.ForumApi;
import app.core.support.BackgroundTask;
import app.core.util.ExceptionLogger;

/**
 * A form sent to the forum (ARG_MODULE_ID): an empty required field is refused on the screen; on
 * success the result is RESULT_FIRST_USER and the screen closes, a refusal shows the server's
 * message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
  public ApplicationContext appContext;
  public long moduleId;
  public int[] fieldIds;
  public int requiredCount;

  /** The first requiredCount of the fields must not be empty */
  public void setUp(int layoutResId, int requiredCount, int... fieldIds) {
    setContentView(layoutResId);
    appContext = (ApplicationContext) getApplicationContext();
    moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    this.requiredCount = requiredCount;
    this.fieldIds = fieldIds;
    findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        send();
      }
    });
  }

  public void send() {
    String[] values = new String[fieldIds.length];
    for (int i = 0; i < fieldIds.length; i++) {
      EditText field = (EditText) findViewById(fieldIds[i]);
      values[i] = field.getText().toString();
      // Only the check trims. The first empty required field gets the error and nothing is sent,
      // while the values go to submit untrimmed.
      if (i < requiredCount && values[i].trim().length() == 0) {
        field.setError(getString(R.string.field_required));
        return;
      }
    }
    new SendTask().execute(values);
  }

  /** Runs off the main thread with the fields' texts */
  public abstract ForumApi.Result<?> submit(String[] values) throws Exception;

  public class SendTask extends BackgroundTask<String, Void, ForumApi.Result<?>> {
    @Override
    public ForumApi.Result<?> doInBackground(String... values) {
      try {
        return submit(values);
      } catch (Exception ex) {
        ExceptionLogger.log(ex);
        // Any exception, including a cast or unboxing error, becomes null, and onPostExecute shows
        // null as the standard error.
        return null;
      }
    }

    @Override
    public void onPostExecute(ForumApi.Result<?> result) {
      if (result != null && result.success) {
        setResult(RESULT_FIRST_USER);
        finish();
      } else {
        // A refusal with no message, such as a login without name or password, also falls back to
        // the standard text.
        String message = result != null && !TextUtils.isEmpty(result.message) ? result.message
            : getString(R.string.standard_error_message);
        Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
      }
    }
  }
}
