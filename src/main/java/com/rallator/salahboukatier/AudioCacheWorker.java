package com.rallator.salahboukatier;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the audio cache's services share: each handles its intents one at a time on the worker
 * thread and answers with local broadcasts that echo the extras received.
 */
abstract class AudioCacheWorker extends IntentService {
    /** Set when the service is destroyed while an intent may still be handled. */
    volatile boolean destroyed;

    AudioCacheWorker(String name) {
        super(name);
    }

    /** Broadcasts action, category DEFAULT, with the extras of the intent received. */
    final void reply(String action, Intent received) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(received);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
