/*
 * Shared AppWidgetProvider base whose callbacks only forward to WidgetUpdater and App, so
 * subclasses get update, resize and scheduling behaviour without overriding anything.
 */
package online.seldavia.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // onUpdate 在主线程被系统调用:刷新交给后台异步完成,不阻塞主线程。
        WidgetUpdater.tickAsync(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // 改尺寸时按新尺寸异步重排。
        WidgetUpdater.resizeAsync(context);
    }

    @Override
    public void onEnabled(Context context) {
        // 桌面加第一个组件时补一次 WorkManager 周期任务排队(KEEP 幂等)。
        App.schedulePeriodic(context);
    }

    /**
     * Nothing is cancelled when the last widget is removed, so the periodic job enqueued earlier
     * keeps running.
     */
    @Override
    public void onDisabled(Context context) {
    }
}
