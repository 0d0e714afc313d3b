/*
 * Drives MediastreamPlayerService under Robolectric with a real ExoPlayer and checks three things
 * through what the service exposes: the player, the foreground notification's views, and the
 * callback calls it records. Each test clears the static player, configures the service through
 * setupService, and only then creates it. It then sends actions as intents whose action is the
 * package name plus ".action." plus a name, and idles the main looper so posted work runs. Tests
 * that need real playback write a short WAV file and step the fake clock until the expected event
 * arrives.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerServiceTest {
    /**
     * A real Activity is used so the test can check that tapping the notification opens this
     * Activity's class.
     */
    private final Context context = Robolectric.buildActivity(Activity.class).setup().get();
    private final MediastreamPlayerConfig config = new MediastreamPlayerConfig();
    /**
     * next is enabled and previous disabled, which is why the normal next icon and the gray
     * previous icon are expected.
     */
    private final MediastreamMiniPlayerConfig miniConfig = miniConfig("Song", true, false);
    private final FrameLayout container = new FrameLayout(context);
    private final PlayerView playerView = new PlayerView(context);
    private final List<String> events = new ArrayList<>();
    private ServiceController<MediastreamPlayerService> controller;
    private MediastreamPlayerService service;

    @Before
    public void setUp() throws Exception {
        // msPlayer is static and would otherwise carry one test's player into the next. The test
        // of updatePlayerData before the service exists depends on it being null.
        Field player = MediastreamPlayerService.class.getDeclaredField("msPlayer");
        player.setAccessible(true);
        player.set(null, null);
        // Default source for tests that never play. Tests that need real playback replace it with
        // wavFile().
        config.src = "http://127.0.0.1:9/song.mp3";
        // A dynamic proxy implements every callback method at once. Each call is recorded as the
        // method name plus its first argument, so onError("Source error") becomes "onErrorSource
        // error". Returning null is enough because every method returns void.
        MediastreamPlayerCallback callback = (MediastreamPlayerCallback) Proxy.newProxyInstance(
                MediastreamPlayerCallback.class.getClassLoader(), new Class<?>[]{MediastreamPlayerCallback.class},
                (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : args[0]));
                    return null;
                });
        // setupService must run before createService, since tests change config between the two
        // and expect the changes to take effect. The account passed here is expected to replace
        // config.accountID.
        MediastreamPlayerService.setupService(context, config, container, playerView, miniConfig, false, "account-1", callback);
    }

    @After
    public void releasePlayer() {
        // Releasing the player stops its threads from outliving the test.
        if (playerView.getPlayer() != null) {
            playerView.getPlayer().release();
        }
    }

    private void createService() {
        // create() only runs onCreate; no notification exists until a "startforeground" command.
        controller = Robolectric.buildService(MediastreamPlayerService.class).create();
        service = controller.get();
    }

    private int command(String action) {
        // Idling runs the main-thread work the command posts, such as notification rebuilds and
        // callbacks, before the caller asserts.
        int result = service.onStartCommand(new Intent(context.getPackageName() + ".action." + action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private View shownView() {
        // Each call inflates the latest notification's big view into a new view, so it reflects
        // whatever the service posted last.
        return shadowOf(service).getLastForegroundNotification().bigContentView.apply(context, new FrameLayout(context));
    }

    private static MediastreamMiniPlayerConfig miniConfig(String song, boolean next, boolean previous) {
        MediastreamMiniPlayerConfig miniConfig = new MediastreamMiniPlayerConfig();
        miniConfig.songName = song;
        miniConfig.albumName = "Album of " + song;
        miniConfig.description = "About " + song;
        miniConfig.setStateNext = next;
        miniConfig.setStatePrev = previous;
        return miniConfig;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean shown(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Drawable image(View view, int id) {
        return ((ImageView) view.findViewById(id)).getDrawable();
    }

    private static int imageResource(View view, int id) {
        // Gives the drawable resource id the image was created from, so button icons can be
        // compared with R.drawable ids.
        return shadowOf(image(view, id)).getCreatedFromResId();
    }

    private Player player() {
        return playerView.getPlayer();
    }

    private MediaItem.LocalConfiguration media() {
        return player().getCurrentMediaItem().localConfiguration;
    }

    /** ExoPlayer's thread runs on Robolectric's clock, its loader on a real thread. */
    private void advanceUntil(String event) throws InterruptedException {
        // At most 400 rounds of 10 ms real sleep, for the loader thread, plus 250 ms of fake time:
        // about 4 s real and 100 s fake. It stops as soon as an event starting with the prefix is
        // recorded. It never fails on its own; the caller's assertion reports a timeout.
        for (int i = 0; i < 400 && events.stream().noneMatch(e -> e.startsWith(event)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** A tenth of a second of 8 kHz 8-bit mono silence. */
    private static String wavFile() throws Exception {
        // A 44-byte header plus 800 data bytes, which at 8000 one-byte samples per second is 0.1
        // s.
        ByteBuffer wav = ByteBuffer.allocate(44 + 800).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size 36 + 800 is the file length minus 8. The fields are a 16-byte format chunk,
        // PCM, 1 channel, 8000 Hz, 8000 bytes per second, block align 1, 8 bits, and then an
        // 800-byte data chunk.
        wav.put("RIFF".getBytes()).putInt(36 + 800).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(800);
        File file = File.createTempFile("song", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), wav.array());
        return "file://" + file;
    }

    private static String drawableUrl(String name) {
        // The path is relative to the working directory, so these image URLs only resolve when the
        // tests run from the module root.
        return "file://" + new File("src/main/res/drawable/" + name + ".png").getAbsolutePath();
    }

    @Test
    public void setupServiceThenCreateHoldsWakeLockAndBuildsPlayerForTheAccount() {
        // Set before creation so the next assertion shows that the account given to setupService
        // wins.
        config.accountID = "from-config";
        createService();

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull(MediastreamPlayerService.getMsPlayer());
        assertEquals("account-1", config.accountID);
        assertSame(container, playerView.getParent());
        assertEquals(Uri.parse(config.src), media().uri);
        // The player's listener turns this into an onPause callback, which must be the latest
        // recorded event.
        MediastreamPlayerService.getMsPlayer().pause();
        assertEquals("onPause", events.get(events.size() - 1));
    }

    @Test
    public void playerPlaysSourceToTheEndAndEndShowsPlay() throws Exception {
        config.src = wavFile();
        config.volume = 0.5f;
        createService();
        // autoplay is left at the config default here, and the player is still expected to start
        // on its own.
        assertTrue(player().getPlayWhenReady());
        assertEquals(0.5f, player().getVolume(), 0f);
        command("startforeground");

        advanceUntil("onEnd");
        assertTrue(events.toString(), events.contains("onReady") && events.contains("onEnd"));
        // Once playback ends, the notification is expected to offer play again.
        assertTrue(shown(shownView(), R.id.miniplayer_play));
        assertFalse(shown(shownView(), R.id.miniplayer_pause));
    }

    @Test
    public void playerErrorReachesCallbacks() throws Exception {
        // A path that does not exist makes loading fail, which should show up as an onError call.
        config.src = "file:///no/such/song.wav";
        createService();

        advanceUntil("onError");
        assertTrue(events.toString(), events.contains("onErrorSource error"));
    }

    @Test
    public void nullSrcBuildsUrlAutoplayNullWaitsAndMuteWinsOverVolume() {
        // A null src makes reloadPlayer build the URL. mute true together with volume 0.5 checks
        // that mute wins.
        config.src = null;
        config.id = "abc";
        config.autoplay = null;
        config.mute = true;
        config.volume = 0.5f;
        createService();
        assertEquals(Uri.parse("https://mdstrm.com/video/abc.hls"), media().uri);
        assertEquals(MimeTypes.APPLICATION_M3U8, media().mimeType);
        assertFalse(player().getPlayWhenReady());
        assertEquals(0f, player().getVolume(), 0f);

        config.environment = MediastreamPlayerConfig.Environment.DEV;
        config.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        config.videoFormat = MediastreamPlayerConfig.AudioVideoFormat.DASH;
        // updatePlayerData is expected to reload the running player with the changed environment,
        // type and format.
        MediastreamPlayerService.updatePlayerData(config, miniConfig);
        assertEquals(Uri.parse("http://develop.mdstrm.com/live-stream/abc.mpd"), media().uri);
        assertEquals(MimeTypes.APPLICATION_MPD, media().mimeType);
    }

    @Test
    public void notificationShowsMiniPlayerConfigAndImages() throws Exception {
        miniConfig.imageUrl = drawableUrl("ic_play_notification");
        miniConfig.imageIconUrl = drawableUrl("ic_pause_notification");
        createService();
        command("startforeground");

        View view = shownView();
        // Images from URLs appear later, so the big view is inflated again every 20 ms, up to 100
        // times, until both image views have a drawable.
        for (int i = 0; i < 100 && (image(view, R.id.miniplayer_image) == null || image(view, R.id.miniplayer_icon_image) == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            view = shownView();
        }
        assertEquals("miniplayer-channel-01", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals("Song", text(view, R.id.song_name));
        assertEquals("Album of Song", text(view, R.id.album_name));
        assertEquals("About Song", text(view, R.id.description_song));
        assertNotNull(image(view, R.id.miniplayer_image));
        assertNotNull(image(view, R.id.miniplayer_icon_image));
        assertEquals(R.drawable.ic_next_notification, imageResource(view, R.id.miniplayer_next));
        assertEquals(R.drawable.ic_previous_notification_gray, imageResource(view, R.id.miniplayer_previuos));
        // Exactly one of play and pause is visible, whichever the player state calls for.
        assertTrue(shown(view, R.id.miniplayer_play) != shown(view, R.id.miniplayer_pause));
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertTrue(shadowOf(tap).isActivityIntent());
        assertEquals(Activity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationButtonsDriveThePlayerAndSwapPlayPause() {
        createService();
        command("startforeground");
        Notification before = shadowOf(service).getLastForegroundNotification();

        // The pause action should both pause the player and post a new notification object with
        // the play button shown.
        command("pause");
        assertFalse(player().getPlayWhenReady());
        assertNotSame(before, shadowOf(service).getLastForegroundNotification());
        assertTrue(shown(shownView(), R.id.miniplayer_play));
        assertFalse(shown(shownView(), R.id.miniplayer_pause));

        command("play");
        assertTrue(player().getPlayWhenReady());
        assertFalse(shown(shownView(), R.id.miniplayer_play));
        assertTrue(shown(shownView(), R.id.miniplayer_pause));

        // next and previous only raise callback events; the player keeps its source.
        command("next");
        command("previous");
        assertEquals("[onNext, onPrevious]", events.subList(events.size() - 2, events.size()).toString());
    }

    @Test
    public void updatePlayerDataReloadsAndShowsTheNewSong() {
        createService();
        command("startforeground");
        // Clearing here makes the onNewSourceAdded check count only the update's reload.
        events.clear();

        MediastreamPlayerConfig next = new MediastreamPlayerConfig();
        next.src = "http://127.0.0.1:9/next.mp3";
        MediastreamPlayerService.updatePlayerData(next, miniConfig("Next song", false, true));
        // onNewSourceAdded is posted, so the looper must run before it can be seen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Uri.parse(next.src), media().uri);
        assertTrue(events.contains("onNewSourceAdded"));
        View view = shownView();
        assertEquals("Next song", text(view, R.id.song_name));
        // With next false and previous true, the icons flip compared with the first notification:
        // gray next, normal previous.
        assertEquals(R.drawable.ic_next_notification_gray, imageResource(view, R.id.miniplayer_next));
        assertEquals(R.drawable.ic_previous_notification, imageResource(view, R.id.miniplayer_previuos));
    }

    @Test
    public void updatePlayerDataBeforeTheServiceExistsChangesNothing() {
        // msPlayer is null after setUp, so this call is expected to leave the setup from
        // setupService untouched.
        MediastreamPlayerService.updatePlayerData(new MediastreamPlayerConfig(), miniConfig("Other", true, true));
        createService();
        command("startforeground");

        assertEquals("Song", text(shownView(), R.id.song_name));
        assertEquals(Uri.parse(config.src), media().uri);
    }

    @Test
    public void stopRemovesNotificationStopsAndDestroyReleasesWakeLockAndPlayer() throws Exception {
        config.src = wavFile();
        config.autoplay = false;
        createService();
        // Waiting for ready lets the load finish before the service is stopped and destroyed.
        advanceUntil("onReady");
        // A null intent is expected to return START_NOT_STICKY, while an unknown action still
        // returns START_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(Service.START_STICKY, command("unknown"));
        command("startforeground");

        assertEquals(Service.START_STICKY, command("stopforeground"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service should release the wake lock, clear the static player, and leave
        // the released ExoPlayer idle.
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(MediastreamPlayerService.getMsPlayer());
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
    }

    @Test
    public void bindGivesTheService() {
        createService();
        assertSame(service, ((MediastreamPlayerService.MediastreamPlayerBinder) service.onBind(new Intent())).getService());
    }
}
