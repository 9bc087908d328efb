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
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteStandIn;

/**
 * The parts of the host that tests play: the launcher placing and resizing widgets, the system running the
 * periodic work, the site's data on a given day, and waiting for background work.
 */
final class Host {
    static final String PERIODIC_WORK = "yujin-widget-periodic-30m";
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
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

    /** Waits for a toast and returns its text. */
    static String latestToast() {
        until("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The YujinBridge that the WebView offers its page, or null while none is attached. */
    static Object bridge(WebView web) {
        return shadowOf(web).getJavascriptInterface("YujinBridge");
    }

    /** Calls the method of this name on the WebView's YujinBridge, as the page's script does. */
    static Object callBridge(WebView web, String method, Object... args) throws Exception {
        Object bridge = bridge(web);
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) return m.invoke(bridge, args);
        }
        throw new NoSuchMethodException(method);
    }

    /** The day before is recorded as checked: today's on-this-day check is still to come. */
    static void yesterdayChecked() {
        WidgetPrefs.markOtdEmpty(app(), WidgetPrefs.today().minusDays(1).toString());
    }

    /** Runs a call on a background thread (Room refuses the main thread) and returns its result. */
    static <T> T inBackground(Callable<T> call) throws Exception {
        return BACKGROUND.submit(call).get();
    }

    private static WorkSpec periodicSpec() throws Exception {
        WorkSpecDao dao = WorkManagerImpl.getInstance(app()).getWorkDatabase().workSpecDao();
        return inBackground(() -> dao.getWorkSpec(dao.getWorkSpecIdAndStatesForName(PERIODIC_WORK).get(0).id));
    }

    /**
     * The device's network becomes validated, the constraint that the periodic work waits for: WorkManager
     * runs it. Waits until that run is done.
     */
    static void runPeriodicWork() throws Exception {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        until("WorkManager watching the network", () -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, validated);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, validated);
        }
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app());
        until("the periodic work's run", () -> {
            try {
                return periodicSpec().periodStartTime > 0 && !workManager.getProcessor().hasWork();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Serves the stand-in's own data, with the entries' dates moved so that, in the stand-in's time zone,
     * entry 101 is from this day three years ago (onThisDay) or no entry is from this day.
     */
    static void serveSite(boolean onThisDay) throws Exception {
        Path folder = Files.createTempDirectory("site-data");
        Path own = Paths.get("stubs/site-data");
        copy(own.toFile(), folder.toFile());
        JSONArray entries = new JSONArray(new String(Files.readAllBytes(own.resolve("entries.json")), StandardCharsets.UTF_8));
        LocalDate today = WidgetPrefs.today();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            boolean hit = onThisDay && entry.getString("seq").equals("101");
            entry.put("content_date", (hit ? today.minusYears(3) : today.plusDays(1 + i).minusYears(2)).toString());
        }
        serveSite(folder, entries.toString(), null);
    }

    /** Serves a data folder with these entries and version file (null keeps what the folder has). */
    static void serveSite(Path folder, String entries, String version) throws Exception {
        if (entries != null) Files.write(folder.resolve("entries.json"), entries.getBytes(StandardCharsets.UTF_8));
        if (version != null) Files.write(folder.resolve("version.json"), version.getBytes(StandardCharsets.UTF_8));
        SiteStandIn.start(folder.toString());
    }

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) copy(child, new File(to, child.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    /** A small PNG of one colour, as a photo the user has. */
    static File png(File file, int width, int height, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Binds a widget of the provider to a new id, as one that was already on the home screen. */
    static int bindWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        Context app = app();
        ComponentName component = new ComponentName(app, provider);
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
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
        return id;
    }

    /**
     * Places a widget of the provider as a launcher does: binds a new id with the provider info that the
     * manifest's meta-data names, then sends the provider APPWIDGET_ENABLED (first of its kind) and
     * APPWIDGET_UPDATE.
     */
    static int placeWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        Context app = app();
        ComponentName component = new ComponentName(app, provider);
        boolean first = AppWidgetManager.getInstance(app).getAppWidgetIds(component).length == 0;
        int id = bindWidget(provider);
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
