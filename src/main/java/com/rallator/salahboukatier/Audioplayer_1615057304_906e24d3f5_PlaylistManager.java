/*
 * Runs playlist load, expand and save commands one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a named file, can reject it as
 * stale by age, and makes the result the shared static current playlist. An expand rebuilds that
 * current playlist from four string-array resources and can then save it, while a save writes the
 * current playlist to a named file. Every status change goes both to a volatile field and to
 * private SharedPreferences, so the static helpers can check progress from any context. Cancel
 * requests skip the queue in onStartCommand by flagging the running loader or expander, and the
 * worker checks those flags after each stage.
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

public class Audioplayer_1615057304_906e24d3f5_PlaylistManager extends IntentService {

	/**
	 * Commands and broadcasts share this class-specific prefix, while extras use the shorter
	 * EXTRA_PREFIX.
	 */
	static final private String ACTION_PREFIX = "com.rallator.salahboukatier.Audioplayer_1615057304_906e24d3f5" + ".PlaylistManager.";
	static final private String EXTRA_PREFIX = "com.rallator.salahboukatier.PlaylistManager.";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final private String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, onHandleIntent uses 24 hours.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carried on error and not-loaded broadcasts as the name of the PlaylistStatus current at send
	 * time.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String PREFS_NAME = "com.rallator.salahboukatier.Audioplayer_1615057304_906e24d3f5" + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** Creates an Intent that makes this service execute a "load" command. */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this service class explicitly, so startService delivers it to
		// onHandleIntent; the max age of 0 makes loadPlaylist read the file whatever its age.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1615057304_906e24d3f5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
	 * set, the current command ends as cancelled at its next check.
	 */
	private volatile boolean cancelled;

	/** The Playlist that is currently loaded into memory and available for use. */
	private static Playlist currentPlaylist;
	/**
	 * Broadcasts read this field to report why a command ended, so it must be set before they are
	 * sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The PlaylistLoader currently running, if any. */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** The PlaylistExpander currently running, if any. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audioplayer_1615057304_906e24d3f5_PlaylistManager() {
		super("Audioplayer_1615057304_906e24d3f5_PlaylistManager");
	}

	/**
	 * Returns the playlist it read, or null with status STALE, NOT_FOUND or ERROR_LOADING; on
	 * cancel or stop it returns null without changing status, and onHandleIntent tells the cases
	 * apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// Stored in the field so onStartCommand and onDestroy can cancel it while open or read is
		// running.
		this.playlistLoader = new Playlist.PlaylistLoader();
		try {
			// Taken before open, so the time spent opening does not count toward the file's age.
			long now = System.currentTimeMillis();
			this.playlistLoader.open(this, filename);
			
			// Loading was cancelled or stopped: returning null will let onHandleIntent check for it.
			if (this.playlistLoader.isCancelled() || this.playlistLoader.isStopped())
				return result;
			
			long fileAge = now - this.playlistLoader.lastModified;
			// Example: with maxAge 86,400,000 and lastModified 90,000,000 ms before now, the age
			// exceeds maxAge, so the status is STALE and nothing is read; a negative age, meaning
			// a timestamp in the future, also counts as stale.
			if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) { // playlist is stale
				setStatus(PlaylistStatus.STALE);
			} else { // playlist is fresh: load it
				result = this.playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Works from any context, even without the service running; it returns UNKNOWN when no status
	 * has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS)) {
			// valueOf needs the stored string to be a constant name, which saveStatus writes with
			// name().
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1615057304_906e24d3f5_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null or empty name, or no playlist, fails before anything is written; otherwise success or
	 * failure is reported by status and broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field means onDestroy sees this writer, which it leaves alone while the
		// status is SAVING.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		try {
			this.playlistLoader.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * A null fileName or playlistId is left out of the intent rather than sent as an extra.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null)
    		intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the PlaylistManager is currently in the process of expanding the current
	 * Playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the PlaylistManager is currently in the process of loading a Playlist or of
	 * expanding it, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Returns true if the PlaylistManager is currently in the process of saving the current Playlist
	 * or of expanding it, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Stops any loading or expanding still in progress when the service is destroyed. */
	public void onDestroy() {
		// A save in progress is allowed to finish; only a loader that is started or running is
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistLoader != null) && (this.playlistLoader.isStarted() || this.playlistLoader.isRunning()))
				this.playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		if ((this.playlistExpander != null) && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning()))
			this.playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the Service's worker thread with an intent that is being used to
	 * start this IntentService via startService(Intent).
	 *
	 * <p>When this method returns IntentService stops the Service, if it has not received another
	 * command.</p>
	 *
	 * <p>The results of the commands are delivered via broadcasts.</p>
	 *
	 * @param intent The value passed to startService(Intent).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
		    return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// Setting LOADING first makes isLoadingOrExpanding report true during the read.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent always sets 0, so this default
			// applies only to intents built elsewhere.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // default is 24 hours
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAge);
			
			// Cancelled: nothing else to do.
            if (cancelled || (this.playlistLoader != null) && (this.playlistLoader.isCancelled()) || (this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Without a cancel, null means stale, missing, unreadable or stopped; the status extra
            // tells receivers which, and a stop leaves it at LOADING.
            if (playlist == null)
			{
                final Intent intentToSend = new Intent();
                intentToSend.setAction(ACTION_PLAYLIST_NOT_LOADED);
                intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                intentToSend.putExtra(EXTRA_STATUS, this.status.name());
				intentToSend.putExtra(EXTRA_FILENAME, fileName);
				this.broadcastManager.sendBroadcast(intentToSend);
                return;
			}

			// Successfully loaded: notify listeners
            final Intent intentToSend = new Intent();
            intentToSend.setAction(ACTION_PLAYLIST_LOADED);
            intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before AudioService is notified and before the broadcast, so a receiver
            // calling getCurrentPlaylist gets this playlist.
            currentPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            intentToSend.putExtra(EXTRA_FILENAME, fileName);
            intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intentToSend);

			return;
		}

		if (ACTION_EXPAND.equals(action)) {

			// Works on the playlist already in memory, not on a file, so a load must have
			// succeeded first.
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfterExpanding = false;
			String fileName = null;
			Playlist playlist = getCurrentPlaylist();
			String playlistId = null;
			Resources resources = null;
			String[] files = null, titles = null, descriptions = null, trackTypes = null;

			// No playlist loaded: nothing to expand.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistId = playlist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
	
            // With a null name, "".equals returns false, so the save is still requested and
            // savePlaylist then sets ERROR_SAVING.
            if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
	    		saveAfterExpanding = true;

			// Cancelled: nothing else to do.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
			
				if (playlist != null) {
					resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and name and copies
						// its title, author, description and artwork, so build returns a new
						// playlist with that metadata plus the tracks from the arrays.
						this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						// Expand the current playlist with the track data held in the resource arrays.
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						this.playlistExpander.title = playlist.title;
						this.playlistExpander.author = playlist.author;
						this.playlistExpander.description = playlist.description;
						this.playlistExpander.artwork = playlist.artwork;
						playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				}
			}

			// If a cancel arrives during expand, the rebuilt playlist is dropped here and
			// currentPlaylist keeps its old value.
			if ((this.playlistExpander != null)  && (this.playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
				// Send a message to the listener
	            final Intent intentToSend = new Intent();
	            intentToSend.setAction(ACTION_PLAYLIST_EXPANDED);
	            intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
 				Audioplayer_1615057304_906e24d3f5_PlaylistManager.currentPlaylist = playlist; // also copy it as the currentPlaylist
	            intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(intentToSend);
				// If requested to save the expanded playlist do so, but only if it has actually been expanded.
				if (saveAfterExpanding) {
                    savePlaylist(playlist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;
		}

        if (ACTION_SAVE.equals(action)) {

	    	// savePlaylist sets SAVING again, or sets ERROR_SAVING at once when no playlist is
	    	// loaded or no file name is given.
	    	setStatus(PlaylistStatus.SAVING);
	    	Playlist playlist = getCurrentPlaylist();
            String fileName = intent
                    .getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);

            return;
        }

		// super.onStartCommand still queues the cancel intent, so it reaches this point and does
		// nothing.
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
			return;
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, unlike onHandleIntent, which is why a
	 * cancel can take effect in the middle of a command.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request is handled here, before it would wait in the queue behind the running command.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null)
				    playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				if (this.playlistExpander != null)
					playlistExpander.cancel();
				// After stopSelf, onDestroy also cancels any running expander and any load that is
				// not a save.
				stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
