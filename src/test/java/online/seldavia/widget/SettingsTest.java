package online.seldavia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FolderDocumentsProvider;

/** The settings screen and the update check. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    private final android.content.Context app = Host.app();

    /**
     * Runs the activity through create, start and resume, so the screen fills from what is stored
     * at that moment.
     */
    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Reads a view's text as shown; the id must name a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button and waits for the toast that answers it. */
    private static String toastAfter(Activity activity, int button) {
        // Cleared first, so the wait below ends only on the toast this click produces.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        return Host.latestToast();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void screenShowsTheCachedEntryPhotosAndAlbum() throws Exception {
        // With nothing stored, the screen shows the no-cache status, the empty hint, a count of
        // zero and the default album source.
        SettingsActivity empty = open();
        assertEquals(app.getString(R.string.api_no_cache), text(empty, R.id.api_status));
        assertEquals(app.getString(R.string.api_empty_hint), text(empty, R.id.api_title));
        assertEquals("已存 0 张", text(empty, R.id.photo_count));
        assertEquals(app.getString(R.string.album_status_default), text(empty, R.id.album_status));

        // The cached payload fills the title from program. The meta line is type_label,
        // content_date and copy joined with " · ", then seq on a second line, giving the string
        // asserted below.
        WidgetPrefs.savePayload(app, "{\"ok\":true,\"seq\":\"101\",\"program\":\"音乐中心\",\"type_label\":\"直拍\","
                + "\"content_date\":\"2021-07-03\",\"copy\":\"那天的风\"}");
        // One file in the photo folder makes the count read one.
        Host.png(new File(PhotoStore.dir(app), "photo-1-001.jpg"), 4, 4, Color.RED);
        Path album = Files.createTempDirectory("album");
        // An empty folder becomes the album through the documents provider. Its status is counted
        // in the background, hence the wait for the empty-tree text.
        Albums.pick(app, album.toFile());
        SettingsActivity shown = open();
        assertEquals(app.getString(R.string.api_cached), text(shown, R.id.api_status));
        assertEquals("音乐中心", text(shown, R.id.api_title));
        assertEquals("直拍 · 2021-07-03 · 那天的风\nseq 101", text(shown, R.id.api_meta));
        assertEquals("已存 1 张", text(shown, R.id.photo_count));
        Host.until("the empty album", () -> app.getString(R.string.album_status_tree_empty).equals(text(shown, R.id.album_status)));

        // A picture added later is only counted by a newly opened screen.
        Host.png(album.resolve("a.png").toFile(), 4, 4, Color.RED);
        SettingsActivity counted = open();
        Host.until("the album count", () -> app.getString(R.string.album_status_tree, 1).equals(text(counted, R.id.album_status)));
        // Dropping the read grant on the stored tree makes the next screen report the missing
        // permission.
        app.getContentResolver().releasePersistableUriPermission(AlbumStore.tree(app), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        SettingsActivity lost = open();
        Host.until("no permission", () -> app.getString(R.string.album_status_no_perm).equals(text(lost, R.id.album_status)));
    }

    @Test
    public void switchingTypeFetchesItRedrawsAndToasts() throws Exception {
        // Site data with no entry dated on this day, and a medium widget bound without an update
        // broadcast.
        Host.serveSite(false);
        int widget = Host.bindWidget(MediumWidgetProvider.class);
        SettingsActivity settings = open();

        ShadowToast.reset();
        // Checking the radio button switches the type, fetches and stores an entry of it, redraws
        // the screen's meta line and the widget, and toasts the type's label.
        settings.<android.widget.RadioGroup>findViewById(R.id.type_group).check(R.id.type_fancam);

        assertEquals("已切换到「直拍」", Host.latestToast());
        assertEquals("fancam", WidgetPrefs.getType(app));
        assertEquals("fancam", WidgetPrefs.last(app).type);
        assertTrue(text(settings, R.id.api_meta).startsWith("直拍 · "));
        // The widget update may land later, so its meta text is polled. String.valueOf turns a
        // missing text into "null" instead of throwing.
        Host.until("the widget redrawn", () -> String.valueOf(Host.widgetText(widget, R.id.widget_meta)).startsWith("直拍 · "));

        ShadowToast.reset();
        settings.<android.widget.RadioGroup>findViewById(R.id.type_group).check(R.id.type_random);
        // Checking the already checked button again must not toast a second time, so only one
        // toast is counted.
        settings.<android.widget.RadioGroup>findViewById(R.id.type_group).check(R.id.type_random);
        assertEquals("已切换到「随机」", Host.latestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void manualRefreshToastsChangedSameOrPinned() throws Exception {
        Host.serveSite(false);
        SettingsActivity settings = open();
        assertEquals("换到新一条了", toastAfter(settings, R.id.btn_refresh));
        assertEquals(app.getString(R.string.api_cached), text(settings, R.id.api_status));

        // A site with a single ins entry whose seq, 201, matches the cached payload, so refresh
        // can only bring back the same entry.
        Host.serveSite(Files.createTempDirectory("one-entry"), "[{\"type\":\"ins\",\"seq\":\"201\"}]", null);
        WidgetPrefs.setType(app, "ins");
        WidgetPrefs.savePayload(app, "{\"ok\":true,\"type\":\"ins\",\"seq\":\"201\"}");
        assertEquals("还是同一条（服务端 exclude 可能还没生效）", toastAfter(settings, R.id.btn_refresh));

        // Entry 101 is dated this day three years ago and yesterday is marked checked, so today's
        // on-this-day check is still pending and refresh keeps the current entry.
        Host.serveSite(true);
        Host.yesterdayChecked();
        assertEquals("那年今日还没点开，先不换", toastAfter(settings, R.id.btn_refresh));
    }

    @Test
    public void photosArePickedCopiedCountedAndCleared() throws Exception {
        SettingsActivity settings = open();
        ShadowActivity shadow = shadowOf(settings);
        // Clearing with no photos only answers with a toast.
        assertEquals("现在还没有照片", toastAfter(settings, R.id.btn_clear_photo));

        settings.findViewById(R.id.btn_add_photo).performClick();
        // Adding asks the system photo picker for a result.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.getAction());
        // A cancelled pick starts nothing further.
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());

        Path picked = Files.createTempDirectory("picked");
        Uri good = Uri.fromFile(Host.png(picked.resolve("a.png").toFile(), 4, 4, Color.RED));
        // A raw-URI clip holding a readable PNG and a file that does not exist, so the import
        // counts one copied and one failed.
        ClipData clip = ClipData.newRawUri("", good);
        clip.addItem(new ClipData.Item(Uri.fromFile(picked.resolve("missing.png").toFile())));
        Intent several = new Intent();
        several.setClipData(clip);
        ShadowToast.reset();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, several);
        Host.until("the import", () -> "导入 1 张，失败 1 张".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已存 1 张", text(settings, R.id.photo_count));
        // A single pick arrives in the intent's data instead of a clip.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(good));
        Host.until("the import", () -> "已导入 1 张".equals(ShadowToast.getTextOfLatestToast()));

        settings.findViewById(R.id.btn_clear_photo).performClick();
        confirm();
        // The same picture was imported twice, and both copies are removed after confirmation.
        assertEquals("已清空 2 张", ShadowToast.getTextOfLatestToast());
        assertEquals("已存 0 张", text(settings, R.id.photo_count));
    }

    @Test
    public void albumFolderIsPickedWithPermissionDrawnAndReset() throws Exception {
        // The provider is registered but no tree is set, so the album is still the default.
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        Host.bindWidget(SmallWidgetProvider.class);
        SettingsActivity settings = open();
        ShadowActivity shadow = shadowOf(settings);
        // Reset while already on the default only toasts.
        assertEquals("现在用的就是默认图源", toastAfter(settings, R.id.btn_reset_album));

        Path album = Files.createTempDirectory("album");
        Host.png(album.resolve("a.png").toFile(), 4, 4, Color.RED);
        // Picking opens the system document-tree chooser, answered here with the tree of a folder
        // holding one PNG.
        settings.findViewById(R.id.btn_pick_album).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        ShadowToast.reset();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.treeOf(album.toFile())));
        // The toast count, the permission, the status line and the small widget's album image all
        // follow from the pick, some of them in the background.
        Host.until("the count", () -> "已设为相册图源：1 张".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AlbumStore.hasPermission(app));
        Host.until("the album status", () -> app.getString(R.string.album_status_tree, 1).equals(text(settings, R.id.album_status)));
        Host.until("the widget drawing the album", () -> AlbumStore.currentImage(app) != null);

        settings.findViewById(R.id.btn_reset_album).performClick();
        // After confirmation, reset returns to the default source and status.
        confirm();
        assertEquals("已恢复默认图源", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.album_status_default), text(settings, R.id.album_status));

        Path empty = Files.createTempDirectory("empty-album");
        // An empty folder is rejected with a toast and the default source stays in use.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.treeOf(empty.toFile())));
        Host.until("the empty folder", () -> "这个文件夹里没读到图片，先用默认图源".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void manualUpdateCheckOffersANewerVersionAndReportsOtherwise() throws Exception {
        SettingsActivity settings = open();
        settings.findViewById(R.id.btn_check_update).performClick();
        Host.until("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
        assertEquals("小组件支持相册轮播。", shadowOf(dialog).getMessage().toString());
        // Confirming starts an activity for the install page.
        confirm();
        assertEquals("https://widget-site.example/install", shadowOf(settings).getNextStartedActivity().getDataString());

        // An empty temporary folder that only ever gets a version file, so deleting that file
        // later leaves nothing to serve.
        Path site = Files.createTempDirectory("site");
        // Empty notes give the default update message.
        Host.serveSite(site, null, "{\"versionCode\":3,\"versionName\":\"1.2\",\"notes\":\"\"}");
        ShadowAlertDialog.reset();
        settings.findViewById(R.id.btn_check_update).performClick();
        Host.until("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.update_msg_default), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // versionCode 1 is reported as up to date, with " · v" and the version name appended.
        Host.serveSite(site, null, "{\"versionCode\":1,\"versionName\":\"1.0\"}");
        assertEquals(app.getString(R.string.update_latest) + " · v1.0", toastAfter(settings, R.id.btn_check_update));
        // With no version file the check fails and says so.
        Files.delete(site.resolve("version.json"));
        assertEquals(app.getString(R.string.update_failed), toastAfter(settings, R.id.btn_check_update));
    }

    @Test
    public void automaticCheckRunsOnceIn6HoursAndPromptsOncePerVersion() throws Exception {
        // A plain activity is enough to host the automatic check's dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first automatic check finds the newer version and prompts.
        UpdateChecker.autoCheck(activity);
        Host.until("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        ShadowAlertDialog.reset();
        // Neither this check, made at once, nor the one after the backdating may show a dialog.
        // The first is too soon, and the second finds a version already prompted.
        UpdateChecker.autoCheck(activity);
        // Backdates the last check by 6 × 3,600,000 + 1 = 21,600,001 ms, just past six hours, so
        // the next call checks again.
        app.getSharedPreferences("shell", 0).edit().putLong("update_checked_at", System.currentTimeMillis() - 6 * 3600_000L - 1).commit();
        UpdateChecker.autoCheck(activity);
        // Waits until no thread named update-check is alive, so the absent dialog is asserted only
        // after the check has run.
        Host.until("the checks done", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("update-check")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The prompted marker still holds 2 after the second run.
        assertEquals(2, app.getSharedPreferences("shell", 0).getInt("update_prompted", 0));
    }
}
