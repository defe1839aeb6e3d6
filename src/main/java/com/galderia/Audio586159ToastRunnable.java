package com.galderia;

import android.widget.Toast;

final class Audio586159ToastRunnable
  implements Runnable
{
  final Audio586159 this$0;

  Audio586159ToastRunnable(Audio586159 param)
  {
    this.this$0 = param;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
