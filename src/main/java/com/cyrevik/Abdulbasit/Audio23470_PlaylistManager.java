/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in the status field and in shared preferences, so the static helpers can answer from any
 * component without a service instance. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE work on, so a LOAD or a setCurrentPlaylist call has to
 * come first. A CANCEL intent is handled on the calling thread in onStartCommand and flags the
 * running storage or expander, which the worker checks once a load or expansion returns.
 */
package com.cyrevik.Abdulbasit;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23470_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives any one service instance and is shared with the static getter and
     * setter; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set from onStartCommand on the main thread and read by the worker, hence volatile; it is
     * never cleared, so once set every later LOAD and EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Storage of the current load or save, replaced at the start of each; onDestroy and a CANCEL
     * intent can set its state to CANCELLED from the main thread.
     */
    private volatile Playlist.Storage playlistStorage;
    /**
     * Set only by EXPAND and left in place afterwards, so a later LOAD on this instance also ends
     * cancelled if this expander was cancelled.
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
     * send its name, and onDestroy tests it.
     */
    private volatile PlaylistStatus status;

    public Audio23470_PlaylistManager()
    {
        super("Audio23470_PlaylistManager");
        // Only the field starts as UNKNOWN; shared preferences keep whatever an earlier instance
        // wrote until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so any readable
     * saved playlist is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.action.LOAD", null, context, Audio23470_PlaylistManager.class);
        intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads fileName into a fresh storage and builds a playlist unless the read is cancelled,
     * failed or stale. It returns null with status STALE, NOT_FOUND or ERROR_LOADING; after a
     * cancelled or failed read it returns null without touching the status, which stays LOADING as
     * the caller set it. On success it sets FRESH and hands the playlist to AudioService before
     * returning.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        playlistStorage = new Playlist.Storage();
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        try
        {
            // Taken before the read, so time spent reading does not count towards the playlist's
            // age.
            long now = System.currentTimeMillis();
            playlistStorage.read(this, fileName);
            if(!playlistStorage.isCancelled() && playlistStorage.state != Playlist.Storage.State.FAILED)
            {
                // A positive max age rejects playlists saved too long ago or in the future
                long age = now - playlistStorage.timestamp;
                // With a one-day max age of 86400000 ms, a playlist saved two days ago has age
                // 172800000 and is STALE; one stamped an hour ahead has age -3600000 and is STALE
                // too; a max age of 0 skips both tests.
                if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = new Playlist(playlistStorage, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            return playlist;
        }
        catch(FileNotFoundException notFound)
        {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException ioException)
        {
            ioException.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it answers from any context whether or not the
     * service is running; with no STATUS key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager", Context.MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS")
                ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix()
    {
        return "com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING both count here, since expansion replaces the playlist a load would
     * produce.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
     * broadcast. MODE_PRIVATE overwrites any existing file of that name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            // Set here as well because EXPAND reaches savePlaylist with status EXPANDED; the SAVE
            // action has already set it.
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.Storage(playlist);
            try
            {
                Playlist.Storage storage = playlistStorage;
                // WRITING marks the save as in progress; onDestroy leaves the storage alone while
                // status is SAVING, but a CANCEL intent sets CANCELLED on it regardless.
                storage.state = Playlist.Storage.State.WRITING;
                DataOutputStream stream = null;
                try
                {
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                    storage.write(stream);
                    storage.state = Playlist.Storage.State.DONE;
                }
                catch(IOException ioException)
                {
                    // Records the failure on the storage, then rethrows so the outer catch ends
                    // the save as ERROR_SAVING.
                    storage.state = Playlist.Storage.State.FAILED;
                    throw ioException;
                }
                finally
                {
                    // Flush and close run even after a failed write, and close even after a
                    // failed flush. An IOException from either one also ends as ERROR_SAVING.
                    if(stream != null)
                    {
                        try
                        {
                            stream.flush();
                        }
                        finally
                        {
                            stream.close();
                        }
                    }
                }
                // Reached only when opening, writing, flushing and closing all succeeded; the
                // return skips the error tail below.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException ioException)
            {
                ioException.printStackTrace();
            }
        }
        // Reached for a rejected argument or for any IOException from opening, writing, flushing
        // or closing the file.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and persists the name under STATUS with commit, which writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so every caller sets the failure status
     * first; file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast this service sends goes through this local manager, so it has to exist
        // before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A read or write in progress is marked CANCELLED when the service is destroyed, except
        // while status is SAVING, so a running save is left alone; a pending or running expander
        // is cancelled too.
        if(status != PlaylistStatus.SAVING && playlistStorage != null
                && (playlistStorage.state == Playlist.Storage.State.READING || playlistStorage.state == Playlist.Storage.State.WRITING))
            playlistStorage.state = Playlist.Storage.State.CANCELLED;
        if(playlistExpander != null
                && (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The system can pass a null intent when it restarts the service; such a call does
        // nothing.
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty file name skips loading and reports ERROR_LOADING.
            if(fileName != null && !"".equals(fileName))
            {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Any cancellation, whether the flag, the storage or an earlier expander,
                // overrides the load result and reports CANCELLED_LOADING even when a playlist was
                // read.
                if(!cancelled && (playlistStorage == null || !playlistStorage.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    // A null result is not sent as an error; the status extra (STALE, NOT_FOUND,
                    // ERROR_LOADING or a left-over LOADING) tells receivers why.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
            return;
        }
        if("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // With no current playlist the request reports ERROR_EXPANDING with neither file name
            // nor id.
            Playlist playlist = currentPlaylist;
            if(playlist != null)
            {
                String playlistId = playlist.id;
                boolean saveAfterExpanding = false;
                // Each resource id defaults to 0 when the extra is absent; the four string arrays
                // are read by these ids and passed to the expander in this order.
                int filesResId = intent.getIntExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILENAME");
                // A missing file name is null, not "", so it still sets the flag; savePlaylist
                // then rejects it with ERROR_SAVING after the expanded broadcast.
                if(!"".equals(fileName) && intent.getBooleanExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                Playlist expanded;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // A new expander per request, seeded with the playlist's id and name and
                        // then with its source, position, current track and settings.
                        playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        Playlist.Expander expander = playlistExpander;
                        expander.source = playlist.source;
                        expander.currentPosition = playlist.currentPosition;
                        expander.currentTrack = playlist.currentTrack;
                        expander.settings = playlist.settings;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                    } else
                    {
                        // Without resources nothing is expanded and the request ends as
                        // ERROR_EXPANDING.
                        expanded = null;
                    }
                }
                // Checked after expand returns, so a CANCEL that arrives during expansion discards
                // its result.
                if(playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the expanded broadcast.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers read the expanded playlist; the
                    // optional save runs only after the broadcast.
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    if(saveAfterExpanding)
                    {
                        savePlaylist(expanded, fileName);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // currentPlaylist may be null here, in which case savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILENAME"));
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker; the CANCEL intent is still queued afterwards, and onHandleIntent
        // has no branch for it.
        if(intent != null && "com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistStorage != null)
                playlistStorage.state = Playlist.Storage.State.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
