package com.rallator.salahboukatier;

final class Audioplayer_1615057304_906e24d3f5$17 implements TrackInfoCallback {
    final Audioplayer_1615057304_906e24d3f5 activity;
    final AudioItem item;

    Audioplayer_1615057304_906e24d3f5$17(Audioplayer_1615057304_906e24d3f5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Removes dialog 3 before showing dialog 2. With a null trackInfo, artist, album and details
     * are blank. The title and filename always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1615057304_906e24d3f5.access$5300(this.activity);

        this.activity.infoTitle = this.item.title;
        if(trackInfo == null) {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoDetails = "";
        }
        else {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoDetails = trackInfo.details;
        }

        this.activity.infoExtra = "";
        this.activity.infoFileName = this.item.fileName;
        Audioplayer_1615057304_906e24d3f5.access$5100(this.activity);
        // This flag is set before the dialog is shown.
        this.activity.showingTrackInfo = true;
        Audioplayer_1615057304_906e24d3f5.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
