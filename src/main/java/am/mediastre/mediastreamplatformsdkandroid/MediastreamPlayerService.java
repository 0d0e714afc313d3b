/*
 * Runs a MediastreamPlayer inside an Android Service so playback continues in the background, and
 * shows it as a foreground mini-player notification. Player data lives in static fields that
 * setupService fills, and onCreate takes a partial wake lock and builds the player from them, so
 * setupService has to run before the service starts. onStartCommand dispatches intents by action
 * name: the start-foreground action builds the notification, and its buttons send play, pause,
 * next and previous actions back here. A player callback keeps the notification current, and
 * onDestroy releases the wake lock and the player.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.ui.PlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class MediastreamPlayerService extends Service {
    private static final String TAG = "MSPlayerService";
    /**
     * Acquired in onCreate and released in onDestroy, keeping the CPU running while the service
     * lives.
     */
    private PowerManager.WakeLock wakeLock;
    // Binder
    private final IBinder mBinder = new MediastreamPlayerBinder();


    //    MiniPlayer Notification
    private static NotificationCompat.Builder mBuilder;
    /**
     * These fields are static, so every service instance shares them, and updateNotification and
     * the player callback read them rather than any per-instance state.
     */
    private static NotificationManager notificationManager;
    private static RemoteViews miniPlayerView;
    private static MediastreamMiniPlayerConfig msMiniPlayerConfig;
    /**
     * Set by onCreate and cleared by onDestroy; getMsPlayer hands it to callers outside the
     * service.
     */
    private static MediastreamPlayer msPlayer;
    private static ImageLoader imageLoader;
    private static Context msContext;
    // Player data
    private static MediastreamPlayerConfig msConfig;
    private static FrameLayout msContainer;
    private static PlayerView msPlayerView;
    private static Boolean msTrackEnable = false;
    private static String msAccountId = "";
    private static MediastreamPlayerCallback msPlayerCallback;

    /**
     * Only stores references and starts nothing. onCreate reads these fields, so this must be
     * called before the service is started.
     */
    public static void setupService(Context context, MediastreamPlayerConfig playerConfig, FrameLayout container, PlayerView playerView, MediastreamMiniPlayerConfig miniPlayerConfig, Boolean setTrack, String accountId, MediastreamPlayerCallback callback){
        msContext = context;
        msConfig = playerConfig;
        msContainer = container;
        msPlayerView = playerView;
        msMiniPlayerConfig = miniPlayerConfig;
        msTrackEnable = setTrack;
        msAccountId = accountId;
        msPlayerCallback = callback;
    }

    /**
     * If there is no player (before onCreate or after onDestroy), the call throws and the exception
     * is caught. In that case the mini-player config is left unchanged, because the assignment
     * comes after the reload.
     */
    public static void updatePlayerData(MediastreamPlayerConfig playerConfig, MediastreamMiniPlayerConfig miniPlayerConfig){
        try {            msPlayer.reloadPlayer(playerConfig);
            // Assigned only after a successful reload. The notification is not redrawn here. Once
            // the notification exists, the stored config appears at the next play, pause, end or
            // new-source callback, which passes msMiniPlayerConfig to updateNotification.
            msMiniPlayerConfig = miniPlayerConfig;
        }catch (Exception e){        }

    }

    /**
     * Returns null until onCreate has created the player, and again once onDestroy has released it.
     */
    public static MediastreamPlayer getMsPlayer(){
        try {
            return msPlayer;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Lets a bound client reach this service instance through getService, which is
     * package-private.
     */
    public class MediastreamPlayerBinder extends Binder {
        MediastreamPlayerService getService() {
            return MediastreamPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        // Any failure is logged and the service keeps running without a player. Later action
        // intents that touch msPlayer then throw inside onStartCommand's try and are ignored.
        try {            Log.d(TAG, "onCreate");
            super.onCreate();

            // Init wakelock
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":Wakelock");
            wakeLock.acquire();
            Log.d(TAG, "Wakelock acquire");

            // Init player
            Log.d(TAG, "Init Player");

            ImageLoaderConfiguration.Builder imgLoaderConfig = new ImageLoaderConfiguration.Builder(msContext);
            // The image loader singleton is set up here because updateNotification later loads the
            // mini-player artwork through it.
            ImageLoader.getInstance().init(imgLoaderConfig.build());
            imageLoader = ImageLoader.getInstance();

            // The account id from setupService replaces the shared config's accountID before the
            // player is built from that config.
            msConfig.accountID = msAccountId;
            msPlayer = new MediastreamPlayer(msContext, msConfig, msContainer, msPlayerView);
            if(msPlayerCallback != null){
                msPlayer.addPlayerCallback(msPlayerCallback);
            }

        }catch (Exception e){
            Log.e(TAG, "Init Player failed", e);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Release wakelock
        wakeLock.release();
        Log.d(TAG, "Wakelock released");
        // Release the player, so the next onCreate builds a new one
        if (msPlayer != null) {
            // Released and nulled so that getMsPlayer returns null and the next onCreate builds a
            // fresh player.
            msPlayer.release();
            msPlayer = null;
        }
    }

    /**
     * Every action is the package name plus a suffix, matching those built in displayNotification.
     * Both a matched and an unmatched action return START_STICKY. A null intent or action, or a
     * call on a missing player, throws, is swallowed and returns START_NOT_STICKY. For example, a
     * play intent after onCreate failed throws on msPlayer.play() and yields START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        try {            if (intent.getAction().equals(getPackageName() + ".action.startforeground")) {
                displayNotification(msMiniPlayerConfig);
            } else if (intent.getAction().equals(getPackageName() + ".action.stopforeground")) {
                // Removes the notification along with the foreground state. stopSelf then ends the
                // service, and onDestroy releases the player.
                stopForeground(true);
                stopSelf();
            } else if (intent.getAction().equals(getPackageName() + ".action.play")) {
                msPlayer.play();
            } else if (intent.getAction().equals(getPackageName() + ".action.pause")) {
                msPlayer.pause();
            } else if (intent.getAction().equals(getPackageName() + ".action.next")) {
                msPlayer.next();
            } else if (intent.getAction().equals(getPackageName() + ".action.previous")) {
                msPlayer.previous();
            }

            return START_STICKY;
        }catch (Exception e){  }

        return START_NOT_STICKY;
    }

    /**
     * Handles the start-foreground action. Each call builds a new RemoteViews and builder, wires
     * the four buttons to service intents and the body to the app activity, and posts through
     * updateNotification. It then registers a callback that redraws the notification on player
     * events, so each call adds one more callback to msPlayer. Any exception ends the method
     * silently.
     */
    private void displayNotification(MediastreamMiniPlayerConfig miniplayerConfig) {
        try {            miniPlayerView = new RemoteViews(getPackageName(), R.layout.miniplayer_notification);
            String CHANNEL_ID = "miniplayer-channel-01";
            CharSequence name = "miniplayer channel";
            int importance = NotificationManager.IMPORTANCE_LOW;
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O. This channel has no sound, so
            // updates are silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,name, importance);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

//            Content intent for tapping the notification: opens the app's activity given to setupService
            Intent notificationIntent = new Intent(this, msContext.getClass());
            notificationIntent.setAction(getPackageName() + ".action.main");
            // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK
            // replaces any existing task with a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

//            Previous Action
            Intent previousIntent = new Intent(this, MediastreamPlayerService.class);
            previousIntent.setAction(getPackageName() + ".action.previous");
            // All four service PendingIntents share request code 0 and flags 0. They stay distinct
            // because their actions differ, and Intent matching compares actions.
            PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                    previousIntent, 0);


//            Play Action
            Intent playIntent = new Intent(this, MediastreamPlayerService.class);
            playIntent.setAction(getPackageName() + ".action.play");
            PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                    playIntent, 0);

//            Pause Action
            Intent pauseIntent = new Intent(this, MediastreamPlayerService.class);
            pauseIntent.setAction(getPackageName() + ".action.pause");
            PendingIntent ppauseIntent = PendingIntent.getService(this, 0,
                    pauseIntent, 0);

//            Next Action
            Intent nextIntent = new Intent(this, MediastreamPlayerService.class);
            nextIntent.setAction(getPackageName() + ".action.next");
            PendingIntent ppnextIntent = PendingIntent.getService(this, 0,
                    nextIntent, 0);

            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_previuos, ppreviousIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_next, ppnextIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_pause, ppauseIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_play, pplayIntent);

            mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setSmallIcon(R.drawable.exo_notification_small_icon);
            mBuilder.setAutoCancel(true);
            mBuilder.setCustomBigContentView(miniPlayerView);

            // Posts the first version. It reads the static config rather than the parameter, which
            // is the same object when called from onStartCommand.
            updateNotification(msMiniPlayerConfig);

            // onPlay shows pause and hides play, onPause and onEnd do the reverse, and each
            // re-posts the notification. onNewSourceAdded re-posts to pick up a new config, and
            // the other events leave the notification untouched.
            msPlayer.addPlayerCallback(new MediastreamPlayerCallback() {
                @Override
                public void onPlay() {
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.VISIBLE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.GONE);
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onPause() {
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.VISIBLE);
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onReady() {
                }

                @Override
                public void onEnd() {
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.VISIBLE);
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onError(String message) {

                }

                @Override
                public void onNext() {

                }

                @Override
                public void onPrevious() {

                }

                @Override
                public void onFullscreen() {

                }

                @Override
                public void offFullscreen() {

                }

                @Override
                public void onNewSourceAdded() {
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onLocalSourceAdded() {

                }

                @Override
                public void onAdPlay() {

                }

                @Override
                public void onAdPause() {

                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdResume() {

                }

                @Override
                public void onAdEnded() {

                }

                @Override
                public void onAdError() {

                }
            });

        }catch (Exception e){        }
    }

    /**
     * Stores the config, writes the three text fields, and picks colored or gray next and previous
     * icons from setStateNext and setStatePrev. It posts the notification at once, then again as
     * each image finishes loading, always under id 1, so each post replaces the last. Before
     * displayNotification has created miniPlayerView and mBuilder, the call throws and is silently
     * ignored.
     */
    public void updateNotification(MediastreamMiniPlayerConfig miniPlayerConfig){
        try {            msMiniPlayerConfig =miniPlayerConfig;
            miniPlayerView.setTextViewText(R.id.song_name, miniPlayerConfig.songName);
            miniPlayerView.setTextViewText(R.id.album_name, miniPlayerConfig.albumName);
            miniPlayerView.setTextViewText(R.id.description_song, miniPlayerConfig.description);

            if (msMiniPlayerConfig.setStateNext) {
                miniPlayerView.setImageViewResource(R.id.miniplayer_next, R.drawable.ic_next_notification);
            }else {
                miniPlayerView.setImageViewResource(R.id.miniplayer_next, R.drawable.ic_next_notification_gray);
            }

            if (msMiniPlayerConfig.setStatePrev) {
                miniPlayerView.setImageViewResource(R.id.miniplayer_previuos, R.drawable.ic_previous_notification);
            }else {
                miniPlayerView.setImageViewResource(R.id.miniplayer_previuos, R.drawable.ic_previous_notification_gray);
            }

            // Loading is asynchronous and the listener only overrides completion, so a failed load
            // sets no bitmap and posts nothing more.
            imageLoader.loadImage(msMiniPlayerConfig.imageIconUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_icon_image, loadedImage);
                    startForeground(1, mBuilder.build());
                }
            });

            imageLoader.loadImage(msMiniPlayerConfig.imageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_image, loadedImage);
                    startForeground(1, mBuilder.build());
                }
            });

            // Posted immediately so the notification appears and the service goes foreground
            // before either image arrives.
            startForeground(1, mBuilder.build());
        }catch (Exception e){        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same binder for every bind request.
        return mBinder;
    }

}
