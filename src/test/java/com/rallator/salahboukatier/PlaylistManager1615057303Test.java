/*
 * Binds the shared playlist job tests in PlaylistManagerJobs to
 * Audioplayer_1615057303_b075a586c3_PlaylistManager, and each hook forwards to one static method
 * of that service. The current playlist is read and set through getLastPlaylist and
 * setLastPlaylist. status() returns readStatus, then isExpanding, isLoading and isSaving, which is
 * the order the shared status test compares.
 */
package com.rallator.salahboukatier;

import android.content.Intent;

public class PlaylistManager1615057303Test extends PlaylistManagerJobs {
    public PlaylistManager1615057303Test() {
        super(Audioplayer_1615057303_b075a586c3_PlaylistManager.class, Audioplayer_1615057303_b075a586c3_PlaylistManager.getPrefix());
    }

    Intent load(String fileName) {
        return Audioplayer_1615057303_b075a586c3_PlaylistManager.createLoadIntent(host.app, fileName);
    }

    Playlist current() {
        return Audioplayer_1615057303_b075a586c3_PlaylistManager.getLastPlaylist();
    }

    void setCurrent(Playlist playlist) {
        Audioplayer_1615057303_b075a586c3_PlaylistManager.setLastPlaylist(playlist);
    }

    void handle(Intent intent) {
        // Calls onHandleIntent on the host's single instance of the service, on the test thread,
        // so the job skips the start queue that run goes through.
        host.service(Audioplayer_1615057303_b075a586c3_PlaylistManager.class).onHandleIntent(intent);
    }

    Object[] status() {
        return new Object[] {Audioplayer_1615057303_b075a586c3_PlaylistManager.readStatus(host.app),
                Audioplayer_1615057303_b075a586c3_PlaylistManager.isExpanding(host.app),
                Audioplayer_1615057303_b075a586c3_PlaylistManager.isLoading(host.app),
                Audioplayer_1615057303_b075a586c3_PlaylistManager.isSaving(host.app)};
    }
}
