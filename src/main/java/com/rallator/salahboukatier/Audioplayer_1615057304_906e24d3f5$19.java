package com.rallator.salahboukatier;

import android.widget.Toast;

final class Audioplayer_1615057304_906e24d3f5$19 implements Runnable {
    final Audioplayer_1615057304_906e24d3f5 activity;

    Audioplayer_1615057304_906e24d3f5$19(Audioplayer_1615057304_906e24d3f5 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open
        // behind the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
