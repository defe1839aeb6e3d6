package com.galderia;

import android.widget.Toast;

final class Audio602726ToastRunnable implements Runnable {
    final Audio602726 this$0;

    Audio602726ToastRunnable(Audio602726 audio602726) {
        this.this$0 = audio602726;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
