/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, recording each
 * stage as a PlaylistManagerStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static readers. LOAD reads a file through PlaylistLoader,
 * checks its age, stores the result in the static mCurrentPlaylist and broadcasts locally. EXPAND
 * builds a larger playlist from mCurrentPlaylist plus four string-array resources using Builder,
 * and can then save it. SAVE writes mCurrentPlaylist, so EXPAND and SAVE depend on an earlier LOAD
 * or setCurrentPlaylist. CANCEL is caught in onStartCommand so it can flag the running loader or
 * builder while the worker thread is busy.
 */
package com.brameto.lagufiveminutesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.brameto.lagufiveminutesoffline.Playlist.Builder;
import com.brameto.lagufiveminutesoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio595109_PlaylistManager extends IntentService{
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * another thread to cancel. loadPlaylist and savePlaylist each replace it with a new loader.
     */
    private volatile PlaylistLoader mLoader;
    private volatile Builder mExpander;
    /**
     * Set only by a CANCEL intent, and checked both after loading and at the start of
     * expandPlaylist.
     */
    private volatile boolean mCancelled;
    /**
     * Mirrors the last value passed to setStatus; the ERROR and PLAYLIST_NOT_LOADED broadcasts
     * send its name.
     */
    private volatile PlaylistManagerStatus mStatus = PlaylistManagerStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance; an EXPAND or SAVE can read what an
     * earlier instance loaded.
     */
    private static Playlist mCurrentPlaylist;

    private LocalBroadcastManager mBroadcaster;

    public Audio595109_PlaylistManager(){
        // IntentService uses this name for its worker thread.
        super(Audio595109_PlaylistManager.class.getSimpleName());
    }
    /**
     * Reads the same preferences file that putStatus writes, so it works without a running
     * service; returns UNKNOWN when nothing is stored yet. Enum.valueOf throws if the stored
     * string is not a constant name.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper){
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS",
                    PlaylistManagerStatus.UNKNOWN.name()));
        return status;
    }
    static Intent createLoadIntent(final Context context, final String filename){
        Intent intent = new Intent("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.action.LOAD", null,
                context, Audio595109_PlaylistManager.class);
        intent.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so these loads are never
        // STALE.
        intent.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
    @Override
    public void onCreate(){
        super.onCreate();
        // onCreate runs before any intent is handled, so mBroadcaster is set before the first
        // broadcast.
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent){
        if(intent == null)
            return;
        final String action = intent.getAction();
        if("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.action.LOAD".equals(action)){
            // LOADING is written before the filename is validated, so an empty name moves the
            // status LOADING then ERROR_LOADING.
            setStatus(PlaylistManagerStatus.LOADING);
            final String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILENAME");
            final long maxAge = intent.getLongExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            // A null filename sends ERROR without a FILENAME extra; an empty one still includes
            // it, because broadcastError only checks for null.
            if(filename == null || "".equals(filename)){
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Even a successful load is dropped here if CANCEL arrived meanwhile. An mExpander
            // left by an earlier EXPAND in this instance also counts. AudioService was already
            // told about the playlist inside loadPlaylist.
            if(mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())){
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The STATUS extra lets receivers tell STALE, NOT_FOUND or ERROR_LOADING apart, or
            // LOADING after a cancelled read.
            if(playlist == null){
                final Intent bcast = new Intent();
                bcast.setAction("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.STATUS", mStatus.name());
                bcast.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILENAME", filename);
                mBroadcaster.sendBroadcast(bcast);
                return;//No playlist was loaded.
            }
            if(playlist != null){
                final Intent bcast = new Intent();
                bcast.setAction("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_LOADED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending, so a receiver calling getCurrentPlaylist sees the new
                // playlist.
                mCurrentPlaylist = playlist;
                bcast.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILENAME", filename);
                bcast.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                mBroadcaster.sendBroadcast(bcast);
            }
        }
        else
        if("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.action.EXPAND".equals(action)){
            setStatus(PlaylistManagerStatus.EXPANDING);
            // Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
            // mid-expansion.
            final Playlist smallPlaylist = mCurrentPlaylist;
            if(smallPlaylist == null){
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlist_id = smallPlaylist.id;
            // Missing extras default to 0, which is not a valid resource id, so callers must
            // supply all four ids.
            final int files_res_id = intent.getIntExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titles_res_id = intent.getIntExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptions_res_id = intent.getIntExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int track_types_res_id = intent.getIntExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            final String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILENAME");
            // A null filename passes this test. With SAVE_AFTER_EXPANDING true, savePlaylist then
            // rejects it and sets ERROR_SAVING.
            final boolean save_after = !"".equals(filename) &&
                    intent.getBooleanExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            final Playlist expandedPlaylist = expandPlaylist(files_res_id, titles_res_id, descriptions_res_id,
                    track_types_res_id, smallPlaylist);
            if(mExpander != null && mExpander.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            if(expandedPlaylist != null){
                setStatus(PlaylistManagerStatus.EXPANDED);
                // AudioService is told about the expanded playlist.
                // mCurrentPlaylist switches to the expanded playlist only below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            }
            else {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            // The order is: AudioService is notified, the current playlist is switched, the
            // broadcast is sent, and the save comes last.
            if(expandedPlaylist != null){
                final Intent bcast = new Intent();
                bcast.setAction("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                mCurrentPlaylist = expandedPlaylist;
                bcast.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                mBroadcaster.sendBroadcast(bcast);
            }
            if(save_after){
                savePlaylist(expandedPlaylist, filename);
            }
        }
        else
        if("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.action.SAVE".equals(action)){
            // Writes whatever mCurrentPlaylist holds, expanded or not; if it is null, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistManagerStatus.SAVING);
            final Playlist expandedPlaylist = mCurrentPlaylist;
            final String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILENAME");
            savePlaylist(expandedPlaylist, filename);
        }
        else
        if("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.action.CANCEL".equals(action)){
            //Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes effect
     * while onHandleIntent is still busy with an earlier intent. super still queues the CANCEL
     * intent, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId){
        if(intent != null){
            final String action = intent.getAction();
            if("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.action.CANCEL".equals(action)){
                mCancelled = true;
                if(mLoader != null)
                    mLoader.state = PlaylistLoader.LoadState.CANCELLED;

                if(mExpander != null)
                    mExpander.cancel();

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy(){
        // A loader is left alone while SAVING, so a write in progress is not marked cancelled; a
        // pending or running builder is cancelled in every status.
        if(mStatus != PlaylistManagerStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning()))
            mLoader.state = PlaylistLoader.LoadState.CANCELLED;
        if(mExpander != null && (mExpander.isPending() || mExpander.isRunning()))
            mExpander.cancel();
        super.onDestroy();
    }

    /**
     * The field is set before the preferences write, so broadcasts sent right after carry the new
     * name.
     */
    private void setStatus(final PlaylistManagerStatus status){
        mStatus = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistManagerStatus status){
        SharedPreferences prefs = this.getSharedPreferences(
                "com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Returns null on a cancelled, failed or stale read, a missing file or an IOException, after
     * setting the matching status except on cancel. On success it sets FRESH and notifies
     * AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge){
        Playlist result = null;
        mLoader = new PlaylistLoader();
        if(mLoader == null)
            return null;
        try{
            final long beforeLoading = System.currentTimeMillis();
            mLoader.read(this, filename);
            // A cancelled read returns null without setting a new status, so the status stays
            // LOADING; a failed read is an ERROR_LOADING.
            if(mLoader.hasFailed())
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            if(mLoader.isCancelled() || mLoader.hasFailed())
                return null;
            // Age is measured from the moment before reading. A negative value means the file's
            // timestamp is later than the read start, and it counts as stale whenever maxAge is
            // positive.
            final long freshness = beforeLoading - mLoader.timestamp;
            // A maxAge of zero or less turns the freshness check off. createLoadIntent always
            // passes 0, so its loads are never stale. Intents without the extra fall back to
            // one day. For example, a file written 25 hours before the read is stale under that
            // default.
            if(maxAge > 0 && (freshness < 0 || freshness > maxAge)) {
                setStatus(PlaylistManagerStatus.STALE);
                result = null;
            }
            else {
                // AudioService hears about the playlist here, before onHandleIntent checks for
                // cancellation and broadcasts.
                result = mLoader.toPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
        }
        catch(FileNotFoundException e){
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistManagerStatus.NOT_FOUND);
            result = null;
        }
        catch(IOException e){
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
            result = null;
        }
        return result;
    }

    private Playlist expandPlaylist(final int files_res_id, final int titles_res_id, final int descriptions_res_id,
                                    final int track_types_res_id, final Playlist smallPlaylist){
        // smallPlaylist.id is safe to read here because onHandleIntent has already rejected a null
        // playlist. This path broadcasts its own error before returning null.
        if(mCancelled){
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, smallPlaylist.id);
            return null;
        }
        if(smallPlaylist == null)
            return null;
        Playlist expandedPlaylist = null;
        final Resources res = getResources();
        if(res == null)
            return null;
        // Each expansion gets a new Builder, stored in mExpander so CANCEL and onDestroy can reach
        // it.
        mExpander = new Builder(smallPlaylist.id, smallPlaylist.name);
        if(mExpander == null)
            return null;
        String[] fileStrings = res.getStringArray(files_res_id);
        String[] titleStrings = res.getStringArray(titles_res_id);
        String[] descriptionStrings = res.getStringArray(descriptions_res_id);
        String[] trackTypeStrings = res.getStringArray(track_types_res_id);

        // The local keeps the whole chain on one builder even if mExpander is reassigned by
        // another call.
        final Builder expander = mExpander;
        // Settings, options, properties and attributes carry over from the loaded playlist. The id
        // and name came from it through the constructor, and the tracks come from resources.
        expander.settings = smallPlaylist.settings;
        expander.options = smallPlaylist.options;
        expander.properties = smallPlaylist.properties;
        expander.attributes = smallPlaylist.attributes;
        expandedPlaylist = expander
                .addTracks(fileStrings, titleStrings, descriptionStrings, trackTypeStrings)
                .build();
        return expandedPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it replaces
     * mLoader with a loader wrapping the playlist, so onDestroy sees SAVING and leaves that write
     * alone.
     */
    private void savePlaylist(final Playlist playlist, final String filename){
        if(playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVING);
        mLoader = new PlaylistLoader(playlist);
        if(mLoader == null){
            return;
        }

        try {
            mLoader.write(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returning here means only the IOException path reaches the ERROR broadcast below.
            return;
        }
        catch(IOException e){
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
        }
        broadcastError(filename, null);
    }

    /**
     * STATUS is always sent; FILENAME and PLAYLIST_ID are added only when non-null, so receivers
     * must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlist_id){
        Intent bcast = new Intent();
        bcast.setAction("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.STATUS", mStatus.name());
        if(filename != null)
            bcast.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILENAME", filename);
        if(playlist_id != null)
            bcast.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.PLAYLIST_ID", playlist_id);

        mBroadcaster.sendBroadcast(bcast);
    }

    private void broadcastPlaylistSaved(final String filename){
        Intent bcast = new Intent();
        bcast.setAction("com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_SAVED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.brameto.lagufiveminutesoffline.PlaylistManager.extra.FILENAME", filename);
        mBroadcaster.sendBroadcast(bcast);
    }

    static Playlist getCurrentPlaylist(){
        return mCurrentPlaylist;
    }

    /**
     * Lets other code set the playlist that later EXPAND and SAVE intents use.
     */
    static void setCurrentPlaylist(final Playlist playlist){
        mCurrentPlaylist = playlist;
    }

    /**
     * Reads the stored status rather than mStatus, so these static checks work without a service
     * instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper){
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        final PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Shared by the action and broadcast strings above; the extra keys use a different prefix
     * without the "Audio595109." segment.
     */
    public static String getActionPrefix(){
        return "com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.";
    }
}
