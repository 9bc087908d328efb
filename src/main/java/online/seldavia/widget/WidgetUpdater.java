/*
 * Runs widget work on one background thread and decides when cached content changes. The async
 * entry points post to a single-thread executor, so ticks, redraws, manual refreshes and type
 * reloads run one at a time against the shared WidgetPrefs cache; the blocking variants run on the
 * caller's thread instead. Refresh paths first call ensureDay to fetch the on-this-day entry once
 * per day, then keep a pinned entry or fetch regular content, and finally redraw through
 * WidgetRenderer. Manual refresh results reduce to three codes that decide the toast.
 */
package online.seldavia.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 对外入口：
 *   - tickAsync(context)：后台切日检查并重绘桌面。
 *   - resizeAsync(context) / renderAsync(context)：后台重绘。
 *   - manualRefreshAsync(context, pending)：手动刷新，没刷到新内容时弹 Toast。
 *   - reloadAsync(context, onDone)：切类型后拉新缓存再重绘，完成后回调。
 */
final class WidgetUpdater {

    private static final String TAG = "YujinWidget";
    /** 后台单线程执行器——网络和解码不在主线程做。 */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    private WidgetUpdater() {}

    /** 定时刷新入口：先做那年今日切日检查，再重绘并前进一张。 */
    static void tickAsync(Context context) {
        Context app = context.getApplicationContext();
        // Only the application context is captured, so the queued task holds no receiver or
        // activity.
        EXEC.execute(() -> tick(app));
    }

    /** 纯重绘，不重取远端，也不前进轮播。 */
    static void resizeAsync(Context context) {
        Context app = context.getApplicationContext();
        EXEC.execute(() -> redraw(app, false));
    }

    /** 重绘并前进轮播。 */
    static void renderAsync(Context context) {
        Context app = context.getApplicationContext();
        EXEC.execute(() -> redraw(app, true));
    }

    /** 手动刷新：没刷到新内容时弹 Toast 提示。 */
    static void manualRefreshAsync(Context context, BroadcastReceiver.PendingResult pending) {
        manualRefreshAsync(context, pending, false);
    }

    /** suppressToast 为 true 时不弹 Toast；pending 非空时在刷新结束后 finish。 */
    static void manualRefreshAsync(Context context,
                                   BroadcastReceiver.PendingResult pending,
                                   boolean suppressToast) {
        Context app = context.getApplicationContext();
        // The outer try catches a rejected execute call, so pending is still finished.
        try {
            EXEC.execute(() -> {
                // Starting from UNCHANGED means an exception inside the refresh ends in the
                // no-new-content toast.
                int code = REFRESH_UNCHANGED;
                try {
                    code = manualRefreshCode(app);
                } catch (Throwable t) {
                    Log.w(TAG, "手动刷新异常：" + t.getMessage());
                } finally {
                    // pending is finished before the toast is posted, which ends the broadcast as
                    // soon as the work completes.
                    if (pending != null) pending.finish();
                }
                // 没刷到新内容时提示用户。
                if (code != REFRESH_OK && !suppressToast) notifyNoChange(app, code);
            });
        } catch (Throwable t) {
            Log.w(TAG, "手动刷新排期失败：" + t.getMessage());
            if (pending != null) pending.finish();
        }
    }

