/*
 * Drives WebActivity under Robolectric by calling its WebViewClient, WebChromeClient, download
 * listener and JavaScript bridge directly, as the WebView would. Each test then checks what
 * follows: the URL loaded, the panels, toasts, started intents, preferences and notifications. The
 * launch helper builds a fresh activity and refreshes the controller, activity and web fields, so
 * every helper after it works on the latest shell. The "shell" preference seen_version decides
 * whether a start counts as an upgrade. launch writes 1 before a normal start, and on an upgrade
 * the shell itself stores it once a site page finishes without an HTTP error.
 */
package online.seldavia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The web shell, its navigation, errors, settings button, bridge, downloads and the widget refresh on leaving a page opened from a widget. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebTest {
    /**
     * The launcher start page, expected both for plain launches and for upgrade loads.
     */
    private static final String HOME = "https://site.example/?shell=1";
    private final Application app = (Application) Host.app();
    /**
     * These three fields are replaced on every launch call, so a test that launches twice sees
     * only the latest activity.
     */
    private ActivityController<WebActivity> controller;
    private WebActivity activity;
    private WebView web;

    /** Starts the shell from this intent (null: the launcher's), after a good load of this version unless upgrading. */
    private void launch(Intent intent, boolean upgrading, Bundle saved) {
        // Marks version 1 as seen so the shell starts normally; an upgrading start leaves the
        // stored value untouched.
        if (!upgrading) app.getSharedPreferences("shell", 0).edit().putInt("seen_version", 1).commit();
        if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(WebActivity.class, intent);
        // setup runs the activity through create, start and resume; passing a bundle makes it the
        // saved instance state, as when the activity is recreated.
        if (saved == null) controller.setup();
        else controller.setup(saved);
        activity = controller.get();
        web = activity.findViewById(R.id.web);
    }

    private WebViewClient client() {
        // The shadow hands back the client the activity installed, so the calls go straight to the
        // app's handlers without a real page load.
        return shadowOf(web).getWebViewClient();
    }

    /** The WebView loading this page to its end, as it calls the client. */
    private void pageLoads(String url) {
        // The two callbacks with no error callback between them stand for one successful load of
        // this URL.
        client().onPageStarted(web, url, null);
        client().onPageFinished(web, url);
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static WebResourceRequest request(String url) {
        // Always a main-frame GET with a user gesture and no headers, so it describes a top-level
        // navigation the user started.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Returns null while the error panel is hidden, so a test can assert both that no error shows
     * and which error title shows.
     */
    private String errorTitle() {
        View panel = activity.findViewById(R.id.error_panel);
        return panel.getVisibility() == View.VISIBLE
                ? ((TextView) activity.findViewById(R.id.error_title)).getText().toString() : null;
    }

    @Test
    public void upgradeLoadStoresSeenVersionAfterAGoodSitePageOnly() {
        // An upgrade start: seen_version is left unset, so the first load is expected to bypass
        // the cache.
        launch(null, true, null);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        // The launch cover stays until the page commits its first visible frame, not until it
        // finishes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launchCover).getVisibility());
        client().onPageStarted(web, HOME, null);
        client().onPageCommitVisible(web, HOME);
        assertEquals(View.GONE, activity.findViewById(R.id.launchCover).getVisibility());
        // A 502 on the main page between commit and finish is what keeps seen_version at 0 below.
        client().onReceivedHttpError(web, request(HOME), new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        client().onPageFinished(web, HOME);
        assertEquals(0, app.getSharedPreferences("shell", 0).getInt("seen_version", 0));

        // Retry hides the panel at once; the clean load after it stores version 1 and returns the
        // cache mode to the default.
        activity.findViewById(R.id.btn_retry).performClick();
        assertNull(errorTitle());
        pageLoads(HOME);
        assertEquals(1, app.getSharedPreferences("shell", 0).getInt("seen_version", 0));
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
        // After a good load, the shell pushes the gear state into the page through an AyjGearState
        // script.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("AyjGearState"));
    }

    @Test
    public void deepLinksSavedStateAndStalePagesChooseWhatLoads() {
        // A VIEW intent for a site URL replaces the home page as the first load.
        launch(view("https://site.example/m/1"), false, null);
        assertEquals("https://site.example/m/1", shadowOf(web).getLastLoadedUrl());
        // A new intent for a subdomain of site.example is followed, but one for another host is
        // ignored, so the page stays on m/2.
        controller.newIntent(view("https://a.site.example/m/2"));
        assertEquals("https://a.site.example/m/2", shadowOf(web).getLastLoadedUrl());
        controller.newIntent(view("https://other.example/m/3"));
        assertEquals("https://a.site.example/m/2", shadowOf(web).getLastLoadedUrl());

        // Saved state wins over the launcher's home page, even on an upgrade start with
        // seen_version 0.
        Bundle saved = new Bundle();
        saved.putString("last_url", "https://site.example/m/4");
        app.getSharedPreferences("shell", 0).edit().putInt("seen_version", 0).commit();
        launch(new Intent(app, WebActivity.class), true, saved);
        assertEquals("https://site.example/m/4", shadowOf(web).getLastLoadedUrl());

        launch(null, false, null);
        pageLoads(HOME);
        // A resume right after a finished load does not reload. After backdating lastLoadAt by 31
        // minutes, the next resume reloads once.
        controller.pause().resume();
        assertEquals(0, shadowOf(web).getReloadInvocations());
        ReflectionHelpers.setField(activity, "lastLoadAt", System.currentTimeMillis() - 31 * 60_000L);
        controller.pause().resume();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void siteLinksStayAndOtherLinksGoToTheSystem() {
        launch(null, false, null);
        ShadowActivity shadow = shadowOf(activity);
        // Returning false lets the WebView keep the navigation; site.example and its subdomains
        // stay in the shell through both the request overload and the String overload.
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://site.example/a")));
        assertFalse(client().shouldOverrideUrlLoading(web, "https://b.site.example/a"));
        // Other hosts and non-web schemes such as tel and mailto return true and go to the system
        // as ACTION_VIEW, with the URL unchanged.
        for (String url : new String[]{"https://xsite.example/a", "tel:10086", "mailto:a@b.example"}) {
            assertTrue(client().shouldOverrideUrlLoading(web, request(url)));
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        String intentLink = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fsite.example%2Fscan;end";
        assertTrue(client().shouldOverrideUrlLoading(web, intentLink));
        Intent started = shadow.getNextStartedActivity();
        // The parsed intent is limited to browsable handlers and carries no explicit component.
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());

        // With activity checking on, no handler resolves. The intent link then loads its fallback
        // inside the shell, and a plain external link ends in the no-handler toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web, intentLink));
        assertEquals("https://site.example/scan", shadowOf(web).getLastLoadedUrl());
        assertTrue(client().shouldOverrideUrlLoading(web, "https://xsite.example/b"));
        assertEquals(app.getString(R.string.web_no_handler), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorsShowTheirPanelAndRetryReloads() {
        launch(null, false, null);
        String page = "https://site.example/a";
        client().onPageStarted(web, page, null);
        // A host lookup failure maps to the network title, and the raw description becomes the
        // detail text.
        client().onReceivedError(web, request(page), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(app.getString(R.string.web_error_network_title), errorTitle());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ((TextView) activity.findViewById(R.id.error_detail)).getText().toString());
        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertNull(errorTitle());

        client().onPageStarted(web, page, null);
        SslErrorHandler handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        // The SSL handler is cancelled rather than proceeding, and the SSL title shows.
        client().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, page));
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals(app.getString(R.string.web_error_ssl_title), errorTitle());

        activity.findViewById(R.id.btn_retry).performClick();
        // After a retry with no callbacks, the load timeout fires after more than 29 seconds and
        // no later than 31 seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(errorTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.web_error_timeout_title), errorTitle());
    }

    @Test
    public void backGoesBackInHistoryElseTwiceWithin2SecondsExits() throws Exception {
        launch(null, false, null);
        // With history available, back goes back in the WebView and does not start the exit
        // sequence.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        // The first back press without history only shows the hint and does not finish the
        // activity.
        assertEquals(app.getString(R.string.web_exit_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The real 2.1-second sleep lets the first press's window lapse. The next press only
        // repeats the hint, and the press right after it finishes the activity.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsButtonOpensHidesAndFollowsTheForm() throws Exception {
        launch(null, false, null);
        View gear = activity.findViewById(R.id.btn_settings);
        gear.performClick();
        // Tapping the gear starts SettingsActivity by explicit component.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // While the page reports an active form the gear is hidden, and it returns when the form
        // ends.
        Host.callBridge(web, "setFormActive", true);
        assertEquals(View.GONE, gear.getVisibility());
        Host.callBridge(web, "setFormActive", false);
        assertEquals(View.VISIBLE, gear.getVisibility());

        // A long press hides the gear for good. It stores the preference, shows a hint toast, and
        // tells the page with the exact script below, whose && guard keeps a page without
        // AyjGearState from throwing.
        assertTrue(gear.performLongClick());
        assertEquals(View.GONE, gear.getVisibility());
        assertTrue(WidgetPrefs.isWebGearHidden(app));
        assertEquals(app.getString(R.string.web_gear_hidden_hint), ShadowToast.getTextOfLatestToast());
        assertEquals("window.AyjGearState&&window.AyjGearState(true)", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(true, Host.callBridge(web, "isWebGearHidden"));

        // The page can undo the hiding through the bridge, which restores both the view and the
        // preference.
        Host.callBridge(web, "setWebGearHidden", false);
        assertEquals(View.VISIBLE, gear.getVisibility());
        assertFalse(WidgetPrefs.isWebGearHidden(app));
    }

    @Test
    public void bridgeIsOnSitePagesOnlyAndHidesTheKeyboard() throws Exception {
        launch(null, false, null);
        // The bridge is present after launch, gone once a page from another host starts, and back
        // for a site page.
        assertNotNull(Host.bridge(web));
        client().onPageStarted(web, "https://other.example/", null);
        assertNull(Host.bridge(web));
        client().onPageStarted(web, "https://site.example/b", null);
        assertNotNull(Host.bridge(web));
        android.view.inputmethod.InputMethodManager keyboard = app.getSystemService(android.view.inputmethod.InputMethodManager.class);
        // The keyboard is opened first so that hideKeyboard has something to close.
        keyboard.showSoftInput(web, 0);
        Host.callBridge(web, "hideKeyboard");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    private java.util.List<Notification> reminders() {
        // Every notification posted so far, as recorded by the shadow NotificationManager.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void localNotificationsWaitForThePermission() throws Exception {
        launch(null, false, null);
        // Five calls, with tag a repeated, arrive before the permission is granted. None is
        // posted, and the activity requests POST_NOTIFICATIONS instead.
        for (String tag : new String[]{"a", "b", "a", "c", "d"}) Host.callBridge(web, "localNotify", "标题" + tag, "正文", tag);
        assertTrue(reminders().isEmpty());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The granted result posts the waiting reminders: three of them, on channel ayj_reminder.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3, reminders().size());
        assertEquals("ayj_reminder", reminders().get(0).getChannelId());
        // Once the permission is held, a new call posts at once.
        Host.callBridge(web, "localNotify", "新的", "正文", "e");
        assertEquals(4, reminders().size());

        // With the permission revoked, the call for tag f waits. The denied result drops it, so
        // the later granted result posts nothing and the count stays at 4.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.callBridge(web, "localNotify", "丢弃", "正文", "f");
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(4, reminders().size());
    }

    /** Picks an item of the save dialog. */
    private static void choose(int item) {
        // Acts on the latest dialog, so call it only right after the action that opened the save
        // dialog. Item 0 saves to the gallery and item 1 saves as a picked document; idling runs
        // the work the choice queued.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toastWhen(String prefix) {
        // Polled because the toast can appear some time after the dialog choice; String.valueOf
        // turns a missing toast into the text "null" rather than throwing.
        Host.until("a toast " + prefix, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void imageDownloadsSaveToTheGalleryWithTheSiteCookies() throws Exception {
        launch(null, false, null);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The first gallery insert is expected at row 1, so the bytes written there land in
        // written.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);
        String card = "https://site.example/api/share-card?id=3";

        // Without a site cookie the save fails, and the toast starting 保存失败 contains 登录.
        Host.callBridge(web, "saveImage", card, "卡片");
        choose(0);
        assertTrue(toastWhen("保存失败").contains("登录"));

        // With a session cookie set for the site, the same URL saves. The download listener path
        // opens the same choice, even for an octet-stream type.
        CookieManager.getInstance().setCookie("https://site.example", "session=abc");
        shadowOf(web).getDownloadListener().onDownloadStart(card, "UA", null, "application/octet-stream", 0);
        choose(0);
        // The saved name is built from the last path segment plus .png: /api/share-card becomes
        // share-card.png.
        assertEquals(app.getString(R.string.web_save_done, "share-card.png"), toastWhen("已保存"));
        android.content.ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/YUJIN", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The written size equals the served stub file's size.
        assertEquals(Files.size(Path.of("stubs/site-data/files/share-card.png")), written.size());

        // An image on another host is refused with the unsupported toast.
        Host.callBridge(web, "saveImage", "https://other.example/a.png", null);
        assertEquals(app.getString(R.string.web_download_unsupported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherImageFormatsBecomePngAndSaveAsWritesThePickedDocument() throws Exception {
        // A one-file site in a temp folder holding a lossless WebP, served in place of the stub
        // site.
        Path site = Files.createTempDirectory("site");
        Files.createDirectories(site.resolve("files"));
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(site.resolve("files/pic.webp").toFile())) {
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        }
        Host.serveSite(site, "[]", null);
        launch(null, false, null);
        String url = "https://site.example/pic.webp";

        // A WebP saved to the gallery is stored as image/png under the name pic.png.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "UA", null, "image/webp", 0);
        choose(0);
        assertEquals(app.getString(R.string.web_save_done, "pic.png"), toastWhen("已保存"));
        assertEquals("image/png", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));

        shadowOf(web).getDownloadListener().onDownloadStart(url, "UA", null, "image/webp", 0);
        // Save-as asks the system for a document through ACTION_CREATE_DOCUMENT and writes only
        // when that result comes back.
        choose(1);
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        Path target = site.resolve("saved.png");
        // Reset so that the earlier saved toast cannot satisfy the wait below.
        ShadowToast.reset();
        shadowOf(activity).receiveResult(create.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(target.toFile())));
        assertEquals(app.getString(R.string.web_save_as_done), toastWhen(app.getString(R.string.web_save_as_done)));
        // Reading byte 0 fails if nothing was written to the picked file, and its value is checked
        // as well.
        assertEquals(0x89, Files.readAllBytes(target)[0] & 0xFF);
    }

    @Test
    public void otherFilesGoToDownloadManagerAndBlobOrDataAreRefused() {
        launch(null, false, null);
        // A non-image file goes to DownloadManager, named from the Content-Disposition header.
        shadowOf(web).getDownloadListener().onDownloadStart("https://site.example/files/guide.pdf", "UA",
                "attachment; filename=\"guide.pdf\"", "application/pdf", 10);
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(app.getString(R.string.web_download_started, "guide.pdf"), ShadowToast.getTextOfLatestToast());

        // blob: and data: URLs start no download and only toast, so the request count stays at 1.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://site.example/1", "UA", null, "image/png", 1);
        assertEquals(app.getString(R.string.web_download_blob_hint), ShadowToast.getTextOfLatestToast());
        shadowOf(web).getDownloadListener().onDownloadStart("data:image/png;base64,AAAA", "UA", null, "image/png", 1);
        assertEquals(app.getString(R.string.web_download_unsupported), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void fileChooserHandsThePickedFilesToThePage() {
        launch(null, false, null);
        AtomicReference<Uri[]> answer = new AtomicReference<>();
        ValueCallback<Uri[]> callback = answer::set;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*", " ", "video/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser intent wraps the GET_CONTENT intent in EXTRA_INTENT.
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("*/*", get.getType());
        assertEquals(2, get.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Multiple picks arrive as ClipData, and each item becomes one Uri for the page: two items
        // give two Uris.
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, picked);
        assertEquals(2, answer.get().length);

        // Null params still open a chooser, and a cancelled result answers the callback with null.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_CANCELED, null);
        assertNull(answer.get());
    }

    @Test
    public void pageOpenedFromAWidgetRefreshesTheWidgetsSilentlyOnceWhenLeft() throws Exception {
        // A medium widget is bound and drawn from a stored payload with seq 9. Marking today's
        // on-this-day entry as empty keeps a pinned entry from replacing that payload.
        int widget = Host.bindWidget(MediumWidgetProvider.class);
        WidgetPrefs.savePayload(app, "{\"ok\":true,\"seq\":\"9\"}");
        WidgetPrefs.markOtdEmpty(app, WidgetPrefs.todayKey());
        WidgetRenderer.updateAll(app, false);
        // Tapping the widget fires its intent, which must resolve to WebActivity and open the
        // material URL with src=widget.
        Host.widgetView(widget).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        launch(tap, false, null);
        assertEquals("https://site.example/material?id=9&src=widget", shadowOf(web).getLastLoadedUrl());
        // The tapped page loads to its end before the activity is left.
        pageLoads(tap.getDataString());
        // Cleared so that the count below sees only toasts from leaving the page.
        ShadowToast.reset();

        // Leaving the page refreshes the widget: the footer must move away from the seq 9 text and
        // stay non-null, with no toast shown.
        controller.pause().stop();
        Host.until("the widget refreshed", () -> !"No.9 · 点开查看".equals(Host.widgetText(widget, R.id.widget_footer))
                && Host.widgetText(widget, R.id.widget_footer) != null);
        assertEquals(0, ShadowToast.shownToastCount());

        // A second leave follows. resizeAsync then redraws, and the footer showing seq 8 confirms
        // the payload saved here is what gets drawn.
        WidgetPrefs.savePayload(app, "{\"ok\":true,\"seq\":\"8\"}");
        controller.restart().resume().pause().stop();
        WidgetUpdater.resizeAsync(app);
        Host.until("the redraw after", () -> "No.8 · 点开查看".equals(Host.widgetText(widget, R.id.widget_footer)));
    }
}
