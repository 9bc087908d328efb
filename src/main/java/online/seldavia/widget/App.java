/*
 * Registers a unique periodic WorkManager job for RefreshWorker when the process starts;
 * schedulePeriodic is also reached from the widget provider, so every call must leave exactly one
 * job in place.
 */
package online.seldavia.widget;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * 定时刷新:WorkManager 每 30 分钟一次的周期任务(需联网),唤醒 RefreshWorker 刷新小部件。
 */
public class App extends Application {
    private static final String TAG = "YujinWidget";
    /**
     * Unique work name that KEEP matches against; renaming it would enqueue a second periodic job
     * alongside the one already stored under the old name.
     */
    private static final String PERIODIC_WORK = "yujin-widget-periodic-30m";

    @Override
    public void onCreate() {
        super.onCreate();
        schedulePeriodic(this);
    }

    /** 排队一次 WorkManager 周期任务(KEEP:已存在就不重设,进程重启安全)。 */
    static void schedulePeriodic(Context context) {
        // Throwable rather than Exception is caught so that even an Error from WorkManager setup
        // cannot crash Application.onCreate.
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    RefreshWorker.class, 30L, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (Throwable t) {
            // WorkManager 异常只记日志,不影响调用方
            Log.w(TAG, "WorkManager 定时任务没排上", t);
        }
    }
}
