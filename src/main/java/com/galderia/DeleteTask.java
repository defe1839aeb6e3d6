package com.galderia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on it.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean>
{
  public interface Callback
  {
    void onResult(boolean status);
  }

  private final Callback callback;

  public DeleteTask(Callback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted)
  {
    callback.onResult(deleted);
  }
}
