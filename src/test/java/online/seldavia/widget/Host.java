package online.seldavia.widget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The parts of the host that tests play: the launcher placing and resizing widgets, and waiting for work. */
final class Host {
    private static int nextWidgetId = 1;

    private Host() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while background work goes on; fails after 10 s. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Places a widget of the provider as a launcher does: binds a new id with the provider info that the
     * manifest's meta-data names, then sends the provider APPWIDGET_ENABLED (first of its kind) and
     * APPWIDGET_UPDATE.
     */
    static int placeWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        Context app = app();
        ComponentName component = new ComponentName(app, provider);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        boolean first = manager.getAppWidgetIds(component).length == 0;
        int xml = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        try (XmlResourceParser parser = app.getResources().getXml(xml)) {
            while (parser.next() != XmlResourceParser.START_TAG) { /* to the root tag */ }
            info.initialLayout = parser.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android", "initialLayout", 0);
        }
        int id = nextWidgetId++;
        shadowOf(manager).addBoundWidget(id, info);
        if (first) app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** Resizes a placed widget as a launcher does: new size options, then APPWIDGET_UPDATE_OPTIONS. */
    static void resizeWidget(int id, int minWidthDp, int minHeightDp) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeightDp);
        manager.updateAppWidgetOptions(id, options);
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(manager.getAppWidgetInfo(id).provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, manager.getAppWidgetOptions(id)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the widget's last RemoteViews show, applied to a view as the launcher applies them. */
    static View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    static String widgetText(int id, int viewId) {
        View root = widgetView(id);
        if (root == null) return null;
        TextView text = root.findViewById(viewId);
        return text == null || text.getVisibility() != View.VISIBLE ? null : text.getText().toString();
    }
}
