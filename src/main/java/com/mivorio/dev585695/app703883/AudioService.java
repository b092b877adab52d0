package com.mivorio.dev585695.app703883;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.mivorio.dev585695.app703883.Playlist.RepeatMode;
import com.mivorio.dev585695.app703883.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays a Playlist's items and reports its state by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { GAINED }

    private static final String ACTION_START = "com.mivorio.dev585695.app703883.audio.action.START";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev585695.app703883.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev585695.app703883.extra.TRACK_INDEX";
    private static final int NOTIFICATION_ID = 1;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    /** GAINED while the service holds audio focus, else null. */
    FocusState focusState;
    AudioFocusHelper focusHelper;
    /** Position in ms the next prepared track starts at. */
    int startPosition;

    private Playlist playlist;
    private int playerType;
    private boolean autoPlay;
    /** Position in ms at the last pause or stop, where setAutoPlay(true) resumes. */
    private int lastPosition;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /** The item of playUrl, played once outside the playlist; null while playing the playlist. */
    private AudioItem urlItem;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                AudioItem item = getCurrentItem();
                onProgressUpdate(item == null ? null : item.uri, player.getCurrentPosition());
                handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            handler.removeCallbacks(progressTick);
            // OFF plays on to the last track and stops there; ALL_TRACKS wraps to the first;
            // ONE_TRACK plays the same track again.
            if (urlItem == null && playlist != null
                    && (repeatMode != RepeatMode.OFF || playlist.getCurrentIndex() < playlist.size() - 1)) {
                if (repeatMode != RepeatMode.ONE_TRACK) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                playCurrent();
            } else {
                stop();
            }
            onPlaybackCompleted();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            reportError();
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressTick);
        if (player != null) {
            player.release();
            player = null;
        }
        abandonFocus();
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.mivorio.dev585695.app703883.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev585695.app703883.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev585695.app703883.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev585695.app703883.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev585695.app703883.audio.action.REWIND";
    }

    int getPlayingState() {
        return 1;
    }

    int getPausedState() {
        return 2;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            } else if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** Plays the playlist's item at TRACK_INDEX; -1 or none plays the current item, else the first. */
    void play(Intent intent) {
        urlItem = null;
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        playCurrent();
    }

    /** Plays the intent's data uri once, outside the playlist. */
    void playUrl(Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        urlItem = new AudioItem();
        urlItem.uri = intent.getData().toString();
        playCurrent();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        int position = autoPlay ? lastPosition : startPosition;
        if (position > 0) {
            player.seekTo(position);
        }
        startPlayer();
    }

    /** Starts the prepared player, takes audio focus and reports the position every second. */
    void startPlayer() {
        player.start();
        syncPlaybackState();
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    /** Requests audio focus unless it is held. */
    void syncPlaybackState() {
        if (focusState != FocusState.GAINED && focusHelper != null
                && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.GAINED;
        }
    }

    /**
     * Pauses a playing track.
     *
     * @param byUser true for a user's command, false when the service pauses on its own (focus
     *               loss); both pause alike
     */
    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing) {
            handler.removeCallbacks(progressTick);
            player.pause();
            lastPosition = player.getCurrentPosition();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(false);
        }
    }

    /** Resumes a paused track, else plays as play does. */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            setPlaybackState(PlaybackState.Playing);
            startPlayer();
            onPlaybackResumed();
        } else {
            play(intent);
        }
    }

    void stop() {
        handler.removeCallbacks(progressTick);
        if (player != null) {
            if (isPrepared()) {
                lastPosition = player.getCurrentPosition();
            }
            player.reset();
        }
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        abandonFocus();
    }

    /** Plays the next item, from the last to the first. */
    void skip() {
        if (playlist != null && playlist.size() > 0) {
            urlItem = null;
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
    }

    /** Plays the previous item, from the first to the last. */
    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            urlItem = null;
            playlist.previous();
            playCurrent();
        }
    }

    /** Sets the state, stores it in the playlist and broadcasts STATE_CHANGED. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = report("com.mivorio.dev585695.app703883.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev585695.app703883.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    /** Shows the text in the playback notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        Notification notification = new Notification.Builder(this, AppInitializer.PLAYBACK_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(text)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /** The current item's title, or "". */
    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item == null || item.title == null ? "" : item.title;
    }

    protected void onSourceChanged(String text) {
        sendBroadcast(report("com.mivorio.dev585695.app703883.broadcast.TRACK_CHANGED"));
        Intent intent = report("com.mivorio.dev585695.app703883.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.mivorio.dev585695.app703883.extra.NOW_PLAYING_TEXT", text);
        sendBroadcast(intent);
    }

    protected void onProgressUpdate(String uri, long ms) {
        reportPosition((int) ms);
    }

    protected void onPlaybackPaused() {
        stopForeground(false);
    }

    protected void onPlaybackResumed() {
        updateNotification(getNowPlayingText());
    }

    protected void onPlaybackCompleted() {
        reportPosition(0);
    }

    protected void onPlaybackStopped() {
        stopForeground(true);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Plays the list from now on, under the list's own repeat mode. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    PlaybackState getState() {
        return playbackState;
    }

    /** True: the next prepared track starts where the last one was paused or stopped. */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** True while a track is playing or paused. */
    boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** The current item's title, else its uri, else no_track. */
    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item != null && !TextUtils.isEmpty(item.title)) {
            return item.title;
        }
        if (item != null && !TextUtils.isEmpty(item.uri)) {
            return item.uri;
        }
        return getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        if (urlItem != null) {
            return urlItem;
        }
        return playlist == null ? null : playlist.getCurrentItem();
    }

    /** Duration in ms, or -1 with no track. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Position in ms, or -1 with no track. */
    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True if the current item is a live stream. */
    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type != null && item.type.isLiveStream();
    }

    void seekTo(int ms) {
        if (player != null && player.canPerform(AudioPlayer.Action.SEEK_TO)) {
            player.seekTo(ms);
        }
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /** The playlist's shuffle mode, or SEQUENTIAL with no playlist. */
    ShuffleMode getShuffleMode() {
        return playlist == null ? ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /**
     * Opens the current item in the player and prepares it: an asset from assets/folder/uri, any
     * other item from its uri.
     */
    private void playCurrent() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        handler.removeCallbacks(progressTick);
        if (player == null) {
            player = new AudioPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
        }
        player.reset();
        try {
            if (item.isAsset()) {
                String folder = playlist == null ? null : playlist.folder;
                try (AssetFileDescriptor afd = getAssets().openFd(folder == null ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(afd);
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            reportError();
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(getNowPlayingText());
        player.prepareAsync();
    }

    /** Stops, then broadcasts ERROR with error_playing_track, so the error outlasts the Stopped state. */
    private void reportError() {
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        stop();
        Intent intent = report("com.mivorio.dev585695.app703883.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev585695.app703883.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void reportPosition(int ms) {
        Intent intent = report("com.mivorio.dev585695.app703883.broadcast.POSITION_CHANGED");
        intent.putExtra("com.mivorio.dev585695.app703883.extra.SEEK_POSITION", ms);
        sendBroadcast(intent);
    }

    private Intent report(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void abandonFocus() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusHelper);
        focusState = null;
    }
}
