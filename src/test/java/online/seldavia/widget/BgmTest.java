/*
 * Drives BgmService the way the system and the page do. Commands become started-service intents,
 * and deliver() hands them to one service instance and then runs the main looper. The shadow media
 * players get fixed track lengths, preparation delays and scheduled errors, chosen by source path.
 * Tests read the service's static state, the WebView's last evaluated script, the foreground
 * notification, and private fields reached by reflection. JUnit makes a new instance for each
 * test, so the service field starts null and the first delivered intent creates the service.
 */
package online.seldavia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Background music driven by the page through YujinBridge, and the rules BgmService plays by. */
@RunWith(AppTestRunner.class)
public class BgmTest {
    /**
     * Four entries, and the second has no src. The tests expect that entry to be left out, so
     * playable indexes 0, 1 and 2 are the first, third and fourth entries, and stepping wraps
     * among those three.
     */
    private static final String LIST = "[{\"title\":\"一\",\"src\":\"/bgm/1.mp3\"},{\"title\":\"无源\"},"
            + "{\"title\":\"二\",\"src\":\"https://cdn.example/2.mp3\"},{\"title\":\"三\",\"src\":\"/bgm/3.mp3\"}]";
    private final Application app = (Application) Host.app();
    /**
     * Built from the first started intent in deliver() and reused for every later one, so all
     * commands reach the same service.
     */
    private ServiceController<BgmService> service;

