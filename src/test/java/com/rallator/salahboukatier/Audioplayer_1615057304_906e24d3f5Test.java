/*
 * Runs the Audioplayer_1615057304_906e24d3f5 activity in Robolectric with AudioCacheService
 * bindable through a SystemHost and a local TestServer for track files. start builds the activity
 * and waits until the track list shows the expected rows, the cache service is bound and the
 * persisted PlaylistStatus reads FRESH or SAVED. startWith writes a playlist file first, so the
 * activity loads it instead of expanding the built-in track arrays. Tests then click or long-press
 * rows and check downloads, the track info dialog or toasts, the grid's column counts per screen
 * size, and the checkbox preference's title lines.
 */
package com.rallator.salahboukatier;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static com.rallator.salahboukatier.Audioplayer_1615057304_906e24d3f5.PLAYLIST_FILE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1615057304_906e24d3f5Test {
    /**
     * Used for resources and private files outside any host, and as the context readStatus reads
     * from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestServer server;
    private SystemHost host;
    private ActivityController<Audioplayer_1615057304_906e24d3f5> controller;
    private RecyclerView list;

    public Audioplayer_1615057304_906e24d3f5Test() throws Exception {
        server = new TestServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void firstStartExpandsAndSavesTheTracksNextStartLoadsThem() {
        // With no playlist file the activity builds the playlist from the track_titles resource
        // array and saves it.
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        start(titles.length);
        // SAVED means the built playlist was written to PLAYLIST_FILE.
        assertEquals(PlaylistStatus.SAVED, status());
        assertArrayEquals(titles, shownTitles());
        assertTrue(app.getFileStreamPath(PLAYLIST_FILE).isFile());

        controller.destroy();
        // The restarted app finds the file and loads it, hence FRESH.
        start(titles.length);
        assertEquals(PlaylistStatus.FRESH, status());
        assertArrayEquals(titles, shownTitles());
    }

    @Test
    public void tapDownloadsTheTrack() throws Exception {
        byte[] audio = "ID3 audio bytes".getBytes("UTF-8");
        String url = server.serve("/song.mp3", 200, "audio/mpeg", audio, 0);
        AudioCacheService cache = startWith(url);
        download(cache, url);
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
    }

    @Test
    public void longPressShowsTheTagsTheUrlOnlyOrAToastWhenTheFileIsUnreadableOrGone() throws Exception {
        // Two tracks: only the first is downloaded, so the second has no cached file.
        String downloaded = server.serve("/a.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3}, 0);
        String notDownloaded = server.serve("/b.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3}, 0);
        AudioCacheService cache = startWith(downloaded, notDownloaded);
        download(cache, downloaded);
        String path = cache.getFilePath(downloaded);
        // Tags registered for the cached path, so the lookup reads them without a real audio file.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "205000");

        // The message joins artist, album, duration and URL with newlines; 205000 ms prints as
        // "3:25".
        assertEquals("Artist\nAlbum\n3:25\n" + downloaded, infoAfterLongPress(0));
        // The track with no file shows its URL only.
        assertEquals(notDownloaded, infoAfterLongPress(1));

        // From here reading the file throws, so the lookup fails and a toast replaces the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        assertToastAfterLongPress(1);
        // Once the file is deleted the next long-press fails again, making the second toast.
        assertTrue(new File(path).delete());
        assertToastAfterLongPress(2);
    }

    @Test
    @Config(qualifiers = "w2000dp-h1200dp-xlarge-land-mdpi")
    public void largeScreenGridTakesTheColumnsClosestToTheReferenceWidth() {
        // Given 1 column the app's grid takes 2; given 3 it takes 5.
        assertArrayEquals(new int[] {2, 5}, spanCountsGivenOneAndThree());
        // Attached again, the grid counts from the 3 columns it was given, not from the 5 it took.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        host.runUntil("the layout", () -> !list.isLayoutRequested());
        assertEquals(5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void normalScreenGridKeepsTheGivenColumns() {
        // On a normal screen each grid keeps the count it was given.
        assertArrayEquals(new int[] {1, 3}, spanCountsGivenOneAndThree());
    }

    @Test
    public void checkboxPreferenceTitleMayTakeSeveralLines() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        preference.setTitle("A title too long for one line of a narrow screen");
        View row = LayoutInflater.from(app).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = row.findViewById(android.R.id.title);
        // Binding is where the preference changes the title view, so maxLines is checked after it.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertTrue(title.getMaxLines() > 1);
    }

    /** Starts the app afresh, as a new process would, and waits until it shows rows tracks of a loaded or saved playlist. */
    private Audioplayer_1615057304_906e24d3f5 start(int rows) {
        host = new SystemHost();
        // Lets the activity bind AudioCacheService; start waits until audioCache is set.
        host.bindable(AudioCacheService.class);
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Audioplayer_1615057304_906e24d3f5.class).setup();
        list = controller.get().findViewById(R.id.track_list);
        // Each condition alone can hold too early: rows can appear before the status is written or
        // the service is bound.
        host.runUntil("the loaded or saved track list", () -> list.getChildCount() == rows && controller.get().audioCache != null
                && (status() == PlaylistStatus.FRESH || status() == PlaylistStatus.SAVED));
        return controller.get();
    }

    /** Starts the app on a saved playlist of the given URLs, titled "Track 0", "Track 1"... */
    private AudioCacheService startWith(String... urls) throws Exception {
        // The id is PLAYLIST_FILE, the file name the activity loads from.
        Playlist playlist = new Playlist(PLAYLIST_FILE, "test");
        for (String url : urls) {
            // The title uses the size before adding, so titles run "Track 0", "Track 1"...
            playlist.tracks.add(new AudioItem(url, "Track " + playlist.tracks.size(), null, "audio"));
        }
        // Writing the file before start makes the activity load this playlist, not the built-in
        // one.
        new Playlist.PlaylistLoader(playlist).write(app, PLAYLIST_FILE);
        return start(urls.length).audioCache;
    }

    private void download(AudioCacheService cache, String url) {
        // Always clicks the first row; tests put the track to download first.
        list.getChildAt(0).performClick();
        host.runUntil("the download", () -> cache.hasFile(url));
    }

    /** Long-presses the row and returns the message of the info dialog, checking its title. */
    private String infoAfterLongPress(int row) {
        // Kept so a dialog shown before this long-press cannot satisfy the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        list.getChildAt(row).performLongClick();
        host.runUntil("the info dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A ProgressDialog shows while the tags are read, so only a later, non-progress dialog
            // counts as the info dialog.
            return dialog != before && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title is the row's track title.
        assertEquals("Track " + row, shadowOf(dialog).getTitle());
        return shadowOf(dialog).getMessage().toString();
    }

    private void assertToastAfterLongPress(int toasts) {
        // Always long-presses row 0; toasts is the total toast count expected after this press.
        list.getChildAt(0).performLongClick();
        host.runUntil("toast " + toasts, () -> ShadowToast.shownToastCount() == toasts);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the progress one, so no info dialog followed the failure.
        assertTrue("no info dialog after the progress dialog", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The activity's dialog of id 3 has been removed.
        assertNull("the progress dialog removed", shadowOf(controller.get()).getDialogById(3));
    }

    /** The span counts of the app's own grid, given 1 column, and of a grid given 3 then set on its list. */
    private int[] spanCountsGivenOneAndThree() {
        // A playlist of 3 tracks, so the grid has rows to lay out.
        start(3);
        int own = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        GridLayoutManager grid = new ColumnGridLayoutManager(controller.get(), 3);
        list.setLayoutManager(grid);
        // The span count is settled at layout, so it is read only once layout is done.
        host.runUntil("the layout", () -> !list.isLayoutRequested());
        return new int[] {own, grid.getSpanCount()};
    }

    private PlaylistStatus status() {
        // The status the playlist manager persisted, read through its static query.
        return Audioplayer_1615057304_906e24d3f5_PlaylistManager.readStatus(app);
    }

    private String[] shownTitles() {
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            // Each row is a TextView holding the track title.
            titles[i] = ((TextView) list.getChildAt(i)).getText().toString();
        }
        return titles;
    }
}
