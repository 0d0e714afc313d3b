/*
 * A runnable sample of app code: it builds a player config and a mini-player config from system
 * properties, falling back to defaults. It then calls setupService with no callback, creates the
 * service, and sends "startforeground" and then "pause". After each action it prints the song,
 * album and description shown in the notification, and which of play or pause is visible.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example: does an app's part under Robolectric, which stands in for the device.
 * mvn -B test -Dtest=MiniPlayerExample -Dsong=... -Dalbum=... -Ddescription=... -Dsrc=...
 */
@RunWith(RobolectricTestRunner.class)
public class MiniPlayerExample {
    @Test
    public void run() {
        // The application context stands in for an app's context; the service tests use an
        // Activity instead.
        Context context = RuntimeEnvironment.getApplication();
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        // The default source is never played here; only the notification output matters.
        config.src = System.getProperty("src", "http://127.0.0.1:9/song.mp3");
        MediastreamMiniPlayerConfig miniConfig = new MediastreamMiniPlayerConfig();
        miniConfig.songName = System.getProperty("song", "A song");
        miniConfig.albumName = System.getProperty("album", "An album");
        miniConfig.description = System.getProperty("description", "A description");

        // No callback is registered, so the notification is the only output, and setupService has
        // to come before the service is created.
        MediastreamPlayerService.setupService(context, config, new FrameLayout(context), new PlayerView(context),
                miniConfig, false, "account", null);
        MediastreamPlayerService service = Robolectric.buildService(MediastreamPlayerService.class).create().get();
        send(service, "startforeground");
        send(service, "pause");
    }

    private static void send(MediastreamPlayerService service, String action) {
        // The action name is built the same way as in the service tests: package name, ".action.",
        // then the action.
        service.onStartCommand(new Intent(service.getPackageName() + ".action." + action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View view = shadowOf(service).getLastForegroundNotification().bigContentView
                .apply(service, new FrameLayout(service));
        // "button=play" means the play button is visible, which is what the notification shows
        // after "pause".
        System.out.println("after " + action + ": song=" + text(view, R.id.song_name)
                + " album=" + text(view, R.id.album_name) + " description=" + text(view, R.id.description_song)
                + " button=" + (view.findViewById(R.id.miniplayer_play).getVisibility() == View.VISIBLE ? "play" : "pause"));
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }
}