    @Before
    public void tracksLastOneSecondAndBadOnesFail() {
        // Every source plays for 1000 ms. Sources with /slow/ in the path take 100 ms to prepare
        // and others none, and those with /bad/ raise an unknown error 10 ms into playback. Idling
        // the main looper past these marks drives completion, preparation and failure.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The provider receives a DataSource, whose dataSource field holds the path or URI
            // string that these rules match against.
            String src = ReflectionHelpers.getField(source, "dataSource").toString();
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, src.contains("/slow/") ? 100 : 0);
            if (src.contains("/bad/")) info.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
    }

    /** Players answer a call made in the wrong state with onError(-38, 0), as a device does. */
    private static void wrongStateCallsFail() {
        // Set before any player exists in the tests that call it, so the rule applies to every
        // player the service creates afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** The system delivering the started service intents to the one BgmService, as the manifest declares it. */
    private void deliver() {
        // Drains the queued start requests one by one, including any queued while earlier ones are
        // handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Only the first intent builds and creates the service. onCreate runs once, as it does
            // for a service that is already running.
            if (service == null) service = Robolectric.buildService(BgmService.class, intent).create();
            // Every delivery uses no flags and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        // Runs what the commands posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String action, String extra, Object value) {
        Intent intent = new Intent(app, BgmService.class).setAction(action);
        // An Integer value goes in as an int extra and anything else as a String. A null extra
        // name sends the bare action, as NEXT, PREV, PAUSE and RESUME do here.
        if (value instanceof Integer) intent.putExtra(extra, (int) (Integer) value);
        else if (extra != null) intent.putExtra(extra, (String) value);
        // Only queued as a started-service request on the shadow application; nothing runs until
        // deliver() pulls it.
        app.startService(intent);
        deliver();
    }

    private MediaPlayer player() {
        // Reads the service's private player field, which is whatever player the service holds
        // after the last track change.
        return ReflectionHelpers.getField(service.get(), "player");
    }

    /** The listener of the service's last audio focus request, through which the system reports focus changes. */
    private AudioManager.OnAudioFocusChangeListener focusListener() {
        // Only the most recent focus request is read, so after the service asks for focus again,
        // the listener of that new request is returned.
        return shadowOf(app.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(2001);
    }

    private void play(String list, int index) {
        // Each command is delivered and the looper idled before the next, so the list is in place
        // before play.
        command(BgmService.ACTION_SET_PLAYLIST, "list", list);
        command(BgmService.ACTION_PLAY, "index", index);
    }

    @Test
    public void pageCommandsPlayPauseAndSkipWithTheMediaNotification() throws Exception {
        app.getSharedPreferences("shell", 0).edit().putInt("seen_version", 1).commit();
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web);

        // The bridge calls queue start requests, which the deliver() below hands to the service.
        Host.callBridge(web, "bgmSetPlaylist", LIST, 0);
        // Index 1 among the playable tracks, which the assertions expect to be the third list
        // entry.
        Host.callBridge(web, "bgmPlay", 1);
        deliver();

        assertTrue(BgmService.isPlayingNow());
        assertEquals("二", BgmService.currentTitle());
        // The page is told the playing state and the index it asked for, through the native
        // callback object on window.
        assertEquals("window.AyjBgmNative&&window.AyjBgmNative.onState(true,1)", shadowOf(web).getLastEvaluatedJavascript());
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("二", shown.extras.getString(Notification.EXTRA_TITLE));
        // actions[1] is the play/pause toggle. It is labelled bgm_pause while playing and bgm_play
        // after a pause.
        assertEquals(app.getString(R.string.bgm_pause), shown.actions[1].title.toString());
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class));

        Host.callBridge(web, "bgmPause");
        deliver();
        assertFalse(BgmService.isPlayingNow());
        assertEquals("window.AyjBgmNative&&window.AyjBgmNative.onState(false,1)", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(app.getString(R.string.bgm_play), notification().actions[1].title.toString());

        // Sends the intent saved in the toggle's PendingIntent, as a tap on the notification
        // button does, and delivers it like any other command.
        app.startService(shadowOf(notification().actions[1].actionIntent).getSavedIntent());
        deliver();
        assertTrue(BgmService.isPlayingNow());
        // actions[2] skips forward, here from the second playable track to the third.
        app.startService(shadowOf(notification().actions[2].actionIntent).getSavedIntent());
        deliver();
        assertEquals("三", BgmService.currentTitle());
        // From the last track, next wraps to the first. Its relative /bgm/1.mp3 src is expected to
        // be resolved against the site host.
        Host.callBridge(web, "bgmNext");
        deliver();
        assertEquals("一", BgmService.currentTitle());
        assertEquals("https://site.example/bgm/1.mp3", shadowOf(player()).getSourceUri().toString());
        // Prev from the first track wraps to the last.
        Host.callBridge(web, "bgmPrev");
        deliver();
        assertEquals("三", BgmService.currentTitle());
    }

    @Test
    public void playlistAndModeIgnoreWhatTheyCannotUse() {
        // Starts on the third playable track, then sends a malformed list and an unknown mode.
        // Next wrapping to the first track shows that both were ignored and the old list kept.
        play(LIST, 2);
        command(BgmService.ACTION_SET_PLAYLIST, "list", "[not json");
        command(BgmService.ACTION_SET_MODE, "mode", "loop");
        command(BgmService.ACTION_NEXT, null, null);
        assertEquals("一", BgmService.currentTitle());

        // Four seconds of play pass before the first prev, while each track lasts 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The assertions expect this prev to keep the title and leave the player's position below
        // the track's 1000 ms length. Only the second prev steps back to the last track.
        command(BgmService.ACTION_PREV, null, null);
        assertEquals("一", BgmService.currentTitle());
        assertTrue(shadowOf(player()).getCurrentPositionRaw() < 1000);
        command(BgmService.ACTION_PREV, null, null);
        assertEquals("三", BgmService.currentTitle());
    }

    @Test
    public void finishedTracksRepeatInOneWrapInListAndChangeInShuffle() {
        play(LIST, 2);
        // The 1100 ms idle passes the last track's 1000 ms end, and the default mode moves on to
        // the first track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("一", BgmService.currentTitle());

        command(BgmService.ACTION_SET_MODE, "mode", "shuffle");
        // In shuffle, each completion (every 1000 ms) must land on a title other than the one that
        // just ended. Ten rounds check this repeatedly.
        for (int i = 0; i < 10; i++) {
            String before = BgmService.currentTitle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertNotEquals(before, BgmService.currentTitle());
        }

        // In one mode the finished track starts again, with the same title and still playing after
        // its end.
        command(BgmService.ACTION_SET_MODE, "mode", "one");
        String repeated = BgmService.currentTitle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(repeated, BgmService.currentTitle());
        assertTrue(BgmService.isPlayingNow());
    }

    @Test
    public void resumeAndPauseWhileATrackPreparesDecideOnlyWhetherItStarts() {
        // From here on, players emulate the errors a device raises for calls in the wrong state.
        // These /slow/ tracks each spend 100 ms preparing.
        wrongStateCallsFail();
        String list = "[{\"title\":\"慢一\",\"src\":\"/slow/1.mp3\"},{\"title\":\"慢二\",\"src\":\"/slow/2.mp3\"},"
                + "{\"title\":\"慢三\",\"src\":\"/slow/3.mp3\"}]";
        play(list, 0);
        // Resume arrives while the first track is still preparing, and after the 200 ms idle that
        // track must be playing.
        command(BgmService.ACTION_RESUME, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("慢一", BgmService.currentTitle());
        assertTrue(BgmService.isPlayingNow());

        // Play and then pause inside the new track's preparation: it finishes preparing without
        // starting, and a later resume starts it.
        command(BgmService.ACTION_PLAY, "index", 1);
        command(BgmService.ACTION_PAUSE, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("慢二", BgmService.currentTitle());
        assertFalse(BgmService.isPlayingNow());
        command(BgmService.ACTION_RESUME, null, null);
        assertEquals("慢二", BgmService.currentTitle());
        assertTrue(BgmService.isPlayingNow());

        // The same check with focus: a transient loss and regain during preparation still let the
        // next track start once prepared.
        command(BgmService.ACTION_NEXT, null, null);
        AudioManager.OnAudioFocusChangeListener focus = focusListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("慢三", BgmService.currentTitle());
        assertTrue(BgmService.isPlayingNow());
    }

    @Test
    public void playbackErrorsSkipUntilEveryTrackFailedOnce() {
        wrongStateCallsFail();
        // The failing first track makes the service skip to the good one, which then plays.
        play("[{\"title\":\"坏一\",\"src\":\"/bad/1.mp3\"},{\"title\":\"好\",\"src\":\"/ok.mp3\"}]", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("好", BgmService.currentTitle());
        assertTrue(BgmService.isPlayingNow());

        // With every track failing, playback must stop within the five idle seconds.
        play("[{\"title\":\"坏一\",\"src\":\"/bad/1.mp3\"},{\"title\":\"坏二\",\"src\":\"/bad/2.mp3\"}]", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(BgmService.isPlayingNow());

        // Setting these relative URIs as a data source throws IOException, so they fail before
        // playback instead of during it.
        for (String relative : new String[]{"music/a.mp3", "music/b.mp3"}) {
            // The exception is keyed on the DataSource the player gets when given this URI
            // together with the app context.
            ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(relative)), new IOException("no such file"));
        }
        play("[{\"title\":\"无文件\",\"src\":\"music/a.mp3\"},{\"title\":\"无文件二\",\"src\":\"music/b.mp3\"}]", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(BgmService.isPlayingNow());
        // An idle main looper shows that nothing is still scheduled after both sources failed.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void mediaSessionFocusAndUnpluggedHeadphonesControlPlayback() throws Exception {
        play(LIST, 0);
        MediaSession session = ReflectionHelpers.getField(service.get(), "session");
        // MediaSession wraps the registered callback, and the inner mCallback is the callback set
        // on the session, so calls here act as a controller's commands.
        MediaSession.Callback controls = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        controls.onPause();
        // The session commands' effects are posted, so the looper is idled before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BgmService.isPlayingNow());
        controls.onPlay();
        // Play, then skip from the first playable track, lands on the second.
        controls.onSkipToNext();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("二", BgmService.currentTitle());
        // Seek reaches the player itself, whose raw position becomes 500 ms.
        controls.onSeekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, shadowOf(player()).getCurrentPositionRaw());

        AudioManager.OnAudioFocusChangeListener focus = focusListener();
        // A transient loss pauses at once and a regain resumes, both without any looper idle.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(BgmService.isPlayingNow());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(BgmService.isPlayingNow());
        // Ducking lowers the left volume to 0.2 instead of pausing, and a regain restores it to
        // 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, shadowOf(player()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0.001f);

        // Unplugged headphones pause playback. Unlike the transient loss above, a later focus gain
        // must not resume it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BgmService.isPlayingNow());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(BgmService.isPlayingNow());

        // Stop after play ends playback and makes the service stop itself. Destroying it, as the
        // system then does, removes the notification.
        controls.onPlay();
        controls.onStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BgmService.isPlayingNow());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();   // the system destroys a service that stopped itself
        assertNull(notification());
    }
}
