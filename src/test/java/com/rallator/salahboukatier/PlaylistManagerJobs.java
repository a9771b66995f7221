/*
 * Runs each playlist-manager job the way the app does, then checks the broadcasts, the current
 * playlist and the persisted status that the job leaves behind. A subclass supplies the manager
 * class, its action prefix and five hooks. setUp builds a fresh SystemHost and registers a local
 * receiver that appends every result broadcast to received. run clears received, starts the job
 * intent, lets the host deliver it until enough broadcasts arrive, and returns a copy, so each
 * call sees only its own job's broadcasts.
 */
package com.rallator.salahboukatier;

import static com.rallator.salahboukatier.PlaylistStatus.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The jobs of a PlaylistManager, run as the app runs them; a subclass names the manager. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistManagerJobs {
    /**
     * Extra keys are this fixed prefix plus a name such as FILENAME or STATUS for every manager,
     * while actions and broadcasts take the subclass's prefix.
     */
    static final String EXTRA = "com.rallator.salahboukatier.PlaylistManager.extra.";
    static final String FILE = "playlist.json";
    /**
     * One hour in milliseconds, the unit of the file ages and max ages in the tests.
     */
    static final long HOUR = 3600000;
    final Class<? extends Service> manager;
    final String prefix;
    /**
     * Broadcasts caught since run last cleared the list, in arrival order.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Rebuilt before each test, so services are created anew and both managers' static playlists
     * start as null.
     */
    SystemHost host;

    PlaylistManagerJobs(Class<? extends Service> manager, String prefix) {
        this.manager = manager;
        this.prefix = prefix;
    }

    /**
     * Builds the manager's own LOAD intent for fileName; tests that set a max age build LOAD
     * through intent instead.
     */
    abstract Intent load(String fileName);
    abstract Playlist current();
    abstract void setCurrent(Playlist playlist);
    abstract void handle(Intent intent); // onHandleIntent on the test thread
    abstract Object[] status(); // readStatus, then the answers of is expanding, is loading, is saving

    @Before
    public void setUp() {
        // A new host resets the local broadcast manager, so the receiver below is the only one
        // registered in this test.
        host = new SystemHost();
        IntentFilter filter = new IntentFilter();
        // These are the five broadcasts the jobs here answer with; if one were missing from the
        // filter, run would time out waiting for it.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists it, while one
        // with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    Intent intent(String action) {
        // Every job names FILE, the same file that write and getFileStreamPath(FILE) refer to.
        // Callers can overwrite the extra, as the empty-name SAVE test does.
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", FILE);
    }

    Intent expand() {
        // EXPAND takes the four track arrays by resource id, and expanded() reads the same arrays,
        // so the expected tracks follow the resources.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /** Starts the job as the app does; returns its first count broadcasts. */
    List<Intent> run(Intent job, int count) {
        // Cleared first so that the count and the returned list cover only this job.
        received.clear();
        // startService only records the intent under Robolectric. runUntil hands it to the
        // service's onStartCommand and idles the main looper until count broadcasts arrive or ten
        // seconds pass.
        host.app.startService(job);
        host.runUntil(job.getAction(), () -> received.size() >= count);
        // Returns a copy, because the next run clears received.
        return new ArrayList<>(received);
    }

    /**
     * For jobs that answer with one broadcast; any later ones from the same wait are ignored.
     */
    Intent run(Intent job) {
        return run(job, 1).get(0);
    }

    /**
     * A null status means the broadcast must carry no STATUS string, as on success.
     */
    void expect(Intent broadcast, String name, String status) {
        assertEquals(prefix + "broadcast." + name, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Sets every header field and two tracks, so text() shows any field that a save and load would
     * drop.
     */
    static Playlist sample() {
        Playlist playlist = new Playlist("id", "name");
        playlist.title = "title";
        playlist.author = "author";
        playlist.description = "description";
        playlist.artwork = "artwork";
        playlist.tracks.add(new AudioItem("f1", "t1", "d1", "k1"));
        playlist.tracks.add(new AudioItem("f2", "t2", "d2", "k2"));
        return playlist;
    }

    /** sample() with the tracks of the app's track arrays. */
    Playlist expanded() {
        Playlist playlist = sample();
        // Keeps sample's header but swaps its tracks for the resource arrays, as EXPAND is
        // expected to.
        playlist.tracks.clear();
        Resources r = host.app.getResources();
        String[] f = r.getStringArray(R.array.track_files), t = r.getStringArray(R.array.track_titles);
        String[] d = r.getStringArray(R.array.track_descriptions), k = r.getStringArray(R.array.track_types);
        // The loop takes its bound from the files array, so the other three arrays must be at
        // least that long.
        for (int i = 0; i < f.length; i++) {
            playlist.tracks.add(new AudioItem(f[i], t[i], d[i], k[i]));
        }
        return playlist;
    }

    static void assertPlaylist(Playlist expected, Playlist actual) {
        // Compares the text forms, so a failure shows every differing field at once and Playlist
        // needs no equals.
        assertEquals(text(expected), text(actual));
    }

    static String text(Playlist p) {
        // String.join writes a null field as null, so a field missing on one side still shows in
        // the diff.
        String text = String.join("|", p.id, p.name, p.title, p.author, p.description, p.artwork);
        for (AudioItem t : p.tracks) {
            // Adds one line per track in list order, so a reordered track list also fails.
            text += "\n" + String.join("|", t.fileName, t.title, t.description, t.trackType);
        }
        return text;
    }

    /**
     * Saves the playlist through Playlist.PlaylistLoader into FILE, then backdates it by age
     * milliseconds; a negative age puts its time in the future.
     */
    void write(Playlist playlist, long age) throws Exception {
        new Playlist.PlaylistLoader(playlist).write(host.app, FILE);
        // setLastModified returns false when the time cannot be set, which would leave the age the
        // test relies on wrong.
        assertTrue(host.app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - age));
    }

    @Test
    public void loadReadsASavedPlaylistWhole() throws Exception {
        write(sample(), 240 * HOUR); // createLoadIntent takes a file of any age
        // A successful load names the playlist id in PLAYLIST_ID and leaves the status FRESH.
        Intent loaded = run(load(FILE));
        expect(loaded, "PLAYLIST_LOADED", null);
        assertEquals("id", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertPlaylist(sample(), current());
        assertEquals(FRESH, status()[0]);
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        Playlist old = sample();
        setCurrent(old);
        // With no file saved yet, the load reports NOT_FOUND.
        expect(run(load(FILE)), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes());
        // A file that exists but is not a playlist gives ERROR_LOADING on the NOT_LOADED
        // broadcast.
        expect(run(load(FILE)), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        // An empty file name answers with ERROR rather than PLAYLIST_NOT_LOADED.
        expect(run(load("")), "ERROR", "ERROR_LOADING");
        // None of the three failed loads replaces the current playlist object.
        assertSame(old, current());
    }

    @Test
    public void loadReadsOnlyAFileNoOlderThanTheMaxAge() throws Exception {
        // {max age (0: none given, so one day), file age (negative: in the future), 1 if loaded}
        long[][] cases = {{HOUR, 2 * HOUR, 0}, {HOUR, -HOUR, 0}, {HOUR, HOUR / 60, 1}, {0, 25 * HOUR, 0}, {0, 23 * HOUR, 1}};
        // For example, the third case backdates the file by one minute against a one-hour max age,
        // so the file loads. The fourth case sends no max age with a file 25 hours old, which is
        // past the one-day default and so gives STALE.
        for (long[] c : cases) {
            write(sample(), c[1]);
            Intent job = intent("LOAD");
            // A max age of zero leaves the extra out, which exercises the manager's default.
            if (c[0] > 0) {
                job.putExtra(EXTRA + "MAX_AGE_MILLISECS", c[0]);
            }
            expect(run(job), c[2] == 1 ? "PLAYLIST_LOADED" : "PLAYLIST_NOT_LOADED", c[2] == 1 ? null : "STALE");
        }
    }

    @Test
    public void expandFillsTheCurrentPlaylistWithTheTrackArrays() {
        setCurrent(sample());
        expect(run(expand()), "PLAYLIST_EXPANDED", null);
        assertPlaylist(expanded(), current());
        // Expansion also hands the expanded playlist to AudioService.playlist.
        assertPlaylist(expanded(), AudioService.playlist);
        expect(run(load(FILE)), "PLAYLIST_NOT_LOADED", "NOT_FOUND"); // saved only when asked
    }

    @Test
    public void expandSavesWhenAskedAndALaterLoadReadsTheSameTracks() {
        setCurrent(sample());
        // When asked to save, the job sends EXPANDED before SAVED, so run waits for both.
        List<Intent> sent = run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), 2);
        expect(sent.get(0), "PLAYLIST_EXPANDED", null);
        expect(sent.get(1), "PLAYLIST_SAVED", null);
        // Clearing the current playlist shows that the tracks loaded below come from the file.
        setCurrent(null);
        expect(run(load(FILE)), "PLAYLIST_LOADED", null);
        assertPlaylist(expanded(), current());
    }

    @Test
    public void saveWritesTheCurrentPlaylistToTheNamedFile() {
        setCurrent(sample());
        expect(run(intent("SAVE")), "PLAYLIST_SAVED", null);
        // A save leaves the persisted status SAVED.
        assertEquals(SAVED, status()[0]);
        setCurrent(null);
        expect(run(load(FILE)), "PLAYLIST_LOADED", null);
        assertPlaylist(sample(), current());
    }

    @Test
    public void expandAndSaveReportAnErrorWithoutAPlaylistOrAName() {
        // A fresh host has no current playlist, so expansion and saving each fail with their own
        // ERROR status.
        expect(run(expand()), "ERROR", "ERROR_EXPANDING");
        expect(run(intent("SAVE")), "ERROR", "ERROR_SAVING");
        setCurrent(sample());
        // With a playlist current, an empty file name alone makes the save fail.
        expect(run(intent("SAVE").putExtra(EXTRA + "FILENAME", "")), "ERROR", "ERROR_SAVING");
    }

    @Test
    public void cancelDropsTheLoadOrExpansionInProgress() throws Exception {
        // A fresh file, so the load would succeed without the cancel.
        write(sample(), 0);
        Playlist old = new Playlist("old", "old");
        setCurrent(old);
        // The jobs are queued; the cancel reaches the service (onStartCommand) before they complete.
        host.service(manager).onStartCommand(intent("CANCEL"), 0, 1);
        // handle runs each job on the test thread after the cancel has reached the service, so
        // both jobs come out cancelled.
        handle(load(FILE));
        handle(expand());
        // Local broadcasts are delivered on the main looper, which runUntil idles.
        host.runUntil("the cancelled jobs", () -> received.size() >= 2);
        expect(received.get(0), "ERROR", "CANCELLED_LOADING");
        expect(received.get(1), "ERROR", "CANCELLED_EXPANDING");
        // Exactly two broadcasts arrive, so neither cancelled job also sends a success broadcast.
        assertEquals(2, received.size());
        // The status keeps the last job to be cancelled, the expansion.
        assertEquals(CANCELLED_EXPANDING, status()[0]);
        assertSame(old, current());
    }

    @Test
    public void statusQueriesAnswerFromThePersistedStatus() {
        // A fresh host has no stored status, which reads as UNKNOWN.
        assertEquals(UNKNOWN, status()[0]);
        // Each manager keeps its status in the preferences named as its prefix without the last dot.
        SharedPreferences prefs = host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        for (PlaylistStatus s : PlaylistStatus.values()) {
            prefs.edit().putString("STATUS", s.name()).commit();
            boolean expanding = s == EXPANDING;
            // Each status is stored by name and read back through all four queries, and only
            // EXPANDING counts as loading and saving too. For example, LOADING gives {LOADING,
            // false, true, false}.
            assertArrayEquals(s.name(), new Object[] {s, expanding, expanding || s == LOADING, expanding || s == SAVING}, status());
        }
    }
}
