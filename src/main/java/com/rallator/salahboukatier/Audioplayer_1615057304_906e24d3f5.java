/*
 * Shows the current playlist's tracks in a one-column grid and connects them to the download cache
 * and the tag lookup. onCreate registers a connectivity receiver and a local playlist receiver,
 * asks the PlaylistManager to load PLAYLIST_FILE, then starts and binds AudioCacheService, whose
 * binding selects CACHE_FILE. PlaylistReceiver copies the current playlist into tracks on LOADED
 * or EXPANDED, or on NOT_LOADED has the manager build one from resource arrays. A long press runs
 * a TrackLookup whose result onLookupResult sends to one of three display paths; two of them fill
 * the shared info fields, compose infoText and show dialog 2. The fields must be set before
 * showDialog, because onCreateDialog reads them only when it builds the dialog.
 */
package com.rallator.salahboukatier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's main screen: the current playlist's tracks in a grid. A tap downloads a track through
 * AudioCacheService; a long press shows its info. Its listener and runnables are the nested
 * classes TrackLookupListener, TrackInfoDisplay, ItemInfoDisplay and LookupErrorToast.
 */
public class Audioplayer_1615057304_906e24d3f5 extends Activity implements ServiceConnection {
    /**
     * The playlist is loaded from this private file, and the expand request names it as the file
     * to save to.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Selected in the cache service as soon as the binding is made.
     */
    static final String CACHE_FILE = "audio_cache.json";
    private static final int COLUMNS = 1;
    /**
     * Dialog ids shared by showDialog, onCreateDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Cleared at the start of each lookup and set by TrackLookupListener for two error codes; when
     * the lookup gives no result, onLookupResult picks the error toast if it is set and the
     * fallback info dialog if not.
     */
    String lookupError;
    /**
     * The info fields are written by TrackInfoDisplay or ItemInfoDisplay, joined by
     * composeInfoText into infoText, and read by onCreateDialog.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoDetails;
    String infoExtra;
    String infoFileName;
    String infoText;
    /**
     * Set each time the info dialog is shown; nothing here sets it back to false.
     */
    boolean showingTrackInfo;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use first
     * checks it.
     */
    AudioCacheService audioCache;
    TrackLookup trackLookup;
    /**
     * The adapter's rows; PlaylistReceiver replaces its contents as a whole.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    final TrackAdapter adapter = new TrackAdapter();
    final ConnectivityChecker connectivityChecker = new ConnectivityChecker();
    final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        trackList.setAdapter(adapter);

        // A system broadcast; ConnectivityChecker stores the state it carries in a static field.
        registerReceiver(connectivityChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter playlistFilter = new IntentFilter(Audioplayer_1615057304_906e24d3f5_PlaylistManager.ACTION_PLAYLIST_LOADED);
        playlistFilter.addAction(Audioplayer_1615057304_906e24d3f5_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        playlistFilter.addAction(Audioplayer_1615057304_906e24d3f5_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // A broadcast with category DEFAULT, as AudioCacheWorker.reply sends, matches only a
        // filter that lists that category.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, playlistFilter);
        // The receiver is registered before the load request, so the manager's answer cannot
        // arrive with no one listening.
        startService(Audioplayer_1615057304_906e24d3f5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy.
        startService(new Intent("com.rallator.salahboukatier.AudioCache.action.START", null, this, AudioCacheService.class));
        // The binding completes later, on the main thread, through onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(this);
        unregisterReceiver(connectivityChecker);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast on the assumption that AudioCacheService returns a ServiceBinder of
        // itself.
        audioCache = ((ServiceBinder<AudioCacheService>) service).getService();
        audioCache.selectFile(CACHE_FILE);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Taps and lookups made from now on skip the cache until the service is connected again.
        audioCache = null;
    }

    /** Looks up the tags of the track's cached file, if it has one, and shows them in dialog 2. */
    void showTrackInfo(AudioItem item) {
        // Cleared so that an error from the previous lookup does not decide how this one ends.
        lookupError = null;
        showDialog(DIALOG_PROGRESS);
        // The lookup gets null when the service is not bound or the track has not been downloaded,
        // and the cached file's path otherwise.
        String filePath = audioCache != null && audioCache.hasFile(item.fileName) ? audioCache.getFilePath(item.fileName) : null;
        trackLookup = new TrackLookup(filePath, new TrackLookupListener(this, item));
        trackLookup.execute();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** The lookup's result: its info, the item's own fields when it found none, or an error toast. */
    static void onLookupResult(Audioplayer_1615057304_906e24d3f5 activity, AudioItem item, TrackResult result) {
        // A result shows its track info; no result and no recorded error shows the item's own
        // fields; no result with an error shows a toast.
        if (result != null) {
            new TrackInfoDisplay(activity, item).onTrackInfo(result.trackInfo);
        } else if (activity.lookupError == null) {
            new ItemInfoDisplay(activity, item).run();
        } else {
            new LookupErrorToast(activity).run();
        }
    }

    /** Composes the info dialog's text, one line for each info field that is set. */
    static void composeInfoText(Audioplayer_1615057304_906e24d3f5 activity) {
        // For example, artist "A", album "", details null, extra "" and file name "u" give "A\nu".
        StringBuilder text = new StringBuilder();
        for (String line : new String[] {activity.infoArtist, activity.infoAlbum, activity.infoDetails, activity.infoExtra, activity.infoFileName}) {
            if (line != null && line.length() > 0) {
                // A newline goes only between two kept lines, so the text never starts or ends
                // with one.
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        activity.infoText = text.toString();
    }

    static void clearTrackLookup(Audioplayer_1615057304_906e24d3f5 activity) {
        activity.trackLookup = null;
    }

    /** Drops the previous info dialog, so that showDialog builds it for this track. */
    static void removeTrackInfoDialog(Audioplayer_1615057304_906e24d3f5 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Forwards track results to the activity. Only ERROR_UNREADABLE and ERROR_MISSING_FILE record
     * their message; any other code leaves lookupError unchanged.
     */
    static final class TrackLookupListener implements TrackLookup.Listener {
        final Audioplayer_1615057304_906e24d3f5 activity;
        final AudioItem item;

        TrackLookupListener(Audioplayer_1615057304_906e24d3f5 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackResult(TrackResult result) {
            Audioplayer_1615057304_906e24d3f5.onLookupResult(this.activity, this.item, result);
        }

        @Override
        public final void onLookupError(String errorMessage, int errorCode) {
            if(errorCode == TrackLookup.ERROR_UNREADABLE) {
                this.activity.lookupError = errorMessage;
                return;
            }
            if(errorCode == TrackLookup.ERROR_MISSING_FILE) {
                this.activity.lookupError = errorMessage;
                return;
            }
        }
    }

    static final class TrackInfoDisplay implements TrackInfoCallback {
        final Audioplayer_1615057304_906e24d3f5 activity;
        final AudioItem item;

        TrackInfoDisplay(Audioplayer_1615057304_906e24d3f5 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Removes the progress dialog before showing the info dialog. With a null trackInfo, artist,
         * album and details are blank. The title and filename always come from the item.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog shown by showTrackInfo is dropped before the info dialog takes
            // its place.
            this.activity.removeDialog(DIALOG_PROGRESS);
            Audioplayer_1615057304_906e24d3f5.clearTrackLookup(this.activity);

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

            // This path never has extra info, so the line is left blank and composeInfoText skips
            // it.
            this.activity.infoExtra = "";
            this.activity.infoFileName = this.item.fileName;
            Audioplayer_1615057304_906e24d3f5.composeInfoText(this.activity);
            // This flag is set before the dialog is shown.
            this.activity.showingTrackInfo = true;
            // Without this removal, showDialog would show the dialog kept from an earlier track,
            // with that track's title and text.
            Audioplayer_1615057304_906e24d3f5.removeTrackInfoDialog(this.activity);
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ItemInfoDisplay implements Runnable {
        final Audioplayer_1615057304_906e24d3f5 activity;
        final AudioItem item;

        ItemInfoDisplay(Audioplayer_1615057304_906e24d3f5 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * This is the fallback when no track info is available. Every info field is blank except the
         * title and filename, which come from the item, and the info dialog is still shown.
         */
        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_PROGRESS);
            Audioplayer_1615057304_906e24d3f5.clearTrackLookup(this.activity);

            // The removal can come before the fields are set, because the dialog is rebuilt only
            // by showDialog below.
            Audioplayer_1615057304_906e24d3f5.removeTrackInfoDialog(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoDetails = "";
            this.activity.infoExtra = "";
            this.activity.infoFileName = this.item.fileName;
            Audioplayer_1615057304_906e24d3f5.composeInfoText(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class LookupErrorToast implements Runnable {
        final Audioplayer_1615057304_906e24d3f5 activity;

        LookupErrorToast(Audioplayer_1615057304_906e24d3f5 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_PROGRESS);
            // The progress dialog is removed first so it does not stay open behind the toast.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /** Fills the list from the PlaylistManager, or has it expand the app's track list when none was loaded. */
    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1615057304_906e24d3f5_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // A new playlist under PLAYLIST_FILE, named after the app, becomes current before
                // the expand request is sent.
                Audioplayer_1615057304_906e24d3f5_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
                // The four resource arrays describe the tracks, and the request asks for the
                // result to be saved under PLAYLIST_FILE after expanding.
                startService(new Intent(Audioplayer_1615057304_906e24d3f5_PlaylistManager.ACTION_EXPAND, null,
                        Audioplayer_1615057304_906e24d3f5.this, Audioplayer_1615057304_906e24d3f5_PlaylistManager.class)
                        .putExtra(Audioplayer_1615057304_906e24d3f5_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                        .putExtra(Audioplayer_1615057304_906e24d3f5_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                        .putExtra(Audioplayer_1615057304_906e24d3f5_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                        .putExtra(Audioplayer_1615057304_906e24d3f5_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                        .putExtra(Audioplayer_1615057304_906e24d3f5_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(Audioplayer_1615057304_906e24d3f5_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                // The tracks are copied into the adapter's list rather than shared, then the whole
                // grid is redrawn.
                tracks.clear();
                tracks.addAll(Audioplayer_1615057304_906e24d3f5_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    }

    class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The holder keeps its item so that its click handlers act on the track it shows.
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /** A tap downloads the track, a long press shows its info. */
    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        AudioItem item;

        TrackHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps made before the service is bound do nothing.
            if (audioCache != null) {
                // The item's fileName is the track's URL, which is the cache's key.
                audioCache.download(item.fileName);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
