package online.seldavia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The periodic refresh, widgets placed and drawn, their refresh button and their tap. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    /**
     * The shadowed Application on which started activities, broadcasts and preferences are
     * observed.
     */
    private final Application app = (Application) Host.app();

    /**
     * Keeps only the digits, so "No.5102 · 点开查看" gives "5102"; a null passed through
     * String.valueOf becomes "null" and gives "".
     */
    private static String seqOf(String footer) {
        return footer.replaceAll("\\D", "");
    }

    @Test
    public void periodicWorkPinsTodaysOnThisDayHit() throws Exception {
        Host.serveSite(true);
        Host.yesterdayChecked();
        int small = Host.bindWidget(SmallWidgetProvider.class);
        int medium = Host.bindWidget(MediumWidgetProvider.class);

        Host.runPeriodicWork();

        String meta = "那年今日 · " + WidgetPrefs.todayKey();
        // Both widget sizes must show the on-this-day label with today's key before the other
        // assertions run.
        Host.until("pinned widgets", () -> meta.equals(Host.widgetText(small, R.id.widget_meta))
                && meta.equals(Host.widgetText(medium, R.id.widget_meta)));
        assertEquals("那年今日 · No.101", Host.widgetText(medium, R.id.widget_footer));
        assertEquals("夏日舞台直拍", Host.widgetText(medium, R.id.widget_body));
        assertTrue(WidgetPrefs.isOtdPinned(app));
        // A tap on a pinned widget starts OpenActivity with the material URL, not the browser
        // itself.
        Host.widgetView(medium).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://site.example/material?id=101", open.getStringExtra(OpenActivity.EXTRA_URL));
    }

    @Test
    public void periodicWorkWithoutHitMarksTheDayAndShowsTheChosenType() throws Exception {
        Host.serveSite(false);
        Host.yesterdayChecked();
        WidgetPrefs.setType(app, "ins");
        int medium = Host.bindWidget(MediumWidgetProvider.class);

        Host.runPeriodicWork();

        // The day is recorded as checked even when there is no hit, but nothing is pinned.
        assertEquals(WidgetPrefs.todayKey(), WidgetPrefs.otdDay(app));
        assertFalse(WidgetPrefs.isOtdPinned(app));
        assertEquals("ins", WidgetPrefs.last(app).type);
        // Without a pin, the widget shows an entry of the chosen type, whose meta begins with that
        // type's label.
        Host.until("the ins entry", () -> String.valueOf(Host.widgetText(medium, R.id.widget_meta)).startsWith("ins · "));
    }

    @Test
    public void failedOnThisDayFetchLeavesBothCachesForTheNextRun() throws Exception {
        // The cached payload with seq 102 must come through the failed run unchanged.
        String before = "{\"ok\":true,\"seq\":\"102\"}";
        WidgetPrefs.savePayload(app, before);
        Host.yesterdayChecked();
        Host.serveSite(Files.createTempDirectory("empty-site"), null, null);

        Host.runPeriodicWork();

        // The marker stays on yesterday, so the next run tries the on-this-day fetch again.
        assertEquals(WidgetPrefs.today().minusDays(1).toString(), WidgetPrefs.otdDay(app));
        assertEquals(before, WidgetPrefs.last(app).raw);
    }

    @Test
    public void widgetsTakeTheLayoutOfTheirSize() throws Exception {
        int small = Host.placeWidget(SmallWidgetProvider.class);
        int medium = Host.placeWidget(MediumWidgetProvider.class);
        Host.until("both drawn", () -> Host.widgetText(small, R.id.widget_footer) != null
                && Host.widgetText(medium, R.id.widget_footer) != null);
        String seq = WidgetPrefs.last(app).seq;
        // Small layout footer: "No." and the seq; the medium one appends " · 点开查看".
        assertEquals("No." + seq, Host.widgetText(small, R.id.widget_footer));
        assertEquals("No." + seq + " · 点开查看", Host.widgetText(medium, R.id.widget_footer));

        // The sizes are swapped, so each widget must take the other's layout: the layout follows
        // the reported size, not the provider class.
        Host.resizeWidget(small, 250, 110);
        Host.resizeWidget(medium, 180, 100);
        Host.until("swapped layouts", () -> ("No." + seq + " · 点开查看").equals(Host.widgetText(small, R.id.widget_footer))
                && ("No." + seq).equals(Host.widgetText(medium, R.id.widget_footer)));
    }

    @Test
    public void firstWidgetSchedulesThePeriodicRefresh() throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        // Cancelling and waiting up to five seconds first means an ENQUEUED state seen later can
        // only come from placing the widget.
        workManager.cancelUniqueWork(Host.PERIODIC_WORK).getResult().get(5, TimeUnit.SECONDS);

        Host.placeWidget(SmallWidgetProvider.class);

        Host.until("the work enqueued again", () -> {
            try {
                return workManager.getWorkInfosForUniqueWork(Host.PERIODIC_WORK).get().stream()
                        .anyMatch(info -> info.getState() == WorkInfo.State.ENQUEUED);
            } catch (Exception e) {
                // A failed or interrupted query counts as not yet enqueued, so until() keeps
                // waiting.
                return false;
            }
        });
    }

    /** Draws the widget for this payload, with no image to wait for. */
    private int drawn(String payload, Class<? extends BaseWidgetProvider> provider) throws Exception {
        int id = Host.bindWidget(provider);
        // A null payload clears the cache, which is how the offline state is reached.
        if (payload == null) WidgetPrefs.clearPayload(app);
        else WidgetPrefs.savePayload(app, payload);
        WidgetRenderer.updateAll(app, false);
        return id;
    }

    @Test
    public void bodyFallsBackFromCopyToTitleToEmptyText() throws Exception {
        // Body order: copy, then program, then the empty-body string; meta joins type_label and
        // date with " · ".
        int withCopy = drawn("{\"ok\":true,\"seq\":\"7\",\"title\":\"标题\",\"copy\":\"正文\"}", MediumWidgetProvider.class);
        assertEquals("正文", Host.widgetText(withCopy, R.id.widget_body));
        int titleOnly = drawn("{\"ok\":true,\"seq\":\"7\",\"program\":\"节目\"}", MediumWidgetProvider.class);
        assertEquals("节目", Host.widgetText(titleOnly, R.id.widget_body));
        int empty = drawn("{\"ok\":true,\"type_label\":\"直拍\",\"date\":\"2024-01-02\"}", MediumWidgetProvider.class);
        assertEquals(app.getString(R.string.widget_empty_body), Host.widgetText(empty, R.id.widget_body));
        assertEquals("直拍 · 2024-01-02", Host.widgetText(empty, R.id.widget_meta));
        assertEquals(app.getString(R.string.widget_footer_medium_empty), Host.widgetText(empty, R.id.widget_footer));
    }

    @Test
    public void smallFooterHidesWithoutSeqAndOfflineTextShowsWithoutData() throws Exception {
        // A seq of only a space counts as missing, so the small footer is hidden and reads back as
        // null.
        int small = drawn("{\"ok\":true,\"seq\":\" \",\"copy\":\"正文\"}", SmallWidgetProvider.class);
        assertNull(Host.widgetText(small, R.id.widget_footer));
        // Saving a new payload and redrawing updates the same widget id in place.
        WidgetPrefs.savePayload(app, "{\"ok\":true,\"seq\":\"5102\"}");
        WidgetRenderer.updateAll(app, false);
        assertEquals("No.5102", Host.widgetText(small, R.id.widget_footer));
        int offline = drawn(null, MediumWidgetProvider.class);
        assertEquals(app.getString(R.string.offline_meta), Host.widgetText(offline, R.id.widget_meta));
        assertEquals(app.getString(R.string.offline_copy), Host.widgetText(offline, R.id.widget_body));
        // Offline drawing shows no birthday badge.
        assertNull(Host.widgetText(offline, R.id.widget_birthday));
    }

    @Test
    public void birthdayBadgeShowsTodayCountdownOrNothing() throws Exception {
        // days_to_birthday 0 gives the today text, with its own string for the small size; 12
        // fills the countdown format; -1 hides the badge.
        int today = drawn("{\"ok\":true,\"days_to_birthday\":0}", MediumWidgetProvider.class);
        assertEquals(app.getString(R.string.birthday_today), Host.widgetText(today, R.id.widget_birthday));
        int todaySmall = drawn("{\"ok\":true,\"days_to_birthday\":0}", SmallWidgetProvider.class);
        assertEquals(app.getString(R.string.birthday_today_small), Host.widgetText(todaySmall, R.id.widget_birthday));
        int later = drawn("{\"ok\":true,\"days_to_birthday\":12}", MediumWidgetProvider.class);
        assertEquals(app.getString(R.string.birthday_countdown, 12), Host.widgetText(later, R.id.widget_birthday));
        int unknown = drawn("{\"ok\":true,\"days_to_birthday\":-1}", MediumWidgetProvider.class);
        assertNull(Host.widgetText(unknown, R.id.widget_birthday));
    }

    /** The colour at the middle of the widget's photo layer, or null while it is hidden. */
    private static Integer photoColour(int id) {
        // A widget with no view yet reads as null, just as a hidden photo does.
        View root = Host.widgetView(id);
        if (root == null) return null;
        ImageView photo = root.findViewById(R.id.widget_photo);
        // A hidden photo must come with a hidden scrim; otherwise the assertion fails.
        if (photo.getVisibility() != View.VISIBLE) {
            assertEquals(View.GONE, root.findViewById(R.id.widget_scrim).getVisibility());
            return null;
        }
        android.graphics.Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // Samples the centre pixel, for example (20, 20) of a 40x40 image.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void photoComesFromAlbumElseLocalPhotoElseThumbElseNone() throws Exception {
        int id = Host.bindWidget(MediumWidgetProvider.class);
        WidgetPrefs.savePayload(app, "{\"ok\":true,\"seq\":\"101\",\"thumb\":\"thumbs/101.png\"}");
        WidgetRenderer.updateAll(app, false);
        // First only the payload thumb is available, so the photo must show its colour.
        Host.until("the thumb", () -> Integer.valueOf(0xFFC04A6E).equals(photoColour(id)));

        // A file in the local photo folder takes precedence over the thumb.
        Host.png(new java.io.File(PhotoStore.dir(app), "photo-1-001.jpg"), 40, 40, 0xFF22AA44);
        WidgetRenderer.updateAll(app, false);
        Host.until("the local photo", () -> Integer.valueOf(0xFF22AA44).equals(photoColour(id)));

        Path album = Files.createTempDirectory("album");
        Host.png(album.resolve("a.png").toFile(), 40, 40, 0xFF3355CC);
        // A picked album image takes precedence over both.
        Albums.pick(app, album.toFile());
        WidgetRenderer.updateAll(app, true);
        Host.until("the album image", () -> Integer.valueOf(0xFF3355CC).equals(photoColour(id)));

        AlbumStore.reset(app);
        PhotoStore.clear(app);
        WidgetPrefs.savePayload(app, "{\"ok\":true,\"seq\":\"101\"}");
        WidgetRenderer.updateAll(app, false);
        // With album, photos and thumb all gone, the photo is hidden right after the redraw, with
        // no image to wait for.
        assertNull(photoColour(id));
    }

    @Test
    public void refreshButtonDrawsANewEntry() throws Exception {
        Host.serveSite(false);
        int medium = Host.placeWidget(MediumWidgetProvider.class);
        Host.until("drawn", () -> Host.widgetText(medium, R.id.widget_footer) != null);
        String before = seqOf(Host.widgetText(medium, R.id.widget_footer));
        // A 4x4 image set as the current photo, which the refresh is expected to clear.
        String photo = Host.png(Files.createTempFile("photo", ".png").toFile(), 4, 4, 0xFF22AA44).getPath();
        WidgetPrefs.setCurrentPhoto(app, photo);

        Host.widgetView(medium).findViewById(R.id.widget_refresh).performClick();

        // The refresh has drawn once the footer's digits differ from the seq shown before the
        // click.
        Host.until("another entry", () -> !before.equals(seqOf(String.valueOf(Host.widgetText(medium, R.id.widget_footer)))));
        assertEquals(seqOf(Host.widgetText(medium, R.id.widget_footer)), WidgetPrefs.last(app).seq);
        assertNull(WidgetPrefs.getCurrentPhoto(app));
    }

    private String refreshToast() {
        // The toast record is cleared first, so the latest toast can only come from this
        // broadcast.
        ShadowToast.reset();
        // An explicit component makes the broadcast reach RefreshReceiver.
        app.sendBroadcast(new Intent(RefreshReceiver.ACTION_MANUAL).setClass(app, RefreshReceiver.class));
        return Host.latestToast();
    }

    @Test
    public void refreshWithoutANewEntryToastsNoNewAndPinnedToastsPinned() throws Exception {
        Path site = Files.createTempDirectory("one-entry");
        // The site holds a single entry, seq 101, the same one already cached, so no other entry
        // exists.
        Host.serveSite(site, "[{\"type\":\"fancam\",\"seq\":\"101\"}]", null);
        WidgetPrefs.setType(app, "fancam");
        WidgetPrefs.savePayload(app, "{\"ok\":true,\"type\":\"fancam\",\"seq\":\"101\"}");
        assertEquals(app.getString(R.string.widget_refresh_no_new), refreshToast());

        // With entries.json deleted, the fetch fails, and the toast is still the no-new one.
        Files.delete(site.resolve("entries.json"));
        assertEquals(app.getString(R.string.widget_refresh_no_new), refreshToast());

        Host.serveSite(true);
        Host.yesterdayChecked();
        // A blocking tick with the on-this-day site pins the hit before the refresh.
        WidgetUpdater.tickBlocking(app);
        String pinned = WidgetPrefs.last(app).raw;
        assertEquals(app.getString(R.string.widget_refresh_pinned), refreshToast());
        // A refresh while pinned toasts that it is pinned and leaves the cached payload as it was.
        assertEquals(pinned, WidgetPrefs.last(app).raw);
    }

    @Test
    public void refreshFinishesTheBroadcastEveryTime() throws Exception {
        // Runs once with the site reachable and once with it failing, to check that the broadcast
        // finishes on both paths.
        for (boolean reachable : new boolean[]{true, false}) {
            if (!reachable) Host.serveSite(Files.createTempDirectory("empty-site"), null, null);
            // A pending result built through Robolectric's shadow, whose future completes once the
            // receiver finishes it.
            BroadcastReceiver.PendingResult pending = ReflectionHelpers.callStaticMethod(
                    ShadowBroadcastPendingResult.class, "create", ClassParameter.from(int.class, 0),
                    ClassParameter.from(String.class, ""), ClassParameter.from(Bundle.class, null),
                    ClassParameter.from(boolean.class, false));
            RefreshReceiver receiver = new RefreshReceiver();
            receiver.setPendingResult(pending);
            receiver.onReceive(app, new Intent(RefreshReceiver.ACTION_MANUAL));
            Host.until("the broadcast finished", () -> shadowOf(pending).getFuture().isDone());
        }
    }

    @Test
    public void onThisDayTapUnpinsAndOpensTheBrowserThroughOpenActivity() throws Exception {
        Host.serveSite(true);
        Host.yesterdayChecked();
        WidgetUpdater.tickBlocking(app);
        // The spaces around the URL must be trimmed before the browser is started.
        Intent open = new Intent(app, OpenActivity.class).putExtra(OpenActivity.EXTRA_URL, " https://site.example/material?id=101 ");

        // OpenActivity must finish itself during create.
        assertTrue(Robolectric.buildActivity(OpenActivity.class, open).create().get().isFinishing());

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://site.example/material?id=101", browser.getDataString());
        // Opening the pinned entry through this activity removes the pin.
        assertFalse(WidgetPrefs.isOtdPinned(app));

        Robolectric.buildActivity(OpenActivity.class, new Intent(app, OpenActivity.class)).create();
        // With no URL extra, the site's home page is opened.
        assertEquals("https://site.example", shadowOf(app).getNextStartedActivity().getDataString());
        // With activity checks on, Robolectric throws when no activity matches, so the foreign URL
        // must end in the no-handler toast.
        shadowOf(app).checkActivities(true);
        Robolectric.buildActivity(OpenActivity.class, new Intent(app, OpenActivity.class)
                .putExtra(OpenActivity.EXTRA_URL, "https://elsewhere.example/m")).create();
        assertEquals(app.getString(R.string.web_no_handler), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherTapsOpenTheMaterialPageOrTheHome() throws Exception {
        int withSeq = drawn("{\"ok\":true,\"seq\":\"102\"}", SmallWidgetProvider.class);
        Host.widgetView(withSeq).performClick();
        // An unpinned tap goes straight to the browser, with the seq and src=widget in the URL.
        assertEquals("https://site.example/material?id=102&src=widget",
                shadowOf(app).getNextStartedActivity().getDataString());
        int noSeq = drawn("{\"ok\":true}", SmallWidgetProvider.class);
        Host.widgetView(noSeq).performClick();
        // Without a seq, a tap opens the site's home page.
        assertEquals("https://site.example", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
