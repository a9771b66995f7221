/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Progress is tracked as a PlaylistStatus, kept both in a field
 * and in private shared preferences so that other components can query it through the static
 * helpers. A successful LOAD or EXPAND stores its result in the static lastPlaylist, which later
 * EXPAND and SAVE requests read, so those requests depend on an earlier load or on
 * setLastPlaylist. CANCEL is acted on in onStartCommand on the main thread by setting flags and
 * loader state that the worker checks after its steps.
 */
package com.rallator.salahboukatier;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1615057303_b075a586c3_PlaylistManager extends IntentService{
    /**
     * Action names are built from getPrefix() and are private. Only LOAD has a public builder
     * here, createLoadIntent; the other actions are only ever compared against incoming intents.
     */
    private static final String ACTION_LOAD = Audioplayer_1615057303_b075a586c3_PlaylistManager.getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =Audioplayer_1615057303_b075a586c3_PlaylistManager.getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Audioplayer_1615057303_b075a586c3_PlaylistManager.getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Audioplayer_1615057303_b075a586c3_PlaylistManager.getPrefix() + "action.CANCEL";
 
    /**
     * Extra keys are literal strings rather than prefix concatenations, and they are public so
     * that receivers of the broadcasts can read the results.
     */
    public static final String EXTRA_FILENAME = "com.rallator.salahboukatier.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.rallator.salahboukatier.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.rallator.salahboukatier.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.rallator.salahboukatier.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rallator.salahboukatier.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rallator.salahboukatier.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rallator.salahboukatier.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.rallator.salahboukatier.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.rallator.salahboukatier.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every outcome broadcast carries CATEGORY_DEFAULT and goes through LocalBroadcastManager, so
     * it stays inside the app's process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =Audioplayer_1615057303_b075a586c3_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =Audioplayer_1615057303_b075a586c3_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1615057303_b075a586c3_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = Audioplayer_1615057303_b075a586c3_PlaylistManager.getPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = Audioplayer_1615057303_b075a586c3_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The status is persisted as the enum constant's name under a single key in this preferences
     * file.
     */
    private static final String PREFS_NAME = "com.rallator.salahboukatier.Audioplayer_1615057303_b075a586c3.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and they read and change the same objects.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * This is assigned in onCreate, which runs before any intent is handled, so every broadcast
     * path can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Being static, this outlives a single service instance, which lets a later EXPAND or SAVE
     * reuse the playlist of an earlier LOAD in the same process.
     */
    private static Playlist lastPlaylist;

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved file of any age, so the built-in
     * one-day default is never applied to this intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615057303_b075a586c3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1615057303_b075a586c3_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audioplayer_1615057303_b075a586c3_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns null when the file is stale, missing or unreadable, each case with its own status.
     * It also returns null when the loader is cancelled or stopped after open; in that case the
     * status stays LOADING. Example: with a maximum of 86,400,000 ms and a file last modified
     * 90,000,000 ms ago, the status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist pl = null;

        // The loader is kept in a field so that a CANCEL or onDestroy on the main thread can mark
        // it cancelled while it runs.
        loader = new Playlist.PlaylistLoader();

        try {
            // The time is taken before opening, so the time spent in open is not counted toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.isStopped()) {
                // a non-positive maximum age accepts a saved playlist of any age
                long ageMillisecs = now - loader.lastModified;
                // Because && binds tighter than ||, a positive maximum also rejects a negative
                // age, which is a modification time later than now, and reports STALE.
                if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
                    pl = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return pl;
    }

    /**
     * If the key is absent the result is UNKNOWN. A stored string that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return "com.rallator.salahboukatier.Audioplayer_1615057303_b075a586c3.PlaylistManager.";
    }

    /**
     * This lets other code supply the playlist that EXPAND and SAVE operate on without loading a
     * file.
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        Audioplayer_1615057303_b075a586c3_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast
     * without touching the loader. Otherwise the loader field is replaced by a writing loader, and
     * the SAVING status makes onDestroy leave that loader alone.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(pl);

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves broadcasts from this instance. The persisted copy serves readStatus callers
     * in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the worker thread waits until the status is stored before it
     * continues. The boolean result is ignored.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current field, so every caller sets the failure status before
     * calling this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers read the persisted status rather than a service instance, so they work whether
     * or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1615057303_b075a586c3_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1615057303_b075a586c3_PlaylistManager.readStatus(context);
        // EXPANDING counts as busy here and in isSaving, so an expansion reports as both loading
        // and saving.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING
                ;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1615057303_b075a586c3_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING
                ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not cancelled, so the write can finish. A
        // running or started expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so only one
        // load, expand or save runs at any moment.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any validation, so isLoading reports true from the
                // start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24*60*60*1000 = 86,400,000 ms, one day, applies only when the
                // extra is absent.
                final long maxAgeMillisecs= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist pl = null;
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAgeMillisecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loading. An expander left cancelled by an earlier
                // expansion in the same instance also makes this load report CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (pl != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is set before AudioService is notified and before the broadcast
                    // is sent, so receivers calling getLastPlaylist already see the new playlist.
                    lastPlaylist = pl;
                    AudioService.onPlaylistLoaded(pl);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                    // loader stopped without being cancelled.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Expansion starts from the last loaded or expanded playlist. Without one, it
                // fails at once with ERROR_EXPANDING.
                Playlist pl = lastPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = pl.id;
                // The resource ids default to 0. If an extra is absent, getStringArray(0) throws
                // Resources.NotFoundException, which this method does not catch.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string blocks saving. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before the expansion started is reported here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }

                else if (pl != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander is stored in the field before its work starts, so a
                        // concurrent CANCEL can reach it.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The id and name go to the constructor. Title, author, description and
                        // artwork are copied from the loaded playlist.
                        expander.title = pl.title;
                        expander.author = pl.author;
                        expander.description = pl.description;
                        expander.artwork = pl.artwork;
                        // If the expander returns null from build, the request ends in
                        // ERROR_EXPANDING below.
                        expanded = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
                // This catches a cancel that happened while expand was running, even though a
                // result may have been built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    // The status is EXPANDED when AudioService and receivers are notified. An
                    // optional save afterwards moves it to SAVING, then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing lastPlaylist means a later SAVE writes the expanded playlist, not
                    // the one originally loaded.
                    lastPlaylist = expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcast);

                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no last playlist or no filename, savePlaylist immediately turns this status
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while a worker step is still running instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader or expander again unless a
                // save is in progress.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent. CANCEL is queued too, and does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
