package com.cyrevik.Abdulbasit;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener and its list adapter's item-click and item-context-menu
 * listener, so the player buttons, list taps and long-press menus all arrive at methods of this
 * one instance and share its playlist, service and pending-request fields.
 */
public class Audio23470 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    /**
     * Reacts to the audio service's local broadcasts; any action is dropped when the service is
     * not on this screen's playlist, so playback started from another playlist never changes this
     * player bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) { return; }

            if ("com.cyrevik.Abdulbasit.broadcast.STATE_CHANGED".equals(action)) {
                // Get state name
                String stateName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.STATE");

                // Get arguments
                @SuppressWarnings("unused") int playerType = intent.getIntExtra("com.cyrevik.Abdulbasit.extra.PLAYER_TYPE", 0);

                // Update the current state
                AudioService.State state = AudioService.State.valueOf(stateName);
                // The state arrives as the enum constant's name and valueOf maps it back; a
                // missing name would make valueOf throw, so the service side must always send the
                // extra with this action.
                switch (state) {
                    case Stopped:
                        // onStop clears the cached seek bar, so a stop that arrives later looks
                        // the view up again before resetting it to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stop wipes a real track title but keeps the no-track placeholder, so
                        // the bar does not blank out a message that already says nothing is
                        // loaded.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                          setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlayerUi re-reads duration and position from the service and
                        // restarts the one-second progress loop, which ends by itself whenever
                        // playback is not running.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the elapsed time blinks; the Playing, Preparing and Stopped
                        // branches each call stopBlink so the time is shown steadily again.
                        startBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // The now-playing text is shown as soon as preparing begins, before
                            // the track has a duration or position to display.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Every state change redraws all rows, because row contents can depend on which
                // track the service is on and whether it plays.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }

            else if ("com.cyrevik.Abdulbasit.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's maximum, which
                    // updatePlayerUi sets from the service's duration, so the bar and the
                    // elapsed-time text stay in step.
                    int seekPosition = intent.getIntExtra("com.cyrevik.Abdulbasit.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.formatMillis(seekPosition));
                }
            }

            else if ("com.cyrevik.Abdulbasit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder; non-empty text is blanked while the
                // service is stopped and the bar shows something else, the same rule the Stopped
                // branch applies.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getPlayerState() == AudioService.State.Stopped &&
                           statusText != null &&
                           !(statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            }

            else if ("com.cyrevik.Abdulbasit.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.cyrevik.Abdulbasit.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place; any other message replaces it
                // until the next state or title broadcast.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.Abdulbasit.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.cyrevik.Abdulbasit.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs cache reconciliation once the cache service reports its file loaded, because
     * startCacheTask refuses to start while that file is still loading.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if ("com.cyrevik.Abdulbasit.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheTask();
            }
        }
    }

    /**
     * Handles the playlist manager's answers to LOAD and EXPAND requests: a loaded or expanded
     * playlist replaces the field and is pushed to the service, a missing saved file falls back to
     * expanding, and errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = false;
            if ("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: true when the service has no playlist or
                // holds one that isSamePlaylist matches with this screen's playlist, and only then
                // is the new object forced into the service below.
                isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from SharedPreferences and overwrite the ones stored in the
                // loaded file, so the user's latest shuffle and repeat choice wins over what was
                // saved.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio23470_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist keeps the service's current track where it can and
                    // leaves the service untouched when it is playing a different playlist.
                    updateServicePlaylist(playlist);
                    refreshList();
                    // The cache task can only run once a playlist exists, so it is started again
                    // now that one has arrived.
                    startCacheTask();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist to make sure it's up to date
                    savePlaylist();
                    // Setting the playlist again here, with errorCount reset, makes sure the
                    // service holds this exact object even when updateServicePlaylist returned
                    // early.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    // A restored playlist may belong to a paused session, so the elapsed-time
                    // blink resumes to match the service state.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getPlayerState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            }

            else if ("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file the manager is asked to rebuild the playlist from
                // the track resources, which answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            else if ("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED branch except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding.
                isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio23470_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    startCacheTask();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist could be read back.
                stopRefreshAnimation();
            }

            else if ("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING ends the
                // refresh animation, and every other status leaves the screen as it is.
                String status = intent.getStringExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each receiver field is non-null only while it is registered, from onStart to onStop, which
     * is how onStart avoids registering a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Last toolbar swatch color, also painted behind the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation then, and the flag is kept across recreation in the
     * saved state.
     */
    private boolean progressPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a playlist and the service are present, by
     * refreshList or onServiceConnected, which then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Null until the options menu is built and whenever the menu has no refresh item; the refresh
     * animation methods check it before use.
     */
    private MenuItem refreshMenuItem;

    /**
     * These views are looked up lazily; onStop clears seekBar and trackTitleView so they are found
     * again in the next visible session.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set by onServiceConnected and cleared only in onDestroy, so it can still be non-null after
     * onStop unbinds; serviceBound tells whether the connection is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind a second time while the first bind is pending.
     */
    private boolean serviceBindRequested = false;

    /**
     * May be swapped for the service's own copy in onServiceConnected, after which both sides
     * change the same object's current index and shuffle order.
     */
    private Playlist playlist;

    /**
     * One Toast is reused so that quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Starting colors only; applyThemeColors from onCreate replaces both, with the accent used for
     * play controls and time text and the tint for inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Created in onCreate and dereferenced without a null check by several methods, so those must
     * not run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each flag both decides whether its context-menu entry is added and guards the matching case
     * in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * Last text given to setTrackTitle, even when the view was not found; it is compared with the
     * no-track placeholder and saved across recreation.
     */
    private String statusText;

    private boolean blinkVisible = false;

    /**
     * Created on the thread that creates the activity, so work posted from task callbacks runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    // Toggles the elapsed time on and off while playback is paused
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override public void run() {
            // Applies the current visibility and then flips the flag, so successive runs
            // alternately show and hide the elapsed time.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms only while the service is playing, so the loop stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the text then shows 0:00
                    // instead of a formatted negative time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Loop
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title followed by the non-empty artist, album and
     * family in brackets, then the uri for remote items. For title T, no artist, album A and
     * family F, s becomes "T (A, F)"; with none of the three it is just "T". Without a title the
     * uri is used, or an empty string. The result is always passed through the listening_to format
     * string.
     */
    private String describeItem(AudioItem item) {
        String ret = "";
        String s = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasFamily = item.family != null && item.family.length() > 0;

                if (hasArtist || hasAlbum || hasFamily) {
                    s = item.title + " (";
                    // Commas only separate parts that exist: artist plus family alone gives "T (B,
                    // F)" with no empty slot for the album.
                    if (hasArtist) {
                        s += item.artist;
                        if (hasAlbum) {
                            s += ", " + item.album;
                        }
                        if (hasFamily) {
                            s += ", " + item.family;
                        }
                    } else {
                        if (hasAlbum) {
                            s += item.album;
                            if (hasFamily) {
                                s += ", " + item.family;
                            }
                        } else {
                            if (hasFamily) {
                                s += item.family;
                            }
                        }
                    }
                    s += ")";
                } else {
                    s = item.title;
                }

                // Remote items add their uri after a space, so the shared text carries a link the
                // receiver can open.
                if (item.isRemote()) {
                    if (s.length() > 0) { s += " "; }
                    s += item.uri;
                }
            } else {
                // Without a title there is no bracketed part; ret takes the uri, and s stays empty
                // so the check below leaves ret alone.
                if (item.uri != null && item.uri.length() > 0) {
                    ret = item.uri;
                } else {
                    ret = "";
                }
            }

            if (s.length() > 0) { ret = s; }
        } else {
            ret = "";
        }

        ret = getString(R.string.listening_to, ret);
        return ret;
    }

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; -1 until then
     * or when the class is not listed, and used for the fallback share title.
     */
    int activityIndex = -1;

    /**
     * The ringtone request waiting on a permission answer: type 1 is ringtone, 2 notification
     * sound and 3 alarm sound, and -1 in both fields means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Sets the chosen sound once external storage write permission is held. Without it, the
     * request is remembered and the permission is asked for with the type itself as the request
     * code, so onRequestPermissionsResult can tell the sound type from the code and read the track
     * from pendingIndex.
     */
    private void setRingtoneWithPermission(int type, int mediaItemIndex) {
        pendingType = type;
        pendingIndex = mediaItemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, a confirm dialog explains first; OK requests the
            // permission with pendingType as code, while Cancel, back or any other button clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio23470.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                // Both asking paths return before the reset at the end, so the pending request
                // survives until the permission answer arrives.
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
                return;
            }
        } else {
            // Permission already held: the sound is set now; a type outside 1 to 3 matches no case
            // and does nothing.
            switch (type) {
                case 1:
                    setRingtone(mediaItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(mediaItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(mediaItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }

        // Reached only on the path that acted immediately, so the request is finished and cleared.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * State for the track info dialog (2) and the progress dialog (3); onSaveInstanceState stores
     * these fields so either dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int    trackInfoScrollY;
    private View trackInfoView;
    /**
     * The item whose info is being fetched while dialog 3 is up; non-null after restore means a
     * fetch must start again.
     */
    AudioItem trackInfoItem;
    /**
     * A stream uri compared by isDifferentHtml; a stream whose uri equals it skips the metadata
     * fetch. It is volatile so a write from another thread is seen on the UI thread.
     */
    volatile String lastBadHtml;
    TrackInfoTask infoTask;

    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Asks the playlist manager's LOAD action for the saved JSON file with the given maximum age
     * in milliseconds; the answer comes back to PlaylistManagerReceiver as a LOADED or NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.action.LOAD", null, this, Audio23470_PlaylistManager.class);
        intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILENAME", "Audio23470_playlist.json");
        intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream or for an item without tags and shows dialog 2. It may
     * be called from a background task callback, so all view work is posted to the handler, and
     * the pending fetch is cleared first so dialog 3 is not restarted.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);

                    String scStatus = null;
                    // No metadata: only the item title is shown and the stream-status text is
                    // empty, which hides that section of the dialog.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        scStatus = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A current song title goes below the item title after a blank line, so
                        // the dialog shows the station name and then the song.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // streamStatus 0 selects the offline text and any other value the online
                        // text; listener counts, peak, maximum and bitrate each follow on their
                        // own line.
                        scStatus = getString(metadata.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine;

                        scStatus += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)  + newLine;
                        scStatus += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        scStatus += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        scStatus += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = scStatus;
                    // Streams carry no artist, album or year here; empty strings make
                    // refreshTrackInfoViews hide those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio23470_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate searches to find activityIndex.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen. If writing is now
     * allowed, the remembered ringtone request moves on to the storage permission step; if not, it
     * is dropped. Every result still reaches the superclass.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setRingtoneWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends the player bar buttons to the service as intents, or changes the local playlist when
     * the service is on another one.
     */
    @Override public void onClick(View v) {
        if (v == null) { return; }

        int id = v.getId();
        Intent intent;

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before PLAY, so the button starts this
                // screen's current track, or track 0 when there is no playlist.
                audioService.setPlaylist(this.playlist);
                audioService.errorCount = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cyrevik.Abdulbasit.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                // Player type 0 is the same value onStart passes when binding, so both refer to
                // the same player.
                intent.putExtra("com.cyrevik.Abdulbasit.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev) {
            // On our playlist the service moves to the previous track; otherwise only the local
            // current index moves and the list is redrawn, without starting playback.
            if (isPlayingOurPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next) {
            // Same split as previous: the service advances when it plays our playlist, otherwise
            // only the local index moves, with MANUAL as the reason.
            if (isPlayingOurPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between the two modes, reading the current mode from
            // SharedPreferences rather than from the playlist.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {
            // Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;

                default:
                    return;
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (1 to 3 match the
     * ringtone types, 4 share, 6 info, 11 to 19 download and playback) and the item id carries the
     * row position, which onContextItemSelected reads back as the track index.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; notification and alarm sounds are offered on any
            // device.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Each entry is offered where its case in onContextItemSelected can act.
                CacheItem cached = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                // current is true only for the row the service is on in this same playlist; pause,
                // stop and back-to-start depend on it.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // A queued or downloading item offers only cancel; otherwise download entries
                // appear for items not yet downloaded that are downloadable and not live streams.
                if (cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cached.downloaded && item.isDownloadable() && !item.type.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // Play is offered unless this row is the one playing right now, in which case
                // pause is offered instead.
                if (audioService != null && !(current && audioService.isPlaying())) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.menu_stop);
                }
                // Back to start applies to the current track while loaded, or to any track with a
                // saved resume position above zero.
                if (audioService != null && ((current && !audioService.isStopped()) || cached.resumePosition > 0)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_back_to_start);
                }
                // Delete is offered only when the cache reports a finished download.
                if (cached.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Runs the action chosen in the long-press menu. Item id -1 and unknown groups go to the
     * superclass; every known group returns true even when a guard skips the action, so the menu
     * counts as handled.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem selectedItem;
        Intent intent;

        switch (groupId) {
            case 6: // track info
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item is remembered and progress dialog 3 opened; onPrepareDialog
                        // then starts the fetch that fills dialog 2.
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;

            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs write-settings access, then storage permission;
                    // without the first, requestWriteSettings remembers the request and opens the
                    // settings screen.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;

            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;

            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;

            case 4: // share
                if (shareMenuEnabled) {
                    intent = null;
                    // The text comes from describeItem, with the activity title as fallback when
                    // it is empty; the send intent starts only when an item was found.
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String message = describeItem(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 11: // download, then play
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    // Only downloadable, non-live items can be downloaded, the same rule the menu
                    // used to offer this entry.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. Without FLAG_UPDATE_CURRENT,
                        // getService would otherwise return an earlier matching PendingIntent that
                        // still holds that intent's older extras. Android 12 and later refuse one
                        // with neither FLAG_IMMUTABLE nor FLAG_MUTABLE; nothing fills these in.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // PLAY intent for the audio service, carrying the track index, playlist
                        // id, manager prefix, title and a PendingIntent that reloads the saved
                        // playlist; it is wrapped below as the autoplay intent for the download.
                        Intent playIntent = new Intent("com.cyrevik.Abdulbasit.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cyrevik.Abdulbasit.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.cyrevik.Abdulbasit.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cyrevik.Abdulbasit.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cyrevik.Abdulbasit.extra.PLAYLIST_MANAGER_PREFIX", Audio23470_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyrevik.Abdulbasit.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio23470_PlaylistManager.createLoadIntent(this, "Audio23470_playlist.json");
                        playIntent.putExtra("com.cyrevik.Abdulbasit.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // getService returning null leaves nothing to start playback with, so the
                        // download is not started either.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true starts the service with the same autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.cyrevik.Abdulbasit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.Abdulbasit.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.cyrevik.Abdulbasit.extra.AUTOPLAY", true);
                            intent.putExtra("com.cyrevik.Abdulbasit.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12: // download
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Same download as above but without autoplay, so finishing it does not
                        // start playback.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(selectedItem.uri);
                        } else {
                            intent = new Intent("com.cyrevik.Abdulbasit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.Abdulbasit.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.cyrevik.Abdulbasit.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13: // cancel download
                // Cancelling needs the bound service, because the cache status is checked first
                // and only queued or downloading items are cancelled.
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = selectedItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                // The cancel goes to FileDownloader with the uri, the current time
                                // and the cache file name, sent from the cache service's own
                                // context.
                                intent = new Intent("com.cyrevik.Abdulbasit.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.cyrevik.Abdulbasit.extra.FROM_URI", uri);
                                intent.putExtra("com.cyrevik.Abdulbasit.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.cyrevik.Abdulbasit.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService(intent);
                                // An entry that no download holds (one left in the saved cache)
                                // hears no answer, so it is cancelled here.
                                if (!cacheService.isDownloading(uri)) {
                                    cacheService.setStatus(uri, CacheItem.Status.CANCELLED);
                                }
                            }
                        }
                    }
                }
                return true;

            case 14:
            case 15: // play
                // Plays the chosen row through playTrack, which also hands this playlist to the
                // service.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // pause
                // Pause and stop act only on the row that is the service's current track on this
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setContinuePlaying(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setContinuePlaying(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // The current track seeks to zero and loses its saved resume position; any other track
            // only loses its resume position, and the list is redrawn only if something changed.
            case 18: // back to the start of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setContinuePlaying(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setResumePosition(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                }
                return true;

            case 19: // delete downloaded file
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // the service to do it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                        } else {
                            intent = new Intent("com.cyrevik.Abdulbasit.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.Abdulbasit.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen: wires the player buttons and list, finds activityIndex, restores dialog
     * and menu state, and either starts a playlist load or builds the playlist from resources.
     * Services are bound later in onStart.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        Resources resources;

        boolean trackInfoWasShown = false;

        setToolbarTitle(R.string.Audio23470_activity_title);

        // The stub is replaced by the music_controls layout; when inflating returns nothing the
        // stub is hidden so no empty space is left.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause stay in fields because updatePlayPauseButtons swaps their visibility on
        // every state change.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is expected in the layout; no null check follows, and many methods later use
        // recyclerView directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Compares the full class name with the package name plus a dot plus each array entry; an
        // entry "Audio23470" gives "com.cyrevik.Abdulbasit.Audio23470" and its position becomes
        // activityIndex. No match leaves -1.
        if (activityIndex == -1) {
            resources = getResources();
            String[] activityClassNamesArray;
            String currentClassName = getClass().getName();
            String classPrefix = getPackageName() + ".";
            activityClassNamesArray = resources.getStringArray(R.array.activity_000_classes);
            int i;
            int n;
            for (i = 0, n = activityClassNamesArray.length; i < n; i++) {
                if (currentClassName.equals(classPrefix + activityClassNamesArray[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Restores what onSaveInstanceState wrote under the same keys; a pending fetch, a non-null
        // trackInfoItem, also counts as the dialog having been shown.
        if (savedInstanceState != null) {
            trackInfoWasShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWasShown;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoWasShown = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the Intent that started this activity and process it
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track to start. onServiceConnected and refreshList use and clear this
            // value. It is read on the first create only, so a recreate does not start it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Read from the starting intent on the first create only.
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; only a later path that sets it asks for track 0 to be played.
        autoPlayPending = false;

        // Only when the manager is idle does this screen choose a source: a saved or expanded
        // playlist for expandable playlists, or a fixed one built from resources.
        if (!Audio23470_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved file may be up to a day old. With 0, it always counts as too old.
                startPlaylistLoad(trackInfoWasShown ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The fixed playlist is built from four string arrays passed in the order files,
                // titles, descriptions and types, with modes from SharedPreferences and this class
                // as owner; refreshList then creates the list adapter for it.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio23470/playlist_231259_62321_23470";
                builder.source = Playlist.Builder.Source.RESOURCES;
                resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio23470_track_files),
                          resources.getStringArray(R.array.Audio23470_track_titles),
                          resources.getStringArray(R.array.Audio23470_track_descriptions),
                          resources.getStringArray(R.array.Audio23470_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is busy with an earlier request: flags are set only on a first create,
            // since a recreate restored them, and its answer will arrive at
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio23470_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent from the toolbar theme instead of a given
        // color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 a progress indicator while it is fetched; ids 2 and 3
     * must match showDialog, removeDialog and onPrepareDialog elsewhere in this class.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2: // track info
            // The view is kept in trackInfoView so refreshTrackInfoViews and onSaveInstanceState
            // can reach the dialog's text and scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so the dialog is not shown again
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case 3: // getting info for specific file
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the running fetch and drops the pending item; removeDialog
                    // makes the next showDialog(3) create the dialog afresh.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is moved to the toolbar with its own icon, or removed entirely when disabled.
        if (shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh animation asked for before the menu existed starts now that its item can be
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * The fetch is cancelled and the service reference dropped, so late callbacks find no service
     * to use.
     */
    @Override protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String alertText;
        boolean handled;

        if (id == R.id.goto_current_track) {
            // Scrolls to the service's current track only when it plays this playlist and the
            // index is valid here; otherwise a toast says there is none.
            if (isPlayingOurPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
                layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
            } else {
                alertText = getString(R.string.no_current_track);
                Toast alert = Toast.makeText(this, alertText, Toast.LENGTH_LONG);
                alert.show();
            }
            handled = true;
        }

        else if (id == R.id.shuffle_mode_off) {
            // Shuffle submenu items change the mode but leave handled false, so the item is also
            // passed to the superclass.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }

        else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }

        else if (id == R.id.repeat_mode_off) {
            // Repeat choices need a playlist; without one the item is left to the superclass and
            // the mode stays unchanged.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        }

        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        }

        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        }

        else if (id == R.id.refresh) {
            // The scroll position is saved first, then the playlist is rebuilt from resources
            // through the manager.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }

        else if (id == R.id.share) {
            String message = "";

            // While a track is loaded the share text uses the service's now-playing text, unless
            // it is the placeholder, plus the uri of a remote current item; otherwise the
            // playlist's current item is described.
            if (audioService != null && audioService.isTrackLoaded()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
            }

            // An empty message falls back to the activity's own title inside the listening_to
            // text.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ActivityTitles.getTitle(Audio23470.this, activityIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            handled = true;
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        else {
            handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved every time the screen leaves the
        // foreground.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2's views from the trackInfo fields; headings of empty fields are hidden.
     */
    void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String title = (trackInfoTitle != null
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                // A non-null but empty title also falls back to the no-title text, so the title
                // row is never blank.
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                tv.setText(title);
            }

            // Each section has a heading, a divider line and a text; all three are shown together
            // when the field has text and hidden together when it is null or empty.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after layout, when the description text has
                    // its height and the saved offset can be reached.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() { @Override public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }});
                    }
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE ); }
            }
        }
    }

    /** Clears the fields dialog 2 shows, before a new result fills them. */
    void resetTrackInfoState() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /** Forgets the fetch that just ended, so neither a cancel nor a restart repeats it. */
    void clearPendingTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Runs each time dialog 2 or 3 is shown, including after recreation. Dialog 2 is refilled from
     * the fields; dialog 3 starts a fetch for trackInfoItem, choosing stream metadata, asset tags
     * or url tags by the item's kind.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: {
            refreshTrackInfoViews();
            break;
        }

        case 3: { // getting info for specific track
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
                // case the dialog opens at once with no metadata.
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        trackInfoItem = item;

                        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataListener() {
                            @Override public void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        }, new Audio23470_TrackInfoRequestListener(this, item));

                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;

                    // One listener serves both the asset and url tasks; it fills the fields and
                    // replaces dialog 3 with dialog 2 when any tag came back.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override public void preExecute() {
                        }

                        @Override public void postExecute(final String title, final String artist, final String album, final String year, final String shoutcast, final String description, byte[] artData, boolean approximateDuration) {
                            // The fetch is over, so it is forgotten before anything else; a later
                            // cancel or saved state then does not repeat it.
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() { @Override public void run() {
                                    // If every field is null, Audio23470_ShowTrackInfoError removes
                                    // the progress dialog and says that no info can be had.
                                    if (title != null || artist != null || album != null || year != null || shoutcast != null || description != null) {
                                        removeDialog(3);
                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = shoutcast;
                                        // Tags carry no description: the item's own is shown.
                                        trackInfoDescription = description != null ? description : item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    } else {
                                        new Audio23470_ShowTrackInfoError(Audio23470.this).run();
                                    }
                                }});
                            }
                        }
                    };

                    // Asset items are read through a file descriptor; the playlist folder is
                    // prepended, so folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;

                        try {
                            String fileName = item.uri;
                            // A restored dialog can run before the playlist is back; every
                            // playlist keeps its assets in the same folder.
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (folder != null && !("".equals(folder))) {
                              fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] { afd });
                            // Returning here keeps the url task below from also starting for an
                            // asset item.
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() { @Override public void run() {
                                    dismissDialog(3);
                                    showTrackInfo(item, StreamMetadata.empty());
                                }});
                            }
                            return;
                        }
                    }

                    // Items that are neither streams nor assets are read from their uri.
                    UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[] { item.uri });
                }
            } else {
                // With no item to fetch, such as a restored dialog without one, the progress
                // dialog is simply closed.
                if (handler != null) {
                    handler.post(new Runnable() { @Override public void run() {
                        removeDialog(3);
                    }});
                }
            }

            break;
        }
        }
    }

    /**
     * Before each display of the options menu, ticks the shuffle and repeat submenu items that
     * match the modes stored in SharedPreferences.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        SubMenu subMenu;
        MenuItem menuItem;
        int id;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the OFF item so an unmatched mode still ticks one entry.
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type chosen in setRingtoneWithPermission; a grant sets that
     * sound for pendingIndex, a denial does nothing, and other codes go to the superclass. The
     * pending request is cleared in every case.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1: // ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2: // notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3: // alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override protected void onRestart() {
        super.onRestart();

        // After a restart, an expanded playlist is rebuilt and a saved one is reloaded if no more
        // than a day old.
        if (playlistExpandable) {
            // Only expandable playlists are refreshed; a fixed playlist built in onCreate is kept
            // as it is.
            AdHelper.onActivityRestart();
            // The manager's last recorded status decides: EXPANDED rebuilds, SAVED reloads the
            // file, and any other status does nothing.
            PlaylistStatus status = Audio23470_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist from the saved file
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog fields, menu flags and title under the keys onCreate reads back; the
     * scroll offset is taken from the live dialog view when it is showing.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Builds the analytics event name by lowercasing "Audio" and appending "_event", giving
     * "audio_event".
     */
    private static String getEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Connects this screen to the audio service. On connect it refreshes the player bar,
     * reconciles the two playlists and carries out any pending autoplay; on disconnect it only
     * clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a LocalBinder; the service is taken from its reference,
            // and the null checks below cover a reference that yields nothing.
            audioService = (AudioService)((LocalBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isPlayingOurPlaylist() &&
                audioService.getPlayerState() == AudioService.State.Paused) {
                startBlink();
            }

            // An empty service receives this playlist; a service already on the same playlist has
            // its object adopted here and in the adapter, so index and shuffle changes made by the
            // service show in the list; a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setContinuePlaying(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setContinuePlaying(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((AudioListAdapter)adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track asked for by the starting intent wins over the pending flag; both are
                // cleared after one play so a reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow SharedPreferences, not the service, so they match the menu ticks.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Cache service state: audioCacheService and cacheBound mirror the connection, and cacheTask
     * is the running reconciliation, at most one at a time.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheLoader cacheLoader;
    private AudioCacheTask cacheTask;

    /**
     * Connects to the cache service, makes the shared cache file current, starts merging this
     * activity's own cache file into it, and then starts reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving the one in use first
            AudioCacheService cacheService = audioCacheService;
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheFileName.equals(cacheService.currentFileName)) {
                        // With no current file the shared one is set directly; otherwise the open
                        // file is saved and closed before switching, so entries written to it are
                        // kept.
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.setCurrentFile(cacheFileName, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.closeCache(cacheService.currentFileName);
                            cacheService.setCurrentFile(cacheFileName, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(cacheFileName, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String mergeFileName = "Audio23470_cache.dat";
            // The merge runs only when that file is not already loading and is not the current
            // file, so it is neither started twice nor merged into itself.
            if (mergeFileName.length() > 0 && !AudioCacheService.isLoading(cacheService, mergeFileName)
                    && !mergeFileName.equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.cyrevik.Abdulbasit.extra.FILENAME", mergeFileName);
                intent.putExtra("com.cyrevik.Abdulbasit.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            startCacheTask();
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Runs AudioCacheTask once the playlist and the loaded cache map are both there, and not while
     * one runs. The playlist's arrival and the cache service's LOADED broadcast call it again.
     */
    private void startCacheTask() {
        // A finished task may be replaced; a pending or running one blocks a new start, so calls
        // arriving during a run do nothing.
        if (playlist != null && audioCacheService != null && !AudioCacheService.isLoading(audioCacheService, audioCacheService.currentFileName)
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new AudioCacheTask();
            // The task reads the activity's fields from its background thread, so it is given this
            // instance before execute.
            cacheTask.activity = Audio23470.this;
            cacheTask.execute();
        }
    }

    /**
     * Sets the shuffle mode on this screen's playlist and on the service's, keeps their shuffle
     * orders equal where possible, updates the icon, stores the mode and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copies this playlist's order when sizes match, or when it has no
                // items: with five items shuffled to [3, 0, 4, 1, 2] and five in the service it
                // plays the same order, but with six items it shuffles on its own.
                if (playlist != null && playlist.shuffleOrder != null &&
                    (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored with commit, which writes synchronously, so getShuffleMode reads the new value at
        // once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the accent; off and any other mode
     * restore the shuffle icon in the duller tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, updates the icon, stores the
     * mode and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat-one uses its own icon; all-tracks and off share the plain repeat icon, with
     * all-tracks ending up accent-tinted and off tint-colored.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OK and Cancel report to the same listener, which tells them apart by the button constant;
     * back or touching outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);

        // Cancel button, reported to the same listener
        alert.setNegativeButton(android.R.string.cancel, listener);

        alert.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause appears only when show is true and the
     * service plays this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean playing = false;

        if (show) {
            if (isPlayingOurPlaylist()) {
                playing = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri counts as not different, so it never starts a stream metadata fetch.
     */
    private boolean isDifferentHtml(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound and the path it gives for the file name exists on
     * disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Track index from the starting intent to play once the service is ready; -1 means none.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Binds both services and registers the four local receivers, then refreshes the player bar
     * from whatever service reference is held.
     */
    @Override protected void onStart() {
        super.onStart();

        // Get the audio player mode
        playerMode = PodcastPreferences.getPlayerMode(this);

        Intent intent;

        // Initialize the service and bind
        if (!serviceBound && !serviceBindRequested) {
            // Marked before binding so a second onStart or playTrack does not bind again while
            // this connection is pending.
            serviceBindRequested = true;
            intent = new Intent("com.cyrevik.Abdulbasit.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.Abdulbasit.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so downloads outlive this screen
        if (!cacheBound) {
            // cacheBound is taken from bindService's return, before the connection arrives, so a
            // failed bind is retried on the next start.
            intent = new Intent("com.cyrevik.Abdulbasit.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(intent);
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the audio service receiver
        if (audioServiceReceiver == null) {
            // Every audio service action handled by AudioServiceReceiver is listed here; an action
            // left out would never reach it.
            IntentFilter filter = new IntentFilter("com.cyrevik.Abdulbasit.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.Abdulbasit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.Abdulbasit.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.Abdulbasit.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.Abdulbasit.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register the set ringtone service receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.Abdulbasit.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.Abdulbasit.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register the playlist manager receiver
        if (playlistReceiver == null) {
            // The saved action is registered too, though the receiver has no branch for it.
            IntentFilter filter = new IntentFilter("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Register the cache service receiver
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.Abdulbasit.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        updatePlayerUi();
    }

    @Override protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio23470_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Reconciliation needs both services, which are unbound below, so a running task is
        // cancelled first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting to connect is released too.
        if (serviceBound || serviceBindRequested) {
            // Unbinding also covers a bind still pending, and both flags are cleared so onStart
            // binds afresh.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Cached views are cleared so the next session looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The pause blink ends with the screen; onServiceConnected starts it again after onStart.
        stopBlink();
    }

    /**
     * -1 means the swatch has no toolbar color; the controls keep their background but colors are
     * still reapplied with the given text color.
     */
    @Override protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override protected void onUserLeaveHint() {}

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The title is recorded even when the view is missing, so it can be saved and compared with
     * the placeholder later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast shows the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets the accent from the given color, or from the toolbar theme's text color when -1,
     * derives the secondary tint from the toolbar theme, and paints the player bar; the shuffle
     * and repeat indicators get the tint, all else the accent.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = newColor;
        }

        // The tint equals the accent unless the toolbar theme supplies a secondary text color.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid and the item
     * is not a live stream, and for ringtones that the device has telephony; each failure shows a
     * toast, and otherwise SetRingtoneService does the work.
     */
    private void setRingtone(int mediaFileIndex, int type) {
        String state = Environment.getExternalStorageState();
        // The type must be one of the three RingtoneManager types, since getRingtoneTypeName
        // throws for any other before any check runs.
        String typeName = getRingtoneTypeName(type);

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), duration).show();
        } else if (playlist == null) {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, R.string.error_no_playlist, duration).show();
        } else {
            AudioItem item = playlist.isValidIndex(mediaFileIndex) ? playlist.getItem(mediaFileIndex) : null;
            if (item == null) {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
            } else if (item.type.isLiveStream()) {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), duration).show();
            } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.cyrevik.Abdulbasit.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.cyrevik.Abdulbasit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.cyrevik.Abdulbasit.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int idRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:       idRes = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:   idRes = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:          idRes = R.string.alarm_sound; break;
            default:                                  throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(idRes);
    }

    /**
     * Shared by name with other screens using the same file, unlike getPreferences used for list
     * position, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyrevik.Abdulbasit.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * The stored mode wins and defaults to OFF; the playlist, service and OFF fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored mode, defaulting to SEQUENTIAL, with the fallbacks
     * used only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in this activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) { index = 0; }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this screen's; false
     * without a service or playlist.
     */
    private boolean isPlayingOurPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Below Android 6.0 no runtime write-settings grant exists, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * A missing TelephonyManager counts as available; only a phone type of NONE makes it false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the request and asks to open this app's write-settings page; its result returns to
     * onActivityResult with code 50, while declining clears the request.
     */
    private void requestWriteSettings(int type, int mediaItemIndex) {
        pendingType = type;
        pendingIndex = mediaItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.cyrevik.Abdulbasit"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Without the menu item the animation is deferred through progressPending, which
     * onCreateOptionsMenu checks once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Brings the player bar in line with the service: disabled and reset when the service is
     * absent or on another playlist, otherwise duration, position, title and buttons from the
     * service, with the progress loop restarted while playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !this.isPlayingOurPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) { adapter.notifyDataSetChanged(); }
            } else {
                seekBar.setEnabled(true);

                // Update the display
                if (audioService.isTrackLoaded()) {
                    // The maximum is the track duration, so progress values from the service and
                    // user seeks share one scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown or it shows the placeholder,
                    // so a newer text from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                             statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    setTotalTime(totalDuration != -1
                            ? TimeFormat.formatMillis(totalDuration)
                            : "0:00");

                    if (audioService.isPlaying()) {
                        // Loop
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Installed on every call; only changes made by the user seek, and the service is
                // moved only when it plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Update the seek position in the service
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update the display
                            setCurrentTime(TimeFormat.formatMillis(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override public void onStopTrackingTouch(SeekBar seekbar) {}
                });

                // The buttons follow the service's playing state after the bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager's static current playlist is set before the SAVE intent is sent, so the manager
     * has the playlist to write when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.action.SAVE", null, this, Audio23470_PlaylistManager.class);
        intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILENAME", "Audio23470_playlist.json");
        Audio23470_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Points the adapter at the current playlist, creating it the first time, scrolls to the saved
     * row and performs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay happens only when the service is stopped, or paused on another
                // playlist; a session paused on this playlist is left to resume by hand.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is consumed whether or not it played, so it cannot start
                // later by surprise.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so autoPlayPending is already false and needs no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands the new playlist to the service, keeping the track the service is on as current
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service has a playlist, newPlaylist's current index is moved to the track the
        // service is on and its player state copied; the service then receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                boolean same = true;
                // Compares this screen's playlist, not newPlaylist, with the service's field by
                // field; the same object counts as same without checking.
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        Playlist other = playlist;
                        if (!ObjectUtils.equal(servicePlaylist.ownerClassName, other.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.id, other.id)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, other.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.folder, other.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, other.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.name, other.name)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.source, other.source)
                                || !ObjectUtils.equal(servicePlaylist.items, other.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    // The service is on another playlist, so it keeps its own and nothing is
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item being
                    // played; otherwise the item is searched for in newPlaylist.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                // First by equals, then by uri ignoring case: a service playing
                                // "A.mp3" with "a.mp3" at position 2 of the new list gives index
                                // 2.
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A track that cannot be found leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Posts the timer's runnable after its interval and marks it running, so a second call while
     * running posts nothing more.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            RepeatingTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlink() {
        // Acts only once the elapsed-time view has been looked up; it removes the posted runnable
        // and leaves the time visible.
        if (blinkTimer != null && currentTimeView != null) {
            RepeatingTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resources and save it; the skeleton
     * built here is a local variable with id, modes and owner, and the field is replaced only when
     * PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio23470_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.id = "Audio23470/playlist_231259_62321_23470";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();

        // The skeleton is handed over statically before the intent is sent, so the manager has it
        // when the EXPAND action is handled.
        Audio23470_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23470_track_files);
        intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23470_track_titles);
        intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23470_track_descriptions);
        intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23470_track_types);
        intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.FILENAME", "Audio23470_playlist.json");
        intent.putExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override public void onItemClicked(int position) {
        // Negative positions are ignored; any other tap plays that row.
        if (position < 0) { return; }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes trackIndex current, hands this playlist to the service and asks it to play that track.
     * The item is read from the adapter's playlist, and nothing happens without one or without a
     * service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setContinuePlaying(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cyrevik.Abdulbasit.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Cleared so the next title update looks the view up again.
                trackTitleView = null;

                // When the service is not bound yet, the same PLAY intent is used to bind, and
                // updatePlayerUi runs once the connection arrives.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player
    final class AudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheTask before execute; the task reads the activity's playlist and
         * services from its background thread.
         */
        Audio23470 activity;

        @Override protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing can be reconciled without both a playlist and the cache service, so the task
            // returns false.
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage counts as available, because only file existence is checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean downloadAllowed = DownloadPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The current item is taken from the service only when it plays this playlist;
                    // otherwise an empty item stands in.
                    boolean playingOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingOurPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.emptyItem();
                    }
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean isCurrent;
                            if (currentItem != null && listItem.uri != null && currentItem.uri != null) {
                                // Uris are normalized and compared ignoring case, so small
                                // spelling differences in the same address still mark the current
                                // row.
                                isCurrent = AudioItem.normalizeUri(listItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A download whose file is gone is unpinned; a DOWNLOADED status
                                // not yet marked downloaded is pinned if its file exists, or reset
                                // to NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are requested again when downloads are allowed,
                                // again only for downloadable non-live items.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(listItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingOurPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING status left on a row the service is
                                    // not playing here becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its status unchanged.
                            if (playingOurPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; rows whose file matches their
                    // status are skipped by continue, so changed is set only for rows actually
                    // fixed.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any cache entry was changed, which is what makes onPostExecute redraw the
            // list.
            return changed;
        }

        @Override protected final void onCancelled() {}

        @Override protected final void onPostExecute(Boolean changed) {
            // A cancelled task or one without changes leaves the list alone; otherwise every row
            // is redrawn.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
