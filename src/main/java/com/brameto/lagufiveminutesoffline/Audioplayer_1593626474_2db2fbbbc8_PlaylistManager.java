/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a
 * PlaylistManagerStatus in the status field and in private shared preferences, so the static
 * checks such as isExpanding can read progress from any ContextWrapper. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The static currentPlaylist links
 * the steps: a successful load or expand sets it, and EXPAND and SAVE act on whatever it holds,
 * failing with an error status when it is null. CANCEL is handled on the main thread in
 * onStartCommand, which flags the volatile cancelled, loader and expander fields that the worker
 * checks.
 */
package com.brameto.lagufiveminutesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593626474_2db2fbbbc8_PlaylistManager extends IntentService
{

	public Audioplayer_1593626474_2db2fbbbc8_PlaylistManager()
	{
		// IntentService uses this string to name its worker thread.
		super("Audioplayer_1593626474_2db2fbbbc8_PlaylistManager");
	}

    // Sends local broadcasts about the progress of this service
	private LocalBroadcastManager broadcaster;

	// Loads and saves playlists
	private volatile Playlist.PlaylistLoader loader;
	// Builds the expanded playlist
	private volatile Playlist.Builder expander;
    // Indicates processing has been cancelled
    private volatile boolean cancelled;
    // Current status, also persisted to the shared preferences
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    // Most recently loaded or expanded playlist
    private static Playlist currentPlaylist;
    
	// Private shared keys for parameters passed to this service via an Intent
	private static final String EXTRAS_PREFIX = "com.brameto.lagufiveminutesoffline.PlaylistManager.";

	// Prefs
	private static final String NAMESPACE = "com.brameto.lagufiveminutesoffline.Audioplayer_1593626474_2db2fbbbc8.PlaylistManager";
	/**
	 * Prefix for keys in the NAMESPACE preferences file, for code that reads them directly.
	 */
	public static String getPrefix() { return NAMESPACE + "."; }
	/**
	 * Key in the NAMESPACE preferences file that holds the enum name written by writeStatus.
	 */
	private static final String STATUS = "STATUS";

	private static final String ACTIONS_PREFIX = NAMESPACE + ".action.";
	/**
	 * onStartCommand and onHandleIntent compare these action strings with equals, so a caller must
	 * use exactly these values.
	 */
	private static final String ACTION_CANCEL = ACTIONS_PREFIX + "CANCEL";
	private static final String ACTION_LOAD = ACTIONS_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTIONS_PREFIX + "EXPAND";
	private static final String  ACTION_SAVE = ACTIONS_PREFIX + "SAVE";

	// There are no extras associated with ACTION_CANCEL
	public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
	/**
	 * EXPAND reads the four resource-id extras with a default of 0, so a caller must supply every
	 * one as a string-array resource id.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
	// Time in milliseconds
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Ignored when EXTRA_FILENAME is exactly "".
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Actions of the local broadcasts sent through broadcaster; receivers must register with
	 * LocalBroadcastManager to see them.
	 */
	public static final String BROADCAST_ACTIONS_PREFIX = NAMESPACE + ".broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_LOADED";
	// Broadcast when the requested playlist couldn't be loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTIONS_PREFIX + "ERROR";

	// Initialize the broadcaster
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this field, and IntentService delivers intents to
		// onHandleIntent only after onCreate has run.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Cancel any loading or expanding still in progress
	@Override
	public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist has replaced it with the
        // writer for the current save.
        if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, so CANCEL acts at once instead of
	 * waiting behind queued work on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags, int startId) {
		// CANCEL => cancel now
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
   		    // Stays true for the rest of this instance; nothing in this class resets it.
   		    cancelled = true;
	        if (loader != null) {
	        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	        if (expander != null) {
	        	expander.cancel();
	        }
	        // stopSelf without a start id stops the service even with intents still queued, and
	        // onDestroy then cancels any loader or expander still pending or running.
	        stopSelf();
		}
		// CANCEL also reaches onHandleIntent through super, where no branch matches it and it is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistManagerStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms is one day; createLoadIntent
    			// passes 0, which turns the age check off.
    			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
    			// broadcastError adds the filename only when it is non-null, so a null filename
    			// produces an error broadcast with just the status.
    			if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistManagerStatus.ERROR_LOADING);
        			broadcastError(filename, null);
    				return;
    			}
				final Playlist playlist = loadPlaylist(filename, maxAge);
                // The result is dropped if any cancel was signalled, even when the read succeeded;
                // a cancelled earlier expander held in the field also counts here.
                if (!cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
                	if (playlist != null) {
                		broadcastPlaylistLoaded(playlist, filename);
            			return;
                	}
                    final Intent notLoaded = new Intent();
    				notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    				// The status set by loadPlaylist tells receivers why: STALE, NOT_FOUND or
    				// ERROR_LOADING.
    				notLoaded.putExtra(EXTRA_STATUS, status.name());
    				notLoaded.putExtra(EXTRA_FILENAME, filename);
    				broadcaster.sendBroadcast(notLoaded);
        			return;
                } else {
                	setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
            		return;
                }
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistManagerStatus.EXPANDING);
    			// Read once into a local so a later change to the static field cannot swap the
    			// playlist mid-expand.
    			final Playlist playlistToExpand = currentPlaylist;
    			if (playlistToExpand == null) {
        			setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
    				return;
    			}
    			// Kept for the error broadcasts below.
    			final String oldPlaylistId = playlistToExpand.id;
    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Only an empty filename turns saving off; with a null filename and the flag true,
    			// savePlaylist still runs and reports ERROR_SAVING.
    			final boolean saveAfterProcessing =
    					"".equals(filename) ?
    							false :
    							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
                if (cancelled) {
        			setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistToExpand.id);
                } else {
    				if (playlistToExpand != null) {
    					final Resources res = getResources();
    					if (res != null) {
    						// The new playlist keeps the current playlist's id, name, description,
    						// author, image and version; only its tracks come from the four
    						// resource arrays.
    						expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
    						if (expander != null) {
    							final String[] fileNames = res.getStringArray(filesResId);
    							final String[] titles = res.getStringArray(titlesResId);
    							final String[] descriptions = res.getStringArray(descriptionsResId);
    							final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.version = playlistToExpand.version;
								playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
    						}
    					}
    				}
                }

                // Checked after building because onStartCommand may call expander.cancel() on the
                // main thread while addTracks or build is running.
                if (expander != null && expander.isCancelled()) {
        			setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        			broadcastError(null, oldPlaylistId);
    				return;
                }
                
        		if (playlist != null) {
        			setStatus(PlaylistManagerStatus.EXPANDED);
        			// This passes the expanded playlist, which becomes current through
        			// broadcastPlaylistExpanded.
        			AudioService.onPlaylistExpanded(playlist);
        			broadcastPlaylistExpanded(playlist);
        			// Saving comes after the EXPANDED broadcast, so the status moves on to SAVING
        			// and then SAVED or ERROR_SAVING.
        			if (saveAfterProcessing) {
        				savePlaylist(playlist, filename);
        			}
        			// Nothing more to do
    				return;
            	} else {
        			setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        			broadcastError(null, oldPlaylistId);
            	}
            	return;
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistManagerStatus.SAVING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(currentPlaylist, filename);
        		return;
    		}
        }
	}

	// Load the playlist with the specified filename
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A new loader for each call, kept in the field so onStartCommand and onDestroy can cancel
		// the read in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent reading does not add to the playlist's
				// age.
				final long timestamp = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancel without failure leaves the status at LOADING; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
    				return null;
				}
				final long playlistAgeMillis = timestamp - loader.timestamp;
				// With maxAge 86,400,000, a file stamped 25 hours ago has age 90,000,000 and is
				// STALE; a stamp later than now gives a negative age and is also STALE; maxAge 0
				// or less accepts any age.
				if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistManagerStatus.STALE);
					return null;
				}
				Playlist playlist = loader.toPlaylist(this);
				setStatus(PlaylistManagerStatus.FRESH);
                // AudioService is told before the result is broadcast; currentPlaylist is set
                // later, in broadcastPlaylistLoaded, and only if no cancel was signalled.
                AudioService.onPlaylistLoaded(playlist);
				return playlist;
				} catch (FileNotFoundException e) {
					setStatus(PlaylistManagerStatus.NOT_FOUND);
		        } catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
		        }
		}
		return null;
	}

    // Attempt to save the playlist to the given file
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistManagerStatus.SAVING);
    	// The field now holds the writer, which is why onDestroy skips the loader while the status
    	// is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
        	return;
        }
		try {
			loader.write(this, filename);
			setStatus(PlaylistManagerStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// Reached only when write threw an IOException.
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	/*
	 * Shortcut and broadcast methods
	 */

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent loaded = new Intent();
			loaded.setAction(BROADCAST_PLAYLIST_LOADED);
			loaded.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so a receiver calling getCurrentPlaylist sees the new playlist.
			setCurrentPlaylist(playlist);
			loaded.putExtra(EXTRA_FILENAME, filename);
			loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(loaded);
		}
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent expanded = new Intent();
			expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expanded.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(expanded);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(saved);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the status name; the filename and playlist id are added
		// only when they are non-null.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);
	}

	private void setStatus(PlaylistManagerStatus status) {
		// In-memory version for this service; persistent version is read by the
		// static status checks
		this.status = status;
		// commit writes synchronously on the worker thread, so readStatus sees the new value as
		// soon as setStatus returns.
		writeStatus(STATUS, status);
	}

	private void writeStatus(String pref, PlaylistManagerStatus status) {
		final SharedPreferences preferences = getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}

	/*
	 * Static accessors
	 */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistManagerStatus readStatus(ContextWrapper ctxt) {
		final SharedPreferences preferences = ctxt.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			// The stored string is an enum name written by writeStatus; with no stored key the
			// result is UNKNOWN.
			return PlaylistManagerStatus.valueOf(preferences.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return PlaylistManagerStatus.UNKNOWN;
	}

	static boolean isExpanding(ContextWrapper ctxt) {
		return readStatus(ctxt) == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they work without access to the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistManagerStatus status = readStatus(ctxt);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistManagerStatus status = readStatus(ctxt);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * maxAge 0 turns the staleness check off, so any readable saved file loads.
	 */
	static Intent createLoadIntent(Context ctxt, String audioListFilename) {
		final Intent load = new Intent(ACTION_LOAD, null, ctxt, Audioplayer_1593626474_2db2fbbbc8_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, audioListFilename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

}
