package com.rallator.salahboukatier;

/**
 * Forwards track results to the activity. Only error codes -3 and -1 record their message; any
 * other code leaves lookupError unchanged.
 */
final class Audioplayer_1615057304_906e24d3f5$16 implements TrackLookup.Listener {
    final Audioplayer_1615057304_906e24d3f5 activity;
    final AudioItem item;

    Audioplayer_1615057304_906e24d3f5$16(Audioplayer_1615057304_906e24d3f5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        Audioplayer_1615057304_906e24d3f5.access$3300(this.activity, this.item, result);
    }

    @Override
    public final void onLookupError(String errorMessage, int errorCode) {
        if(errorCode == -3) {
            this.activity.lookupError = errorMessage;
            return;
        }
        if(errorCode == -1) {
            this.activity.lookupError = errorMessage;
            return;
        }
    }
}