    /** 主线程 Toast 提示"刷也没刷到"。
     *  调用方在后台线程，所以显式切到主线程弹出。 */
    private static void notifyNoChange(Context app, int code) {
        // PINNED gets its own message; every other non-OK code, including errors, shows the no-new
        // message.
        final String msg = app.getString(code == REFRESH_PINNED
                ? R.string.widget_refresh_pinned
                : R.string.widget_refresh_no_new);
        // The toast is posted to the main looper because this method runs on the executor thread.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(app, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Runs on the caller's thread; PINNED and UNCHANGED both come back as false.
     */
    static boolean manualRefreshBlocking(Context context) {
        return manualRefresh(context.getApplicationContext());
    }

    /**
     * 切类型专用：先拉新类型对应的缓存再渲染。拉取失败只记日志，上一份缓存继续顶着。
     * 完成后在主线程执行 onDone。
     */
    static void reloadAsync(Context context, Runnable onDone) {
        Context app = context.getApplicationContext();
        EXEC.execute(() -> {
            try {
                String type = WidgetPrefs.getType(app);
                TodayData td = TodayApi.fetch(type, null);
                if (td != null) WidgetPrefs.savePayload(app, td.raw);
            } catch (Throwable t) {
                Log.w(TAG, "换类型后拉取失败：" + t.getMessage());
            }
            // Redraws and advances the carousel even if the fetch failed, using whatever payload
            // is cached.
            redraw(app, true);
            if (onDone != null) new Handler(Looper.getMainLooper()).post(onDone);
        });
    }

    /** 在调用线程上同步执行一次 tick。 */
    static void tickBlocking(Context context) {
        tick(context.getApplicationContext());
    }

    private static void tick(Context app) {
        ensureDay(app);     // 跨过 00:00 时取那年今日
        redraw(app, true);  // 跟着定时前进一张，自动轮播
    }

    /** 确保那年今日缓存对得上今天——无缓存或日期变了就取一次；随后顺带刷新当天常规缓存。 */
    private static void ensureDay(Context app) {
        String needDay = WidgetPrefs.todayKey();
        // The day key is stored both for a hit and for an empty day, so one completed check stops
        // further requests that day.
        if (needDay.equals(WidgetPrefs.otdDay(app))) return;        // 今天已查过（命中或空），不重复请求
        try {
            String raw = TodayApi.fetchOnThisDayRaw();
            TodayData otd = TodayData.fromOnThisDay(raw, WidgetPrefs.today());
            if (otd != null) WidgetPrefs.saveOtd(app, needDay, raw);
            else WidgetPrefs.markOtdEmpty(app, needDay);            // 那年今天没有，记下免得重复拉
        } catch (Throwable t) {
            Log.w(TAG, "那年今日拉取失败，下个周期再试：" + t.getMessage());
            // This return also skips the regular fetch below and leaves the day unmarked, so the
            // next call retries both.
            return;                                                 // 失败不写缓存，下个周期再来
        }
        try {
            TodayData normal = TodayApi.fetch(WidgetPrefs.getType(app), null);
            if (normal != null) WidgetPrefs.savePayload(app, normal.raw);
        } catch (Throwable t) {
            Log.w(TAG, "当天常规物料缓存失败：" + t.getMessage());
        }
    }

    /** 点 ↻ 的实际动作：本地已锁那年今日就不动；否则拉常规缓存，seq 没变就说"没刷出新的"。 */
    private static boolean manualRefresh(Context app) {
        return manualRefreshCode(app) == REFRESH_OK;
    }

    private static int manualRefreshCode(Context app) {
        ensureDay(app);     // 先处理跨过 00:00 的切日
        // A pinned on-this-day entry is redrawn without advancing, and no regular fetch is made.
        if (WidgetPrefs.isOtdPinned(app)) {
            Log.i(TAG, "那年今日还没点开，先不换");
            redraw(app, false);
            return REFRESH_PINNED;
        }
        TodayData cur = WidgetPrefs.last(app);
        String curSeq = (cur == null) ? null : cur.seq;
        TodayData fresh;
        try {
            // The current seq goes along with the request so the server can exclude it.
            fresh = TodayApi.fetch(WidgetPrefs.getType(app), curSeq);
            if (fresh == null) return REFRESH_UNCHANGED;
            if (sameSeq(curSeq, fresh.seq)) {
                Log.i(TAG, "seq 仍是 " + fresh.seq + "，服务端 exclude 未生效，保持原样");
                return REFRESH_UNCHANGED;
            } else {
                // Clearing the photo makes the redraw pick a new random local photo when the album
                // is empty.
                WidgetPrefs.savePayload(app, fresh.raw);
                WidgetPrefs.clearCurrentPhoto(app);
                redraw(app, true);
                return REFRESH_OK;
            }
        } catch (Throwable t) {
            Log.w(TAG, "手动刷新失败，保留缓存：" + t.getMessage());
            return REFRESH_UNCHANGED;
        }
    }

    private static boolean sameSeq(String current, String fresh) {
        // A null or empty current seq never matches. For example, "" against "42" gives false, so
        // first content is accepted as new, while "42" against "42" gives true.
        return current != null && !current.isEmpty() && current.equals(fresh);
    }

    private static void redraw(Context app, boolean advanceCarousel) {
        // Errors are only logged, so callers such as reloadAsync still reach their onDone.
        try { WidgetRenderer.updateAll(app, advanceCarousel); }
        catch (Throwable t) { Log.w(TAG, "重绘失败", t); }
    }

    // 手动刷新结果分类——供 Toast 提示使用。
    static final int REFRESH_OK = 0;          // 拿到新内容并成功缓存，重绘
    static final int REFRESH_PINNED = 1;      // 那年今日还没点开，不换
    static final int REFRESH_UNCHANGED = 2;   // seq 没变、没拿到数据或出错
}
