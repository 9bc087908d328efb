/*
 * Checks the stores and helpers the widgets draw from, each on its own and without a WebView.
 * Covered are the parsing of daily and on-this-day payloads, the rule that pins an on-this-day
 * entry for its own day, the album order, photo import and listing, and the top crop. Payloads go
 * through WidgetPrefs and TodayData, album and photo files through temp folders on disk, and the
 * crop through a plain BitmapPoolAdapter.
 */
package online.seldavia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The rules the widget jobs rest on: payloads, the pinned day, the album carousel, photos and the crop. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRulesTest {
    private final Context app = Host.app();
    /**
     * An on-this-day response with a hit; its label is blank, which is why copyText reads empty
     * below.
     */
    private static final String HIT = "{\"ok\":true,\"label\":\" \",\"today\":\"2024-08-30\","
            + "\"hit\":{\"seq\":\"9\",\"title\":\"旧舞台\",\"url\":\"https://site.example/material?id=9\"}}";

    @Test
    public void payloadNeedsOkAndReadsItsFields() {
        // Null, blank, malformed or ok:false input gives null rather than a partly filled object.
        assertNull(TodayData.fromJson(null));
        assertNull(TodayData.fromJson("  "));
        assertNull(TodayData.fromJson("{not json"));
        assertNull(TodayData.fromJson("{\"ok\":false,\"seq\":\"1\"}"));
        // A non-numeric days_to_birthday falls back to -1. Without type_label, the meta line uses
        // the 随机 prefix with the date field.
        TodayData data = TodayData.fromJson("{\"ok\":true,\"seq\":\"1\",\"date\":\"2024-01-02\",\"days_to_birthday\":\"x\"}");
        assertEquals(-1, data.daysToBirthday);
        assertEquals("随机 · 2024-01-02", data.metaLine());
        assertFalse(data.isOnThisDay());
        // With type_label and content_date both set, the label replaces the prefix, and
        // content_date is shown instead of date.
        assertEquals("ins · 2021-05-03", TodayData.fromJson(
                "{\"ok\":true,\"type_label\":\"ins\",\"date\":\"2024-01-02\",\"content_date\":\"2021-05-03\"}").metaLine());
    }

    @Test
    public void onThisDayPayloadCountsDaysToTheNextFirstOfSeptember() {
        // A response without a hit, or with ok set to false, gives null.
        assertNull(TodayData.fromOnThisDay("{\"ok\":true,\"today\":\"2024-08-30\"}", LocalDate.of(2024, 8, 30)));
        assertNull(TodayData.fromOnThisDay(HIT.replace("true", "false"), LocalDate.of(2024, 8, 30)));
        TodayData hit = TodayData.fromOnThisDay(HIT, LocalDate.of(2024, 8, 30));
        assertTrue(hit.isOnThisDay());
        assertEquals("那年今日 · 2024-08-30", hit.metaLine());
        assertEquals("9", hit.seq);
        assertEquals("", hit.copyText());
        // Days run from the given date to the next 1 September. 30 Aug 2024 gives 2, 1 Sep itself
        // gives 0, and 2 Sep 2024 to 1 Sep 2025 gives 364.
        assertEquals(2, hit.daysToBirthday);
        assertEquals(0, TodayData.fromOnThisDay(HIT, LocalDate.of(2024, 9, 1)).daysToBirthday);
        assertEquals(364, TodayData.fromOnThisDay(HIT, LocalDate.of(2024, 9, 2)).daysToBirthday);
    }

    @Test
    public void onThisDayIsPinnedForItsDayUntilOpened() {
        WidgetPrefs.savePayload(app, "{\"ok\":true,\"seq\":\"1\"}");
        // An entry saved under yesterday's key is not pinned, so current falls back to the daily
        // payload with seq 1.
        WidgetPrefs.saveOtd(app, WidgetPrefs.today().minusDays(1).toString(), HIT);
        assertFalse(WidgetPrefs.isOtdPinned(app));
        assertEquals("1", WidgetPrefs.current(app).seq);

        // Saved under today's key, the entry pins and current returns its hit seq 9. A click
        // unpins it until it is saved for today again.
        WidgetPrefs.saveOtd(app, WidgetPrefs.todayKey(), HIT);
        assertTrue(WidgetPrefs.isOtdPinned(app));
        assertEquals("9", WidgetPrefs.current(app).seq);
        WidgetPrefs.markOtdClicked(app);
        assertFalse(WidgetPrefs.isOtdPinned(app));
        assertEquals("1", WidgetPrefs.current(app).seq);

        WidgetPrefs.saveOtd(app, WidgetPrefs.todayKey(), HIT);
        assertTrue(WidgetPrefs.isOtdPinned(app));
        // Marking today empty also unpins.
        WidgetPrefs.markOtdEmpty(app, WidgetPrefs.todayKey());
        assertFalse(WidgetPrefs.isOtdPinned(app));
    }

    @Test
    public void albumCarouselShowsEachImageOncePerRoundWithoutImmediateRepeats() throws Exception {
        Path folder = Files.createTempDirectory("album");
        // Only a, b and c count: the dot-file and the text file are skipped, although all five
        // hold PNG data.
        for (String name : new String[]{"a.png", "b.png", "c.jpg", ".hidden.png", "notes.txt"}) {
            Host.png(folder.resolve(name).toFile(), 4, 4, Color.RED);
        }
        Albums.pick(app, folder.toFile());
        assertEquals(3, AlbumStore.count(app));
        // No image is current until the first nextImage call.
        assertNull(AlbumStore.currentImage(app));

        String last = null;
        // Ten rounds of three: each round shows all three images once. last carries across rounds,
        // so no image repeats at a round boundary either.
        for (int round = 0; round < 10; round++) {
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                String next = AlbumStore.nextImage(app);
                assertNotEquals(last, next);
                assertEquals(next, AlbumStore.currentImage(app));
                seen.add(next);
                last = next;
            }
            assertEquals(3, seen.size());
        }

        // A file added to the picked folder joins the next round, which then has four distinct
        // images.
        Host.png(folder.resolve("d.png").toFile(), 4, 4, Color.RED);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            String next = AlbumStore.nextImage(app);
            assertNotEquals(last, next);
            seen.add(next);
            last = next;
        }
        assertEquals(4, seen.size());
        // Once the current image's file is deleted, currentImage is expected to return null.
        new File(Uri.parse(last).getLastPathSegment()).delete();
        assertNull(AlbumStore.currentImage(app));
    }

    @Test
    public void photosImportListNewestFirstAndClear() throws Exception {
        Path picked = Files.createTempDirectory("picked");
        File photo = Host.png(picked.resolve("p.png").toFile(), 4, 4, Color.BLUE);
        File empty = picked.resolve("empty.png").toFile();
        assertTrue(empty.createNewFile());

        // Only the readable, non-empty file imports; the empty file, the missing file and null all
        // return false.
        assertTrue(PhotoStore.importUri(app, Uri.fromFile(photo)));
        assertFalse(PhotoStore.importUri(app, Uri.fromFile(empty)));
        assertFalse(PhotoStore.importUri(app, Uri.fromFile(new File(picked.toFile(), "missing.png"))));
        assertFalse(PhotoStore.importUri(app, null));
        assertEquals(1, PhotoStore.list(app).size());
        // The stored copy has the source file's length.
        assertEquals(photo.length(), PhotoStore.list(app).get(0).length());

        // The name with the larger number is listed first, and the subdirectory is not listed, so
        // two files remain and clear reports two.
        Files.write(new File(PhotoStore.dir(app), "photo-9999999999999-001.jpg").toPath(), new byte[]{1});
        assertTrue(new File(PhotoStore.dir(app), "sub").mkdir());
        List<File> photos = PhotoStore.list(app);
        assertEquals(2, photos.size());
        assertEquals("photo-9999999999999-001.jpg", photos.get(0).getName());
        assertEquals(2, PhotoStore.clear(app));
        assertEquals(0, PhotoStore.count(app));
        // randomPick on an empty store gives null.
        assertNull(PhotoStore.randomPick(app));
    }

    @Test
    public void topCropCoversTheSizeKeepingTheTopAndTheMiddle() {
        Bitmap tall = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.BLUE);
        for (int y = 0; y < 10; y++) for (int x = 0; x < 10; x++) tall.setPixel(x, y, Color.RED);
        // Covering 30x30 scales the 10x20 bitmap by 3 to 30x60. Keeping the top 30 rows keeps only
        // the red upper half, so rows 2 and 27 are both red.
        Bitmap out = new TopCropTransformation().transform(new BitmapPoolAdapter(), tall, 30, 30);
        assertEquals(30, out.getWidth());
        assertEquals(30, out.getHeight());
        assertEquals(Color.RED, out.getPixel(15, 2));
        assertEquals(Color.RED, out.getPixel(15, 27));

        Bitmap wide = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.GREEN);
        for (int y = 0; y < 10; y++) for (int x = 20; x < 40; x++) wide.setPixel(x, y, Color.YELLOW);
        // The 40x10 bitmap scales by 2 to 80x20 and is cut to its middle columns 30 to 49. The
        // first ten of those columns are green and the rest yellow.
        out = new TopCropTransformation().transform(new BitmapPoolAdapter(), wide, 20, 20);
        assertEquals(Color.GREEN, out.getPixel(2, 10));
        assertEquals(Color.YELLOW, out.getPixel(17, 10));
    }
}
