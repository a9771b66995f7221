/*
 * Binds the shared playlist job tests in PlaylistManagerJobs to
 * Audioplayer_1615057304_906e24d3f5_PlaylistManager, and each hook forwards to one static method
 * of that service. Its prefix comes from getActionPrefix. status() returns readStatus,
 * isExpanding, isLoadingOrExpanding and isSavingOrExpanding in that order, and the last two serve
 * as the loading and saving answers the shared test checks.
 */
package com.rallator.salahboukatier;

import android.content.Intent;

public class PlaylistManager1615057304Test extends PlaylistManagerJobs {
    public PlaylistManager1615057304Test() {
        super(Audioplayer_1615057304_906e24d3f5_PlaylistManager.class, Audioplayer_1615057304_906e24d3f5_PlaylistManager.getActionPrefix());
    }

    Intent load(String fileName) {
        return Audioplayer_1615057304_906e24d3f5_PlaylistManager.createLoadIntent(host.app, fileName);
    }

    Playlist current() {
        return Audioplayer_1615057304_906e24d3f5_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrent(Playlist playlist) {
        Audioplayer_1615057304_906e24d3f5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    void handle(Intent intent) {
        // The job runs on the test thread on the host's single instance, skipping the start queue
        // that run uses.
        host.service(Audioplayer_1615057304_906e24d3f5_PlaylistManager.class).onHandleIntent(intent);
    }

    Object[] status() {
        return new Object[] {Audioplayer_1615057304_906e24d3f5_PlaylistManager.readStatus(host.app),
                Audioplayer_1615057304_906e24d3f5_PlaylistManager.isExpanding(host.app),
                Audioplayer_1615057304_906e24d3f5_PlaylistManager.isLoadingOrExpanding(host.app),
                Audioplayer_1615057304_906e24d3f5_PlaylistManager.isSavingOrExpanding(host.app)};
    }
}
