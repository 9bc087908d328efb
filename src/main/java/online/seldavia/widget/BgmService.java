/*
 * Plays a playlist of audio tracks in the background with one MediaPlayer. It is steered by start
 * intents (including the notification's previous, toggle and next buttons), MediaSession transport
 * callbacks, audio-focus changes and the becoming-noisy broadcast. Those routes lead into
 * playIndex/prepareAndPlay, resumePlayer or pauseInternal, and the player's prepared, completion
 * and error callbacks then decide whether to start, loop or skip. setPlaying is the only place
 * that changes playing; it mirrors state into the static fields, switches foreground status and
 * calls the listener, while updateState refreshes session state, metadata and the notification.
 * Until ACTION_SET_PLAYLIST has supplied tracks, play, resume and skip actions do nothing.
 */
package online.seldavia.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** BGM 服务：持有 MediaPlayer(后台可播) + 音频焦点 + 通知(带上一首/暂停/下一首) +
 *  MediaSession(耳机/系统媒体键)。只靠 MediaPlayer 回调推进列表 — 无轮询。 */
public class BgmService extends Service {

    // 播放状态变化回调：是否在播、当前曲目下标、当前曲目标题。
    public interface Listener { void onBgmState(boolean playing, int index, String title); }
    /**
     * Static so an Activity in the same process can register without binding; setPlaying copies it
     * into a local before calling it, so a concurrent clearListener cannot null it between the
     * check and the call.
     */
    private static volatile Listener sListener;
    public static void setListener(Listener l) { sListener = l; }
    public static void clearListener() { sListener = null; }

    // 进程内镜像当前状态(同一进程里 Activity 可直接读，回前台时用来同步按钮)
    private static volatile boolean sPlaying = false;
    /**
     * sIndex and sTitle change as soon as a track is selected, before it has prepared, while
     * sPlaying changes only in setPlaying and onDestroy.
     */
    private static volatile int sIndex = 0;
    private static volatile String sTitle = "";
    public static boolean isPlayingNow() { return sPlaying; }
    public static int currentIndex() { return sIndex; }
    public static String currentTitle() { return sTitle; }

    // intent actions
    public static final String ACTION_PLAY = "online.seldavia.widget.bgm.PLAY";
    public static final String ACTION_RESUME = "online.seldavia.widget.bgm.RESUME";
    public static final String ACTION_NEXT = "online.seldavia.widget.bgm.NEXT";
    public static final String ACTION_PREV = "online.seldavia.widget.bgm.PREV";
    public static final String ACTION_PAUSE = "online.seldavia.widget.bgm.PAUSE";
    /**
     * SET_PLAYLIST only replaces the list and pointer; it never starts, stops or swaps the current
     * player, so a playing track continues.
     */
    public static final String ACTION_SET_PLAYLIST = "online.seldavia.widget.bgm.SET_LIST";
    public static final String ACTION_SET_MODE = "online.seldavia.widget.bgm.SET_MODE";

    /**
     * EXTRA_JSON holds a JSON array of objects with "title" and "src" keys.
     */
    private static final String EXTRA_JSON = "list";
    private static final String EXTRA_INDEX = "index";
    private static final String EXTRA_MODE = "mode";
    private static final String CHANNEL_ID = "bgm_playback";
    /**
     * The same id is used by startForeground, notify and cancel, so every update replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIF_ID = 2001;
    private static final String TAG = "YujinBgm";

    /**
     * url is already absolute here, because applyPlaylist prefixes root-relative paths.
     */
    private static final class Track {
        final String title;
        final String url;
        Track(String title, String url) { this.title = title; this.url = url; }
    }

