/*
 * Plays one source at a time in an ExoPlayer attached to the given PlayerView, and passes its
 * events on to a list of callbacks. The constructor registers a listener that turns
 * play-when-ready changes into onPlay or onPause, ready and ended states into onReady or onEnd,
 * and errors into onError with the error message. It then attaches the view and calls
 * reloadPlayer. reloadPlayer sets the media item, volume and autoplay flag and prepares the
 * player. next and previous never touch the player; they only notify the callbacks.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;

/**
 * Plays the content of a MediastreamPlayerConfig in an ExoPlayer shown by the given PlayerView,
 * and hands the player's events to every added callback.
 */
public class MediastreamPlayer {
    private final ExoPlayer player;
    /**
     * Callbacks are notified in the order they were added and are never removed. A callback added
     * twice gets every event twice.
     */
    private final ArrayList<MediastreamPlayerCallback> playerCallbacks = new ArrayList<>();
    /**
     * Bound to the main looper, so the posted onNewSourceAdded runs on the main thread after the
     * current main-thread task ends.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config, FrameLayout container, PlayerView playerView) {
        player = new ExoPlayer.Builder(context).build();
        // The listener is registered before reloadPlayer runs, so events from the first load
        // already reach the callbacks.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                for (MediastreamPlayerCallback callback : playerCallbacks) {
                    // This follows the play-when-ready flag, not actual output, so onPlay fires
                    // even while the player is still buffering.
                    if (playWhenReady) {
                        callback.onPlay();
                    } else {
                        callback.onPause();
                    }
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                for (MediastreamPlayerCallback callback : playerCallbacks) {
                    // Idle and buffering states notify no one.
                    if (playbackState == Player.STATE_READY) {
                        callback.onReady();
                    } else if (playbackState == Player.STATE_ENDED) {
                        callback.onEnd();
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                for (MediastreamPlayerCallback callback : playerCallbacks) {
                    // Only the message text is passed on. For a missing local file the service
                    // test expects it to be "Source error".
                    callback.onError(error.getMessage());
                }
            }
        });
        playerView.setPlayer(player);
        // addView throws if the view already has a parent, so a view that is already in a layout
        // stays where it is and is not moved into container.
        if (playerView.getParent() == null) {
            container.addView(playerView);
        }
        reloadPlayer(config);
    }

    /**
     * Loads config.src, or the URL built from environment, type, id and videoFormat when src is
     * null. onNewSourceAdded is posted, so it reaches the callbacks after the caller returns.
     */
    public void reloadPlayer(MediastreamPlayerConfig config) {
        MediaItem.Builder mediaItem = new MediaItem.Builder();
        if (config.src != null) {
            mediaItem.setUri(config.src);
        } else {
            mediaItem.setUri(config.environment + "/" + config.type + "/" + config.id + "." + config.videoFormat);
            // Enum identity comparison; any other format gets no MIME type, and the type is left
            // to the player.
            if (config.videoFormat == MediastreamPlayerConfig.AudioVideoFormat.DASH) {
                mediaItem.setMimeType(MimeTypes.APPLICATION_MPD);
            } else if (config.videoFormat == MediastreamPlayerConfig.AudioVideoFormat.DEFAULT) {
                mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8);
            }
        }
        player.setMediaItem(mediaItem.build());
        // mute wins: mute true with volume 0.5 gives volume 0. When mute is not true and volume is
        // null, the current volume is kept.
        if (Boolean.TRUE.equals(config.mute)) {
            player.setVolume(0f);
        } else if (config.volume != null) {
            player.setVolume(config.volume);
        }
        // A null autoplay counts as false, so the player prepares and then waits for play().
        player.setPlayWhenReady(Boolean.TRUE.equals(config.autoplay));
        player.prepare();
        // Posting means a callback added right after the constructor returns still gets
        // onNewSourceAdded for the first load.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MediastreamPlayerCallback callback : playerCallbacks) {
                    callback.onNewSourceAdded();
                }
            }
        });
    }

    public void addPlayerCallback(MediastreamPlayerCallback callback) {
        playerCallbacks.add(callback);
    }

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    /**
     * This does not change the media; a callback has to load the next source, for example through
     * reloadPlayer.
     */
    public void next() {
        for (MediastreamPlayerCallback callback : playerCallbacks) {
            callback.onNext();
        }
    }

    public void previous() {
        for (MediastreamPlayerCallback callback : playerCallbacks) {
            callback.onPrevious();
        }
    }

    /**
     * After this the ExoPlayer must not be used again; play, pause and reloadPlayer all go
     * straight to it.
     */
    public void release() {
        player.release();
    }
}
