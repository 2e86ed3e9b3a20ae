/*
 * Shows one playlist of tracks in a RecyclerView under a row of player controls, and drives
 * playback through a bound AudioService while an AudioCacheService tracks downloaded and cached
 * copies. onStart binds both services and registers local broadcast receivers; onStop saves,
 * cancels background work, unbinds and unregisters, so every service call must tolerate a null or
 * stale reference. The playlist is either built from resource arrays or loaded and expanded by
 * Audio588017_PlaylistManager, whose results arrive as broadcasts. Shuffle and repeat modes live
 * in shared preferences and are pushed into both this activity's playlist and the service's.
 * Playback broadcasts only change the screen when isPlayingThisPlaylist holds.
 */
package com.quariria.songs.bryou;

import android.Manifest;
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
 * Acts as the click listener for the control buttons and as the row-selection and context-menu
 * listener for PlaylistAdapter. The playlist index of a row travels as the menu item id, from
 * onCreateItemContextMenu to onContextItemSelected.
 */
public class Audio588017 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Stays -1 until onCreate finds this class in R.array.activity_000_classes.
     * ActivityTitles.getTitle reads it when share text falls back to the activity title.
     */
    int activityIndex = -1;
    private boolean retainingConfig;

    /**
     * Request code of a set-sound action that is waiting for a permission, or -1 for none: 1 is
     * ringtone, 2 notification sound, 3 alarm. It also serves as the permission request code, so
     * onRequestPermissionsResult can map it back to a sound type.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the track to set, not a RingtoneManager
     * type. performSetSound receives it as its position argument. It is -1 when no request is
     * pending.
     */
    private int pendingSoundType = -1;

    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    private static boolean sDefaultEnabled = true;

    /**
     * @return the analytics event type for this program.
     */
    private final static String getEventName() {
        // Builds "audio_event" by lower-casing the word and joining the parts with an underscore.
        return "Audio".toLowerCase() +
                '_' +
                "event";
    }

    /**
     * Static, so every instance of this activity shares one resolver. isParentReachable asks it
     * about the "material" key.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // onCreate scans this same array to work out activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Holds the last toolbar swatch colour that was not -1. onToolbarSwatchReady also paints the
     * music_controls background with it.
     */
    private int toolbarColor;

    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. It is captured in
     * onSaveInstanceState while that dialog is showing and restored in onCreate.
     * setStreamTrackInfo's caller resets it to 0 for fresh info, and onPrepareDialog scrolls back
     * to it in a posted runnable.
     */
    int trackInfoScrollY;

    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. Several
     * places compare it with R.string.no_track to decide whether to overwrite or blank the title,
     * and it survives recreation under "StatusText".
     */
    private String statusText;

    /**
     * Turns one of the three RingtoneManager types into a label for toast messages. Any other
     * value throws IllegalArgumentException, so callers must pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created once by showToast and then reused, so a new shuffle or repeat message replaces the
     * text of the toast on screen instead of queuing a second toast.
     */
    private Toast toast = null;

    /**
     * applyToolbarColors overwrites both colours in onCreate and again when a swatch arrives.
     * accentColor paints the transport buttons, times and title, and marks shuffle or repeat as
     * on. tintColor paints the shuffle and repeat indicators in their off state.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested is true from the bindService call until onStop. Together they stop onStart
     * from binding twice and tell onStop whether there is anything to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These four flags gate both the context-menu entries offered and the handling in
     * onContextItemSelected; a disabled action is offered by neither.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
     * false, it removes the item.
     */
    private boolean shareVisible = true;

    /**
     * The blinker shows or hides currentTimeView from this flag and then flips it, so consecutive
     * ticks alternate between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * True while the track-info dialog (id 2) should be up. It is set by showStreamTrackInfo and
     * cleared by the OK button or a cancel. It is saved across recreation, and while it is set
     * onCreate loads the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The track whose details are being fetched for the progress dialog (id 3). It is set before
     * showDialog(3) and cleared when results are shown, when loading fails, when the dialog is
     * cancelled, or in onDestroy. It is parcelled on save so a recreated activity can issue the
     * request again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * This activity's playlist. onServiceConnected swaps in the service's own instance when the
     * two match, and the playlist-manager broadcasts replace it with the manager's current
     * playlist.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Fields for the track-info dialog, filled by setStreamTrackInfo and read by onPrepareDialog
     * case 2. A null or empty field hides that row together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;

    /**
     * Keeps the refresh action in the options menu. onCreate sets it when the playlist comes from
     * a saved file rather than straight from resources.
     */
    private boolean needRefresh;

    private AudioCacheApi cacheState;

    /**
     * True when a saved playlist exists. It controls whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * The fetch that backs the progress dialog. The dialog's cancel listener and onDestroy cancel
     * it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the live stream whose info fetch last failed. isNewBadHtml compares against it so
     * that stream is not queried again, and it survives recreation under "LastBad7Html". The
     * volatile modifier makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created during construction on the main thread, so runnables posted here run on the UI
     * thread; the track-info callbacks rely on that to show dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is played once by
     * whichever of onServiceConnected or refreshPlaylistAdapter first sees both a playlist and the
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;

    /**
     * When true, the first of onServiceConnected or refreshPlaylistAdapter that has both a
     * playlist and the service starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean pendingAutoRefresh;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceRef, and its get() result is
            // null-checked below before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the blinking check so the seek bar, times and buttons already reflect
            // the service's state.
            refreshPlayerUi();

            // A paused player on this playlist makes the current time blink, matching what
            // AudioServiceReceiver does for a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState playerState = audioService.getPlayerState();
                if (playerState == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            // Associate our stored playlist with the audio service's playlist.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service adopts this playlist. A matching one is adopted here instead,
                // so both sides share one object (current index, shuffle order) and the adapter is
                // pointed at it. Any other playlist is left to keep playing untouched.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setNeedsReload(false);
                } else if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playIndex = 0;
                    audioService.setNeedsReload(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // autoPlayTrack wins over pendingAutoRefresh. Both are cleared after use so a
                // later refreshPlaylistAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoRefresh = false;
                } else if (pendingAutoRefresh) {
                    playTrackAt(0);
                    pendingAutoRefresh = false;
                }
            }

            // Re-reads the modes now that the service is bound, because with no preferences the
            // getters fall back to the service's stored modes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioService audioService;

    /**
     * Makes "audio_cache.dat" the cache service's current file. When another file is current, its
     * map is handed to putCacheMap and saved under its own name before switching. When no file is
     * named, the switch passes true; when no cache is loaded yet, it passes false.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            {
                String filename = "audio_cache.dat";
                if (filename.length() > 0) {
                    if (audioCacheService.cache != null) {
                        if (!filename.equals(audioCacheService.currentFile)) {
                            // Switching caches: save the old one before loading the new one.
                            if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                                audioCacheService.setCurrentFile(filename, true);
                            } else {
                                AudioCacheService.putCacheMap(audioCacheService.currentFile, audioCacheService.cache);
                                audioCacheService.startSave(audioCacheService.currentFile);
                                audioCacheService.setCurrentFile(filename, false);
                            }
                        }
                    } else {
                        audioCacheService.setCurrentFile(filename, false);
                    }
                }
            }
            {
                // Unless the cache service has marked it as not found or it is already current,
                // asks AudioCacheLoader to merge this activity's own cache file into the current
                // cache, with MERGE_AND_DELETE set.
                String filename = "Audio588017_cache.dat";
                if (filename.length() > 0
                        && !AudioCacheService.isMarkedNotFound(audioCacheService, filename)
                        && !filename.equals(audioCacheService.currentFile)) {
                    // Merge this activity's cache file into the current cache.
                    Intent loadIntent =
                            new Intent(audioCacheService, AudioCacheLoader.class);
                    loadIntent.putExtra("com.quariria.songs.bryou.extra.FILENAME",
                            filename);
                    loadIntent.putExtra("com.quariria.songs.bryou.extra.MERGE_AND_DELETE",
                            true);
                    audioCacheService.startService(loadIntent);
                }
            }
            // The task must receive the activity before execute, because doInBackground reads the
            // activity's playlist and services directly.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio588017.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label from blinkVisible and then flips the flag.
     * startBlinking and stopBlinking schedule and cancel the ticks through the Blinker's own
     * handler.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms only while the service reports isPlaying. The chain ends on the first tick after playback
     * stops, or once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar still receives it, but the
                    // label shows "0:00" instead of a formatted -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // If we're still playing, update the progress
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for sharing. A title with artist "A", no album and year
     * "1999" gives "Song (A, 1999)". A shareable item then gets its uri appended after a space. An
     * item without a title uses its uri alone, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;
                String artist = item.artist;
                boolean haveArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean haveAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean haveYear = year != null && year.length() > 0;
                // Only the parts that are present go in the parentheses, and parts after the first
                // are joined by ", ". With no artist, album or year, no parentheses are added.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio588017_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Negative indices are ignored; any other index starts that track through playTrackAt.
     */
    @Override
    public void onItemSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries whose group id names the action (6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and whose item id is the row's playlist index, which onContextItemSelected
     * reads back. Out-of-range indices or a missing playlist add nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.trackAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Item special actions to be placed first.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If this device supports telephony, add ringtone.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. The permission is rechecked rather than read from
     * responseCode; if it was granted, the stored request resumes through requestSetSound, and
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        requestSetSound(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks each playlist track against the cache service on a background thread, after the cache
     * service connects. doInBackground returns whether any entry was changed, and onPostExecute
     * then refreshes the list. It reads the activity's fields from the worker thread and checks
     * isCancelled in each loop pass so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio588017 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage counts as available when mounted read-only too, because these checks
                // only test that cached files exist.
                String state = Environment.getExternalStorageState();
                boolean externalAvailable =
                        Environment.MEDIA_MOUNTED.equals(state) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean downloadsAllowed = NetworkState.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    // If the service has a different playlist, no track is current.
                    boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.trackAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = false;
                            // A track is current when both uris are non-null and match ignoring
                            // case after AudioItem.normalizeUrl, so two spellings of the same
                            // address still match.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                String canonicalUri = AudioItem.normalizeUrl(item.uri);
                                String canonicalCurrentUri = AudioItem.normalizeUrl(currentItem.uri);
                                isCurrentTrack = canonicalUri.equalsIgnoreCase(canonicalCurrentUri);
                            }
                            // Only tracks with a cache entry are reconciled. A pinned entry whose
                            // file is missing is unpinned, and a DOWNLOADED entry is pinned if its
                            // file exists or reset to NONE if not; either way that marks a change.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item whose file is gone loses its pin.
                                if (cacheItem.pinned) {
                                    if (!(externalAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                // A downloaded item is pinned if its file exists, otherwise reset to NONE.
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (externalAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads if the network allows it.
                                CacheItem.Status itemState = cacheItem.state;
                                if (downloadsAllowed && itemState == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((itemState == CacheItem.Status.PLAYING || itemState == CacheItem.Status.STREAMING)
                                        && (!playlistIsCurrent || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not the track had a cache entry. The current track's
                            // state is written from the service: playing and streaming gives
                            // STREAMING, playing otherwise gives PLAYING, and paused gives PAUSED.
                            // Any other state skips the track without marking a change.
                            if (playlistIsCurrent && isCurrentTrack) {
                                CacheItem.Status currentState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        currentState = CacheItem.Status.STREAMING;
                                    } else {
                                        currentState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentState = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, currentState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No service: only check pinned and downloaded items.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.trackAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (externalAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // onStop cancels the task, so a cancelled run leaves the adapter untouched.
            if (isCancelled()) {
                return;
            }
            if (result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quariria.songs.bryou.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.quariria.songs.bryou.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped unless the service's playlist matches this one, so a different
     * playlist playing in the service does not disturb this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.quariria.songs.bryou.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.quariria.songs.bryou.extra.STATE");
                // PlayerState.valueOf throws IllegalArgumentException when the STATE extra names
                // no constant and NullPointerException when the extra is missing.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the incoming track's title, switches to the pause button,
                    // stops blinking and rewinds the bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A track title is blanked on stop, but a no-track message already showing
                        // is left as it is.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi rereads duration and position and restarts the progress
                        // updater for the new playback.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quariria.songs.bryou.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekTo = intent.getIntExtra("com.quariria.songs.bryou.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormat.format(seekTo));
                }
            } else if ("com.quariria.songs.bryou.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.quariria.songs.bryou.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. While stopped, any text other than
                // the no-track string is blanked, which keeps this broadcast in step with the
                // Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.quariria.songs.bryou.broadcast.TRACK_CHANGED".equals(action)) {
                // The state change handles a change of track.
            } else if ("com.quariria.songs.bryou.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.quariria.songs.bryou.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitleText(errorMsg);
                }
            }
        }
    }

    /**
     * Receives the results of the LOAD and EXPAND requests sent by loadPlaylistService and
     * expandPlaylist, and adopts the manager's current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // By Java precedence this is "service missing, or service playlist non-null and
                // different". So updateService is true when the service has no playlist or one
                // matching ours; a service playing another playlist keeps it.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Modes are read before the playlist is replaced, so the saved preferences (or the
                // old playlist as fallback) carry over to the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio588017_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded playlist is saved here. Expansion asks the manager to save via
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }

                    // Ensure Player's ui is updated too.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getPlayerState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
                return;
            }

            if ("com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand a new playlist if one is not yet loaded.
                expandPlaylist();
                return;
            }

            if ("com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio588017_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                }
                // The refresh spinner stops even when the manager returned no playlist.
                hideRefreshItem();
                return;
            }

            if ("com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.quariria.songs.bryou.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status extra does not name a
                    // LoadStatus constant.
                    LoadStatus status = LoadStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // Only an expansion error changes the screen, by stopping the refresh
                            // spinner; load and save errors are ignored.
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // this.playlist is compared with the service's playlist field by field; identical
                // instances, or all listed fields equal, count as the same. Only when they differ
                // is the service's current track located within newPlaylist.
                Playlist.clearCache();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // A null current playlist fails instanceof and is therefore treated as
                    // different.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode) ||
                            !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId) ||
                            !ObjectUtils.equal(servicePlaylist.sourceKey, current.sourceKey) ||
                            !ObjectUtils.equal(servicePlaylist.folderPath, current.folderPath) ||
                            !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) ||
                            !ObjectUtils.equal(servicePlaylist.sourceUri, current.sourceUri) ||
                            !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) ||
                            !ObjectUtils.equal(servicePlaylist.startIndex, current.startIndex) ||
                            !ObjectUtils.equal(servicePlaylist.tracks, current.tracks) ||
                            !ObjectUtils.equal(servicePlaylist.shuffledTracks, current.shuffledTracks)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playing something that does not match newPlaylist returns early
                    // and is left alone.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the indexed track data matches, we are there.
                    int currentKeyIndex = servicePlaylist.getCurrentIndex();
                    if (currentKeyIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.trackAt(currentKeyIndex),
                                    audioService.getCurrentItem())) {
                        currentKeyIndex = -1;
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            if (newPlaylist.tracks != null) {
                                for (int i = 0, n = newPlaylist.tracks.size(); i < n; i++) {
                                    if (currentTrack.equals(newPlaylist.tracks.get(i))) {
                                        currentKeyIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentKeyIndex == -1) {
                                // Fall back to matching the track's uri.
                                String uri = currentTrack.uri;
                                if (newPlaylist.tracks != null && uri != null) {
                                    for (int i = 0, n = newPlaylist.tracks.size(); i < n; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.tracks.get(i).uri)) {
                                            currentKeyIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still -1, or out of range for newPlaylist, leaves newPlaylist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentKeyIndex)) {
                        newPlaylist.setCurrentIndex(currentKeyIndex);
                    }
                }

                servicePlaylist.playerState = audioService.getPlayerState();
            }
            // Reached whenever the service and newPlaylist exist, except after the early return
            // above; the service then restarts from playIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playIndex = 0;
        }
    }

    /**
     * From API 23 on, changing system sounds needs the user's WRITE_SETTINGS grant; on earlier
     * versions this returns true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager is treated as having a radio. Only PHONE_TYPE_NONE counts as no
     * phone radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings page for this
     * package with request code 50, which onActivityResult handles; the negative button or a
     * cancel clears the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quariria.songs.bryou"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Without storage permission, the request stays stored and the permission is requested under
     * the same code (1, 2 or 3) so onRequestPermissionsResult can resume it. With the permission,
     * the sound is set at once and the stored request is cleared.
     */
    private void requestSetSound(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio588017.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Maps request codes to RingtoneManager types; soundType here is the track index. Any
            // other code sets nothing.
            switch (requestCode) {
                case 1:
                    performSetSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    performSetSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    performSetSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillis is 0 when onCreate
     * is restoring track info, and a day otherwise or from onRestart.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent loadIntent =
            new Intent("com.quariria.songs.bryou.Audio588017.PlaylistManager.action.LOAD", null, Audio588017.this,
                    Audio588017_PlaylistManager.class);
        loadIntent.putExtra("com.quariria.songs.bryou.PlaylistManager.extra.FILENAME",
                "Audio588017_playlist.json");
        loadIntent.putExtra("com.quariria.songs.bryou.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private boolean isNewBadHtml(String uri) {
        // A null uri counts as not new, so a live item without a uri goes straight to empty stream
        // info.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty path whose cache-relative file exists.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    @Override
    public void onClick(View item) {
        if (item == null) {
            return;
        }
        switch (item.getId()) {
            case R.id.play:
                // Play hands this playlist to the service, replacing whatever it had, and starts
                // at the playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    Intent playIntent =
                        new Intent(audioService.getPlayAction(), null,
                                Audio588017.this, audioService.getClass());
                    playIntent.putExtra("com.quariria.songs.bryou.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.quariria.songs.bryou.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null,
                                Audio588017.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                                Audio588017.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null,
                                Audio588017.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio588017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(), null,
                                Audio588017.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio588017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Only SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap moves one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem itemSelected) {
        // itemId is the playlist index stored by onCreateItemContextMenu; -1 marks an item that
        // did not come from a row.
        int itemId = itemSelected.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(itemSelected);
        }
        int groupId = itemSelected.getGroupId();
        // Track info stores the item and opens the progress dialog; onPrepareDialog case 3 then
        // starts the fetch.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.trackAt(itemId);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Any case below that breaks out of the switch reaches the final return true, so the item
        // is consumed even when nothing was done.
        switch (groupId) {
            case 1:
                // Goes straight to requestSetSound once system settings are writable; otherwise it
                // asks for write-settings access first and resumes through onActivityResult. The
                // same pattern repeats for groups 2 and 3.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    // Shares the built text as plain text. With no playlist or no item, a toast is
                    // shown and nothing is shared.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.trackAt(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    ActivityTitles.getTitle(this, activityIndex)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 11: {
                // Download the track, then play it.
                if (playlist == null)
                    break;
                AudioItem item = playlist.trackAt(itemId);
                if (item == null || !item.isDownloadable() || item.source.isLive())
                    break;
                // Downloads the track and then plays it. The PLAY intent for AudioService carries
                // the index, playlist id, manager action prefix and title, and is wrapped in a
                // PendingIntent for the cache service to fire when the download completes. Fresh
                // NotificationIds request codes keep these PendingIntents from being merged with
                // earlier ones.
                int transferId = NotificationIds.nextId();
                Playlist transferPlaylist = playlist;
                String title = item.title;
                Intent playIntent =
                    new Intent("com.quariria.songs.bryou.audio.action.PLAY", null,
                        Audio588017.this, AudioService.class);
                playIntent.putExtra("com.quariria.songs.bryou.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.quariria.songs.bryou.extra.PLAYER_TYPE", 0);
                if (transferPlaylist != null) {
                    playIntent.putExtra("com.quariria.songs.bryou.extra.PLAYLIST_ID", transferPlaylist.playlistId);
                }
                playIntent.putExtra("com.quariria.songs.bryou.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio588017_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.quariria.songs.bryou.extra.TITLE", title);
                }
                // A second PendingIntent loads "Audio588017_playlist.json" through the manager, so
                // the play request carries a way to load this playlist.
                Intent loadIntent =
                    Audio588017_PlaylistManager.createLoadIntent(Audio588017.this,
                            "Audio588017_playlist.json");
                PendingIntent loadPlayIntent =
                    PendingIntent.getService(Audio588017.this, NotificationIds.nextId(),
                                             loadIntent, 0);
                playIntent.putExtra("com.quariria.songs.bryou.extra.PLAYLIST_LOAD_INTENT", loadPlayIntent);
                PendingIntent playPendingIntent = PendingIntent.getService(
                    this, transferId, playIntent, 0);
                if (playPendingIntent == null) {
                    Toast.makeText(Audio588017.this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service downloads directly; otherwise the same request goes out as
                // a DOWNLOAD intent with AUTOPLAY and the pending play intent.
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(item.uri, false, true, playPendingIntent);
                } else {
                    Intent downloadIntent =
                        new Intent("com.quariria.songs.bryou.AudioCache.action.DOWNLOAD", null,
                                Audio588017.this.getApplicationContext(),
                                AudioCacheService.class);
                    downloadIntent.putExtra("com.quariria.songs.bryou.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.quariria.songs.bryou.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.quariria.songs.bryou.extra.AUTOPLAY_INTENT",
                            playPendingIntent);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 12: {
                // Download the track.
                if (playlist == null)
                    break;
                AudioItem audioItem = playlist.trackAt(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive())
                    break;
                // Download only: uses the bound service, or a DOWNLOAD intent with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(audioItem.uri);
                } else {
                    Intent downloadIntent =
                        new Intent("com.quariria.songs.bryou.AudioCache.action.DOWNLOAD", null,
                                   Audio588017.this.getApplicationContext(),
                                   AudioCacheService.class);
                    downloadIntent.putExtra("com.quariria.songs.bryou.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.quariria.songs.bryou.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }

            case 13: {
                // Cancel a queued or running download.
                if (playlist == null || audioCacheService == null)
                    break;
                AudioItem item = playlist.trackAt(itemId);
                if (item == null) {
                    break;
                }
                String uri = item.uri;
                if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                    CacheItem.Status itemState = audioCacheService.cache.getState(uri);
                    // Only a QUEUED or DOWNLOADING entry can be cancelled. FileDownloader receives
                    // the uri, the current time and the current cache file name.
                    if (itemState == CacheItem.Status.QUEUED
                            || itemState == CacheItem.Status.DOWNLOADING) {
                        Intent intent =
                            new Intent("com.quariria.songs.bryou.FileDownloader.action.CANCEL", null,
                                       audioCacheService.getApplicationContext(),
                                       FileDownloader.class);
                        intent.putExtra("com.quariria.songs.bryou.extra.FROM_URI", uri);
                        intent.putExtra("com.quariria.songs.bryou.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra("com.quariria.songs.bryou.extra.AUDIO_CACHE_FILENAME",
                                audioCacheService.currentFile);
                        audioCacheService.startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: {
                // Pause the current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playIndex = 0;
                    audioService.setNeedsReload(false);
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null,
                            Audio588017.this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }

            case 17: {
                // Stop the current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playIndex = 0;
                    audioService.setNeedsReload(false);
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                                Audio588017.this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }

            case 18: {
                // Restart the track from the beginning.
                if (audioService == null || playlist == null)
                    break;
                boolean reset = false;
                // For the current track, the service seeks to 0 and the stored progress is reset.
                // Any other track only gets its stored progress reset, so it next plays from the
                // start.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playIndex = 0;
                    audioService.setNeedsReload(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
                    }
                    reset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
                    reset = true;
                }
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }

            case 19: {
                // Delete the downloaded file.
                if (playlist == null)
                    break;
                AudioItem item = playlist.trackAt(itemId);
                if (item == null) {
                    break;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(item.uri);
                } else {
                    Intent deleteIntent =
                        new Intent("com.quariria.songs.bryou.AudioCache.action.DELETE", null,
                                   Audio588017.this.getApplicationContext(),
                                   AudioCacheService.class);
                    deleteIntent.putExtra("com.quariria.songs.bryou.extra.FROM_URI", item.uri);
                    startService(deleteIntent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(itemSelected);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio588017_activity_title);
        // View.NO_ID keeps the id that the inflated controls set in their own layout. A null
        // inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The controls must be inflated before the button lookups below, because the buttons
            // live in the inflated layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size is set before the layout manager; refreshPlaylistAdapter later scrolls
        // through layoutManager.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the fully qualified class name against the package name plus each entry. An
        // entry "Audio588017" makes "com.quariria.songs.bryou.Audio588017" match at that index;
        // with no match, the index stays -1.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";
            for (int i = 0, n = classNames.length; i < n; i++) {
                if (className.equals(packageName + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a fetch was under way, which also makes the saved
            // playlist load with a max age of 0.
            gettingTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get previous status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restores whether the refresh spinner was pending, whether the refresh action is
            // offered, and whether the playlist came from a saved file.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoRefresh = false;
        // If the manager is not already loading, a saved playlist is loaded with the refresh
        // action enabled; otherwise the playlist is built at once from the four resource arrays
        // and shown.
        if (!Audio588017_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                // Reuse a saved playlist up to a day old, unless restoring track info.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                needRefresh = true;
                loadPlaylistService(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio588017/playlist_1027041_833090_588017";
                builder.sourceType = Playlist.PlaylistExpander.SourceType.RESOURCES;
                Resources resources = getResources();
                String[] audioFiles = resources.getStringArray(R.array.Audio588017_track_files);
                String[] audioTitles = resources.getStringArray(R.array.Audio588017_track_titles);
                String[] audioDescriptions = resources.getStringArray(R.array.Audio588017_track_descriptions);
                String[] audioTypes = resources.getStringArray(R.array.Audio588017_track_types);
                builder.setResources(audioFiles, audioTitles, audioDescriptions, audioTypes);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.sourceName = this.getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A playlist is being loaded already.
            if (savedInstanceState == null) {
                // On fresh creation the flags come from whether a saved playlist exists; after
                // recreation, the restored values are kept.
                needRefresh = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }
            if (Audio588017_PlaylistManager.isExpanding(this)) {
                // Show the action ui.
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, contentAdLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the colours come from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one. Nothing happens if no task is running.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when needRefresh is set. A spin requested
        // before the menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Null until the menu is built with refresh enabled. showRefreshItem and hideRefreshItem set
     * its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress should show on the refresh item once the menu exists; it survives
     * recreation.
     */
    private boolean refreshSpinning;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled. The service reference is dropped here, while
        // binding was already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled stays false for the shuffle items and for repeat items with no playlist, so
        // those items also go to the superclass, whose result is returned.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                            Audio588017.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio588017.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is expanded again.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // The text is built from the service's track title (unless it is the no-track
                // string) plus the uri of a shareable item, or otherwise from this playlist's
                // current track. When both give nothing, it is built from the activity title.
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.currentTrack());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            ActivityTitles.getTitle(Audio588017.this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position, player state and current index each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Fills the track-info dialog. Each field shows its heading, divider and text only
                // when non-empty, and all three are hidden otherwise.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView trackInfoTitleView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ?  trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    trackInfoTitleView.setText(title);
                }
                View trackInfoArtistHeadingView =
                    trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistDividerView =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeadingView != null) {
                        trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistDividerView != null) {
                        trackInfoArtistDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setText(trackInfoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeadingView != null) {
                        trackInfoArtistHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistDividerView != null) {
                        trackInfoArtistDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setVisibility(View.GONE);
                    }
                }
                View trackInfoAlbumHeadingView =
                    trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumDividerView =
                    trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeadingView != null) {
                        trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumDividerView != null) {
                        trackInfoAlbumDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setText(trackInfoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeadingView != null) {
                        trackInfoAlbumHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumDividerView != null) {
                        trackInfoAlbumDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setVisibility(View.GONE);
                    }
                }
                View trackInfoYearHeadingView =
                    trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearDividerView =
                    trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeadingView != null) {
                        trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearDividerView != null) {
                        trackInfoYearDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setText(trackInfoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeadingView != null) {
                        trackInfoYearHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearDividerView != null) {
                        trackInfoYearDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setVisibility(View.GONE);
                    }
                }
                View trackInfoShoutcastHeadingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastDividerView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeadingView != null) {
                        trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastDividerView != null) {
                        trackInfoShoutcastDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setText(trackInfoShoutcast);
                        trackInfoShoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeadingView != null) {
                        trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastDividerView != null) {
                        trackInfoShoutcastDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setVisibility(View.GONE);
                    }
                }
                View trackInfoDescriptionHeadingView =
                    trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionDividerView =
                    trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeadingView != null) {
                        trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionDividerView != null) {
                        trackInfoDescriptionDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setText(trackInfoDescription);
                        trackInfoDescriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known and scrollTo can reach trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoDescriptionHeadingView != null) {
                        trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionDividerView != null) {
                        trackInfoDescriptionDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // With no pending item, TrackInfoMissingRunnable is posted instead.
                if (pendingTrackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoMissingRunnable(this));
                    }
                    break;
                }
                // Show the track info for the pending item.
                AudioItem audioItem = pendingTrackInfoItem;

                // A live stream is queried through ArtworkLoadTask unless its uri is the one that
                // last failed, in which case empty stream metadata is shown at once.
                if (audioItem.source.isLive()) {
                    // Only query the stream if it isn't the one that last failed.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        ArtworkCallback callbackHandler =
                            new ArtworkCallback(this, audioItem);
                        ArtworkLoadTask task = new ArtworkLoadTask(callbackHandler);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showStreamTrackInfo(audioItem, StreamMetadata.empty());
                    }
                    break;
                }

                pendingTrackInfoItem = audioItem;
                MetadataCallback callbackHandler = new MetadataCallback(this, audioItem);
                // A local item is read from assets, and a remote one is loaded from its uri by
                // MetadataLoadTask.
                if (audioItem.isLocal()) {
                    StreamInfoTask task = new StreamInfoTask(callbackHandler);
                    trackInfoTask = task;
                    try {
                        String path = audioItem.uri;
                        String folder = playlist != null ? playlist.folderPath : null;
                        // With a folder of "music" and a uri of "a.mp3", the asset path becomes
                        // "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(path);
                        task.execute(descriptor);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this, audioItem));
                        }
                    }
                } else {
                    MetadataLoadTask task = new MetadataLoadTask(callbackHandler);
                    trackInfoTask = task;
                    task.execute(audioItem.uri);
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current stored shuffle and repeat modes each
        // time the menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestSetSound and map to ringtone, notification and alarm.
        // pendingSoundType is the track index. An empty grant array means the request was
        // cancelled.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared for every code, including the ones passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The playlist may have changed; reset the ads so they can be reloaded.
        if (playlistExpandable) {
            AdLoader.reset();
            // EXPANDED status expands the playlist again. SAVED status reloads the saved playlist
            // if it is older than a day.
            LoadStatus status = Audio588017_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                // If playlist is older than a day, refresh it.
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keep the pending track info item so the request can be retried.
        if (pendingTrackInfoItem != null) {
            // Keys written here must match the ones onCreate reads, including the spelling
            // "LastBad7Html".
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Preserve the last bad html we received.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing. When the key is absent,
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio588017.this);
        // Binds the audio service and the cache service together, once per start. The START intent
        // carries PLAYER_TYPE 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.quariria.songs.bryou.audio.action.START",
                    null, Audio588017.this, AudioService.class);
            serviceIntent.putExtra("com.quariria.songs.bryou.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.quariria.songs.bryou.AudioCache.action.START", null,
                    Audio588017.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each local receiver is registered only while its field is null; onStop clears the fields
        // after unregistering.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quariria.songs.bryou.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quariria.songs.bryou.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quariria.songs.bryou.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quariria.songs.bryou.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quariria.songs.bryou.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.quariria.songs.bryou.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.quariria.songs.bryou.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this shows the no-track state; onServiceConnected refreshes
        // it again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is busy.
        if (playlistExpandable && !Audio588017_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // Stop the cache service sync task if running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service if it is bound, connected or not (still connecting, or
        // disconnected by the system); onStart bound the cache service with it.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these references makes later lookups find the views again, and it ends the
        // progress updater's ticks.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgba, int tintRgba) {
        // A swatch of -1 leaves toolbarColor and the controls background unchanged, but the tint
        // is still applied.
        if (swatchRgba != -1) {
            toolbarColor = swatchRgba;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(tintRgba);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With no metadata, the title is the item title and the stream block is empty. Otherwise the
     * description follows the title after a blank line, and the stream block has five lines:
     * online or offline (status not 0 is online), current and unique listeners, peak, maximum and
     * bitrate.
     */
    void setStreamTrackInfo(AudioItem audioItem, StreamMetadata result) {
        String separator = System.getProperty("line.separator");
        if (result == null || result == StreamMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            trackInfoTitle = result.getDescription().length() > 0 ?
                audioItem.title + separator + separator + result.getDescription() :
                    audioItem.title;
            trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    separator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    separator + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    separator + getString(R.string.metadata_bitrate, result.bitrate);
        }
        // Artist, album and year are emptied so the dialog hides those rows; the description comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showStreamTrackInfo(AudioItem audioItem, StreamMetadata result) {
        // Fetch state is cleared at once. The UI work is posted to the main thread: it removes the
        // progress dialog, fills the fields, resets the scroll and opens the info dialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    // Show the track info
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable in the accent colour. Any other mode resets the
            // shuffle drawable in the off-state tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Updates both this playlist and the service's. With shuffle on, the service takes a copy of
     * this playlist's shuffled order when the sizes match or the service's list is empty. With 10
     * tracks on both sides the order is shared; with 12 in the service, it shuffles on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffle order when it fits the service's track list.
                boolean mergeShuffle = false;
                if (playlist != null &&
                    playlist.shuffledTracks != null &&
                    (servicePlaylist.tracks == null ||
                    servicePlaylist.tracks.size() == 0 ||
                    playlist.shuffledTracks.size() == servicePlaylist.tracks.size())) {
                    servicePlaylist.shuffledTracks = new ArrayList<AudioItem>(playlist.shuffledTracks);
                    mergeShuffle = true;
                }
                if (!mergeShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Saved under "PLAYLIST_MODE" with commit, which writes synchronously, so getShuffleMode
        // sees the new value right away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK uses its own repeat-one drawable. ONE_TRACK and ALL_TRACKS use the accent
            // colour; OFF and unknown modes use the tint.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The mode is set on the service and this playlist, then saved under "REPEAT_MODE", with an
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers a back press or a tap outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        // Cancel button, handled by the same listener.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isServicePlaying =
            isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((isServicePlaying) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((isServicePlaying) ?  View.VISIBLE : View.GONE);
        }
    }

    /**
     * position is a playlist index. The storage state must be fully MEDIA_MOUNTED, so read-only
     * storage is refused. Live streams are refused, and so is a ringtone on a device without a
     * phone radio. SetRingtoneService receives the item, folder and type.
     */
    private void performSetSound(int position, int rtype) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(rtype));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ?
                playlist.trackAt(position) : null;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(rtype)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasCellularRadio() && rtype == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setRingtoneIntent =
                    new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra(
                        "com.quariria.songs.bryou.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra(
                        "com.quariria.songs.bryou.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                setRingtoneIntent.putExtra(
                        "com.quariria.songs.bryou.SetRingtoneService.RINGTONE_TYPE", rtype);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether or not anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * Sets the current index first, then takes the item from the adapter's playlist. Without the
     * service, only the index changes. Otherwise this playlist becomes the service's and the play
     * intent starts that index. If the service is not bound yet, it is bound with the same intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null)
                ? ((adapter.playlist != null) ? adapter.playlist.trackAt(index) : null)
                : null;
        if (audioItem != null && audioService != null) {
            // Make this the service's playlist before playing from it.
            audioService.setPlaylist(playlist);
            audioService.playIndex = 0;
            audioService.setNeedsReload(false);
            Intent playIntent =
                new Intent(audioService.getPlayAction(), null,
                           Audio588017.this, audioService.getClass());
            playIntent.putExtra("com.quariria.songs.bryou.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes refreshPlayerUi replace the title with the
            // service's track title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void refreshPlayerUi() {
        // Initialize the player ui.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If a different playlist is playing, reset the controls.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view is not cached or shows no-track, so an
                // error message from a broadcast stays visible.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getTrackTitle());
                }

                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    setTotalTimeText(TimeFormat.format(totalDuration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this playlist is in the service; the time label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            // The running flag stops a second postDelayed while the blinker is already scheduled.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Needs currentTimeView; it cancels pending ticks and leaves the label visible.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void applyToolbarColors(int rgba) {
        // -1 takes the accent from the toolbar theme's text colour, and the accent is unchanged if
        // no theme resolves. tintColor starts as the accent and is then derived from it by the
        // toolbar theme.
        if (rgba == -1) {
            int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.resolveTextColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            accentColor = rgba;
        }
        tintColor = accentColor;

        int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.tintFor(ThemeUtils.themedContext(this, themeId), accentColor);
        }

        // Tint the music controls.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void savePlaylist() {
        Intent saveIntent =
            new Intent("com.quariria.songs.bryou.Audio588017.PlaylistManager.action.SAVE", null,
                    Audio588017.this, Audio588017_PlaylistManager.class);
        saveIntent.putExtra("com.quariria.songs.bryou.PlaylistManager.extra.FILENAME",
                "Audio588017_playlist.json");
        // The playlist goes to the manager through its static current playlist before the SAVE
        // intent, which carries only the file name.
        Audio588017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private getPreferences file that holds listIndex and the player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.quariria.songs.bryou.AudioActivity",
            Context.MODE_PRIVATE);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.quariria.songs.bryou.Audio588017.PlaylistManager.action.EXPAND",
               null, getApplicationContext(), Audio588017_PlaylistManager.class);
        // A bare playlist with this id and the current modes becomes the manager's current
        // playlist. The manager then fills it from the four resource arrays and saves it to the
        // playlist file.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio588017/playlist_1027041_833090_588017";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.sourceName = this.getClass().getName();
        Audio588017_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.quariria.songs.bryou.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio588017_track_files);
        expandIntent.putExtra("com.quariria.songs.bryou.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio588017_track_titles);
        expandIntent.putExtra("com.quariria.songs.bryou.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio588017_track_descriptions);
        expandIntent.putExtra("com.quariria.songs.bryou.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio588017_track_types);
        expandIntent.putExtra("com.quariria.songs.bryou.PlaylistManager.extra.FILENAME",
                "Audio588017_playlist.json");
        expandIntent.putExtra("com.quariria.songs.bryou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist. The list then
        // scrolls to the saved listIndex.
        if (recyclerView.getAdapter() == null) {
            // Set the new adapter on the presentation widget.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // Restore playlist view position when rotating.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending autoplay starts only when the service is preparing, or is paused on another
        // playlist; autoPlayTrack is cleared either way. With neither autoPlayTrack nor
        // pendingAutoRefresh set, the method returns early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoRefresh) {
                boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            pendingAutoRefresh = false;
        }
    }

    private void showRefreshItem() {
        boolean spinLater;
        // Without a menu yet, refreshSpinning makes onCreateOptionsMenu start the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            spinLater = false;
        } else {
            // The menu isn't ready yet; show progress once it is.
            spinLater = true;
        }
        refreshSpinning = spinLater;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, the player state name and the current index to
            // the activity-private preferences; refreshPlaylistAdapter reads listIndex back.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row was fully visible; 0 is stored so the restore scrolls to the
            // top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The OFF default means any non-null preferences yield a mode, so the fallback chain
            // runs only when getPrefs returns null. A stored name that is not a constant makes
            // valueOf throw IllegalArgumentException.
            String name = prefs.getString(
                "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            // Check the current playlist, then the service, else default to OFF.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getStoredRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Works the same way as getRepeatMode: the SEQUENTIAL default applies whenever the key
            // is absent, and the playlist or service fallback runs only without preferences.
            String name = prefs.getString(
                "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            // Check the current playlist, then the service, else default to sequential.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getStoredShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

}