    private final List<Track> tracks = new ArrayList<>();
    /**
     * Kept in range by applyPlaylist's clamp and playIndex's wrap; track() clamps again before
     * use.
     */
    private int index = 0;
    private String mode = "list"; // list | one | shuffle
    private MediaPlayer player;
    private MediaSession session;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private boolean playing = false;        // 实际播放中
    private boolean wantPlaying = false;    // 期望播放(等 prepared 后据此决定是否 start)
    /**
     * Set only when a can-duck focus loss lowered the volume; cleared on focus gain and by
     * releasePlayer, since a new player starts at full volume.
     */
    private boolean ducked = false;
    /**
     * True only after a transient focus loss, so a later focus gain resumes only audio the system
     * paused, not audio the user paused.
     */
    private boolean resumeOnFocusGain = false;
    /**
     * True from prepareAsync until the prepared or error callback; while set, position, duration
     * and pause calls on the player are skipped.
     */
    private boolean preparing = false;
    /**
     * Counts consecutive failures; playIndex resets it unless the error handler is the one
     * skipping.
     */
    private int errorStreak = 0;
    private boolean skipping = false;       // 错误回调跳过坏链期间为真：playIndex 不把 errorStreak 清零

    // ---------- lifecycle ----------

    @Override public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        createChannel();
        buildSession();
        noisy = new BecomingNoisy();
        // Registered for the whole service lifetime and unregistered in onDestroy; unplugging
        // headphones leads to stopAtUser.
        registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored; START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String a = intent.getAction();
        switch (a) {
            case ACTION_SET_PLAYLIST:
                applyPlaylist(intent.getStringExtra(EXTRA_JSON), intent.getIntExtra(EXTRA_INDEX, 0));
                break;
            case ACTION_SET_MODE: {
                String m = intent.getStringExtra(EXTRA_MODE);
                // Any other value is ignored and the previous mode stays; mode is read only later
                // by the completion listener and nextIndex.
                if ("list".equals(m) || "one".equals(m) || "shuffle".equals(m)) mode = m;
                break;
            }
            case ACTION_PLAY: {
                // Foreground status is taken right away, before the track prepares, so the
                // notification shows while loading; with an empty list playIndex also returns
                // early.
                if (!tracks.isEmpty()) startAsForeground();
                // The index extra defaults to the current track; playIndex wraps any value, e.g.
                // -1 with 5 tracks becomes 4.
                playIndex(intent.getIntExtra(EXTRA_INDEX, index), true);
                break;
            }
            case ACTION_NEXT: next(true); break;
            case ACTION_PREV: prev(); break;
            case ACTION_RESUME: {
                // An existing player resumes in place and keeps its position; with no player
                // (first start, or after every track failed) the current track is prepared from
                // scratch.
                if (player != null) {
                    resumePlayer();
                } else if (!tracks.isEmpty()) {
                    playIndex(index, true);
                }
                break;
            }
            // Unlike the session's pause, this keeps audio focus, and it clears resumeOnFocusGain.
            case ACTION_PAUSE: pauseInternal(false); break;
            default: break;
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // The receiver was registered in onCreate, so it is unregistered here. Focus is abandoned
        // before the player is released. A pause detached the notification, so it is cancelled here.
        if (noisy != null) unregisterReceiver(noisy);
        abandonFocus();
        releasePlayer();
        if (session != null) { session.setActive(false); session.release(); session = null; }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIF_ID);
        sPlaying = false;
        super.onDestroy();
    }

    /**
     * Binding is refused; the service is driven only by start intents and its static members.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    // ---------- playlist / mode ----------

    private void applyPlaylist(String json, int startIndex) {
        // A null extra leaves the list untouched, and malformed JSON throws in the JSONArray
        // constructor before tracks.clear(), so the old list survives.
        if (json == null) return;
        try {
            JSONArray arr = new JSONArray(json);
            tracks.clear();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Non-object entries and entries without src are skipped, so positions in the JSON
                // array and in tracks can differ.
                if (o == null) continue;
                String title = o.optString("title", "");
                String src = o.optString("src", "");
                if (src.isEmpty()) continue;
                // Only root-relative paths get the site origin prepended; full URLs are used as
                // given.
                if (src.startsWith("/")) src = "https://site.example" + src;
                tracks.add(new Track(title, src));
            }
            if (!tracks.isEmpty()) {
                // 列表内容变化后把当前指针夹回合法范围
                int n = player != null ? index : startIndex;     // 已有播放器时保持当前曲目位置
                // Clamps into the new list, e.g. a start index of 7 with 3 tracks becomes 2 and -1
                // becomes 0.
                index = Math.max(0, Math.min(tracks.size() - 1, n));
                sIndex = index;
                Track cur = tracks.get(index);
                sTitle = cur != null ? cur.title : "";
            }
        } catch (Exception e) {
            Log.w(TAG, "播放列表解析失败", e);
        }
    }

    private Track track() {
        if (tracks.isEmpty()) return null;
        return tracks.get(Math.max(0, Math.min(tracks.size() - 1, index)));
    }

    // ---------- playback ----------

    private void playIndex(int i, boolean auto) {
        if (tracks.isEmpty()) return;
        // Floor modulo so negative and overlarge values wrap: with 4 tracks, -1 gives ((-1 % 4) +
        // 4) % 4 = 3 and 5 gives 1.
        index = ((i % tracks.size()) + tracks.size()) % tracks.size();
        sIndex = index;
        // Recorded before preparing; the prepared callback starts only if this is still true, so a
        // pause during loading wins.
        wantPlaying = auto;
        Track t = track();
        sTitle = t == null ? "" : t.title;
        // While the error handler is skipping, the streak must survive the new track, or the
        // give-up limit would never be reached.
        if (!skipping) errorStreak = 0;
        prepareAndPlay(auto);
    }

    private void prepareAndPlay(final boolean auto) {
        final Track t = track();
        if (t == null) return;
        // Only one MediaPlayer exists at a time; the old one is reset and released before the new
        // one is created.
        releasePlayer();
        preparing = true;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // Starts only when the call asked for playback, nothing has since cleared wantPlaying, and
        // focus is granted; otherwise the prepared track is reported as paused.
        player.setOnPreparedListener(mp -> {
            preparing = false;
            if (auto && wantPlaying && requestFocus()) {
                mp.start();
                setPlaying(true);
            } else {
                setPlaying(false);
                updateState(false);
            }
        });
        player.setOnCompletionListener(mp -> {
            // 播完 = 单曲循环回绕，或者列表/随机切到下一首并继续播
            if ("one".equals(mode)) {
                // Single-track mode rewinds and restarts the same player; if that throws, it falls
                // back to advancing.
                try { mp.seekTo(0); mp.start(); setPlaying(true); } catch (Exception ignore) { next(true); }
            } else {
                next(true);
            }
        });
        MediaPlayer.OnErrorListener onError = (mp, what, extra) -> {
            Log.w(TAG, "播放出错 what=" + what + " extra=" + extra);
            preparing = false;
            errorStreak++;
            // Gives up after as many consecutive errors as there are tracks: with 4 tracks errors
            // 1 to 3 skip ahead and the 4th stops; with 1 track the first error stops.
            if (errorStreak < Math.max(1, tracks.size())) {
                // The flag brackets next(true) so the playIndex it reaches keeps errorStreak; it
                // must be cleared afterwards or later user selections would not reset the count.
                skipping = true;
                next(true);        // 跳过坏链，接着播下一首
                skipping = false;
            } else {
                // Every track failed once: the failed player goes, so nothing asks it for its state.
                releasePlayer();
                setPlaying(false);
                updateState(false);
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        };
        player.setOnErrorListener(onError);
        try {
            player.setDataSource(getApplicationContext(), Uri.parse(t.url));
            player.prepareAsync();
            // Posted immediately so the new title appears while the track is still loading.
            updateNotification();  // 立刻更新为新标题(尚未真正在播也先显示出来)
        } catch (Exception e) {
            Log.w(TAG, "设置音源失败", e);
            // Synchronous setDataSource or prepareAsync failures go through the same handler, so
            // they count toward the streak and skip like playback errors.
            onError.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Exceptions from a player in an error state are swallowed so releasing never throws
            // out of a callback.
            try { player.reset(); player.release(); } catch (Exception ignore) {}
            player = null;
        }
        preparing = false;
        ducked = false;
    }

    private int nextIndex() {
        // Shuffle draws a uniform random index different from the current one; with a single track
        // it falls through and (0 + 1) % 1 replays track 0.
        if ("shuffle".equals(mode) && tracks.size() > 1) {
            int n = index;
            while (n == index) n = (int) (Math.random() * tracks.size());
            return n;
        }
        // List order wraps from last to first, e.g. index 3 of 4 goes to 0; one mode also uses
        // this for a manual next.
        return (index + 1) % tracks.size();
    }

    private void next(boolean auto) {
        if (tracks.isEmpty()) return;
        playIndex(nextIndex(), auto);
    }

    private void prev() {
        if (tracks.isEmpty()) return;
        // 播放超过 3 秒再按"上一首"就回到本曲开头，否则切到上一首
        if (player != null) {
            // Past 3000 ms the current track rewinds and keeps its play state; while preparing,
            // safePosition reports 0, so the press goes to the previous track.
            if (safePosition() >= 3000) {
                try { player.seekTo(0); } catch (Exception ignore) {}
                updateState(playing);
                return;
            }
        }
        // Wraps backwards, e.g. from index 0 of 5 to 4.
        playIndex((index - 1 + tracks.size()) % tracks.size(), true);
    }

    private void setPlaying(boolean p) {
        playing = p;
        wantPlaying = p;
        sPlaying = p;
        sIndex = index;
        Track t = track();
        sTitle = t == null ? "" : t.title;
        if (p) startAsForeground();   // 开始播放时升为前台服务
        else stopForeground(STOP_FOREGROUND_DETACH);   // 暂停时退出前台，通知留下并可滑走
        updateState(p);
        Listener l = sListener;
        if (l != null) l.onBgmState(p, index, sTitle);
    }

    /**
     * Resumes the current player. While its track still prepares, only wantPlaying is set and
     * onPrepared starts it. If focus is denied, nothing starts and the state stays paused.
     */
    private void resumePlayer() {
        if (preparing) wantPlaying = true;
        else if (requestFocus()) { player.start(); setPlaying(true); }
    }

    private void pauseInternal(boolean transientLoss) {
        // Only a transient loss passes true here, so only that case may resume on a later focus
        // gain.
        resumeOnFocusGain = transientLoss;
        wantPlaying = false;
        boolean wasPlaying = playing;
        // pause() is called only on a prepared, playing player; otherwise only the flags change.
        if (player != null && wasPlaying && !preparing) {
            try { player.pause(); } catch (Exception ignore) {}
        }
        // 仅当确实处于播放中才置非播放态
        if (wasPlaying) setPlaying(false);
    }

    /** 用户主动停止(耳机拔出、系统媒体键暂停/停止)：暂停并交出音频焦点。 */
    private void stopAtUser() {
        pauseInternal(false);
        resumeOnFocusGain = false;
        // Giving up focus after a user stop means no later focus gain arrives to restart playback.
        abandonFocus();
    }

    // ---------- audio focus ----------

    private boolean requestFocus() {
        // With no AudioManager, focus is treated as granted so playback can still start.
        if (audioManager == null) return true;
        if (focusRequest == null) {
            // Built once and reused so abandonAudioFocusRequest receives the same request object;
            // setWillPauseWhenDucked(true) means the system sends can-duck changes here instead of
            // lowering the volume itself.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this::onFocusChange)
                    .build();
        }
        // Any result other than GRANTED counts as refused and leaves playback stopped.
        return audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (audioManager != null && focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
    }

    private void onFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss pauses without auto-resume and gives focus back.
            pauseInternal(false); resumeOnFocusGain = false; abandonFocus();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pauseInternal(true);
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (player != null && playing) {
                // Ducking lowers both channels to 20% of full volume instead of pausing; only a
                // playing player is ducked.
                try { player.setVolume(0.2f, 0.2f); ducked = true; } catch (Exception ignore) {}
            }
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            // On regained focus the ducked volume is restored first, then playback resumes only if
            // a transient loss paused it and it is not already playing.
            if (player != null && ducked) { try { player.setVolume(1f, 1f); } catch (Exception ignore) {} ducked = false; }
            if (resumeOnFocusGain && player != null && !playing) {
                resumeOnFocusGain = false;
                try { resumePlayer(); } catch (Exception ignore) {}
            }
        }
    }

    // ---------- media session + notification ----------

    private BecomingNoisy noisy;

    private void buildSession() {
        session = new MediaSession(this, "YujinBgm");
        // 声明本会话接管媒体按键与传输控制
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() {
                // Mirrors ACTION_RESUME: an idle player resumes, and with no player the current
                // track is prepared and played.
                if (player != null && !playing) resumePlayer();
                else if (player == null && !tracks.isEmpty()) playIndex(index, true);
            }
            // The session's pause goes through stopAtUser, which also gives up focus, unlike the
            // notification's pause action.
            @Override public void onPause() { stopAtUser(); }
            @Override public void onSkipToNext() { next(true); }
            @Override public void onSkipToPrevious() { prev(); }
            // Stopping the session also stops the service; onDestroy then releases the player,
            // focus and session, and takes the notification away.
            @Override public void onStop() { stopAtUser(); stopSelf(); }
            @Override public void onSeekTo(long pos) {
                // The seek position is cast to int milliseconds, and the session state is
                // republished with the current play flag.
                if (player != null) { try { player.seekTo((int) pos); } catch (Exception ignore) {} updateState(playing); }
            }
        });
        session.setActive(true);
        // Publishes an initial paused state before any player exists.
        updateState(false);
    }

    private void updateState(boolean p) {
        if (session == null) return;
        // Position is 0 without a player; speed 1 while playing and 0 when paused.
        PlaybackState.Builder sb = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_SEEK_TO)
                .setState(p ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        player == null ? 0 : safePosition(), p ? 1f : 0f);
        session.setPlaybackState(sb.build());
        // Metadata is set only when a track exists; duration is 0 with no player or while
        // preparing.
        Track t = track();
        if (t != null) {
            MediaMetadata.Builder mb = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, t.title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, getString(R.string.app_name))
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, player == null ? 0 : safeDuration());
            session.setMetadata(mb.build());
        }
        // Every state publish also rebuilds the notification, so its toggle button follows the
        // flag.
        updateNotification();
    }

    // A preparing player is not asked: a device answers that with an error.
    private long safePosition() { try { return preparing ? 0 : player.getCurrentPosition(); } catch (Exception e) { return 0; } }
    private long safeDuration() { try { return preparing ? 0 : player.getDuration(); } catch (Exception e) { return 0; } }

    // ---------- notification ----------

    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Low importance, with no sound, vibration or badge, so track changes stay silent.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                getString(R.string.bgm_channel_name), NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(getString(R.string.bgm_channel_desc));
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    private PendingIntent actionIntent(String action) {
        Intent i = new Intent(this, BgmService.class).setAction(action);
        // The request code is derived from the action, so each button keeps its own PendingIntent.
        return PendingIntent.getService(this, action.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, WebActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings back an existing WebActivity instead of stacking a new
        // one.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Track t = track();
        String title = t == null ? getString(R.string.app_name) : t.title;

        Notification.Action aPrev = new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_bgm_prev), getString(R.string.bgm_prev),
                actionIntent(ACTION_PREV)).build();
        // While playing, the middle button shows pause and sends ACTION_PAUSE; otherwise it shows
        // play and sends ACTION_RESUME.
        Notification.Action aToggle = new Notification.Action.Builder(
                Icon.createWithResource(this, playing ? R.drawable.ic_bgm_pause : R.drawable.ic_bgm_play),
                getString(playing ? R.string.bgm_pause : R.string.bgm_play),
                actionIntent(playing ? ACTION_PAUSE : ACTION_RESUME)).build();
        Notification.Action aNext = new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_bgm_next), getString(R.string.bgm_next),
                actionIntent(ACTION_NEXT)).build();

        // Ongoing only while playing, so a paused notification can be swiped away; compact-view
        // indexes 0, 1 and 2 follow the order of addAction.
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_yujin)
                .setContentTitle(title)
                .setContentText(getString(R.string.bgm_notif_sub))
                .setContentIntent(tap)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                .addAction(aPrev).addAction(aToggle).addAction(aNext)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session == null ? null : session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
    }

    private void startAsForeground() {
        Notification n = buildNotification();
        // The overload taking a foreground service type exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIF_ID, n);
    }

    private void updateNotification() {
        Notification n = buildNotification();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // While playing, the update is posted through startForeground so the service stays in the
        // foreground; when paused it is a plain notify.
        if (playing) {
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIF_ID, n);
        } else {
            // 未在播放时只刷新通知(此时通知非 ongoing，可滑走)
            nm.notify(NOTIF_ID, n);
        }
    }

    private class BecomingNoisy extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            // The action is checked again although the filter registers only this one.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) stopAtUser();
        }
    }
}
