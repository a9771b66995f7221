package com.rallator.salahboukatier;

final class Audioplayer_1615057304_906e24d3f5$18 implements Runnable {
    final Audioplayer_1615057304_906e24d3f5 activity;
    final AudioItem item;

    Audioplayer_1615057304_906e24d3f5$18(Audioplayer_1615057304_906e24d3f5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * This is the fallback when no track info is available. Every info field is blank except the
     * title and filename, which come from the item, and dialog 2 is still shown.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1615057304_906e24d3f5.access$5300(this.activity);

        Audioplayer_1615057304_906e24d3f5.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoDetails = "";
        this.activity.infoExtra = "";
        this.activity.infoFileName = this.item.fileName;
        Audioplayer_1615057304_906e24d3f5.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
