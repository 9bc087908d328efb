/*
 * Hosts the site in a full-screen WebView and routes every navigation through handleUri, so the
 * site's host and its subdomains load in place while other links, intent: URIs and other schemes
 * go to the system. The WebViewClient callbacks, retry and the error panel share the page-load
 * state: activeMainUrl, mainFrameFailed, errorVisible and a 30 s timeout. A version-keyed home URL
 * and the stored seen_version drive one fresh load after each install change. A JavaScript
 * interface is attached only while a site page is shown. Through it the page drives the settings
 * button, local notifications, image saving and music in BgmService. Results come back through
 * permission and activity-result callbacks that match on request codes.
 */
package online.seldavia.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * 站点的全屏 WebView 外壳：站内页面留在 WebView，站外链接交给系统，
 * 并提供原生 JS Bridge、背景音乐、本地通知与图片保存。
 */
public class WebActivity extends Activity {

    /**
     * Request code for the picker launched from onShowFileChooser. onActivityResult matches it to
     * deliver the chosen URIs to pendingFileCallback.
     */
    private static final int REQ_FILE_CHOOSER = 4501;
    /** POST_NOTIFICATIONS（Android 13+）授权请求码 */
    private static final int REQ_NOTIF = 4103;
    /** 图片保存授权请求码 */
    private static final int REQ_SAVE_STORAGE = 4104;
    /** 用户主动选择位置保存图片 */
    private static final int REQ_SAVE_AS = 4105;
    /** 站点首页 */
    private static final String HOME = "https://site.example/";
    /** 站点主机名，子域名也算站内 */
    private static final String SITE_HOST = "site.example";
    /** 暴露给网页的 JS Bridge 名称 */
    private static final String JS_BRIDGE = "YujinBridge";
    /** 注入页面的输入态监听脚本：有输入框得焦或有内容时通知原生 */
    private static final String JS_FORM_WATCH = "(function(){if(window.__ayjFormWatch)return;window.__ayjFormWatch=1;var last=null;function visible(e){return !!(e&&e.getClientRects().length);}function editable(e){return !!e&&(e.isContentEditable||e.tagName==='TEXTAREA'||e.tagName==='INPUT');}function skip(e){var t=(e.type||'').toLowerCase();return e.disabled||t==='hidden'||t==='button'||t==='submit'||t==='checkbox'||t==='radio'||t==='file'||t==='range'||t==='color';}function filled(e){return ('value' in e)?!!(e.value&&e.value.trim()):!!(e.textContent&&e.textContent.trim());}function scan(){var on=editable(document.activeElement);if(!on){var f=document.querySelectorAll('input,textarea,[contenteditable=\\\"true\\\"]');for(var i=0;i<f.length;i++){var e=f[i];if(skip(e)||!visible(e))continue;if(filled(e)){on=true;break;}}}if(on!==last){last=on;try{if(window.YujinBridge)YujinBridge.setFormActive(on);}catch(err){}}}document.addEventListener('focusin',scan,true);document.addEventListener('focusout',function(){setTimeout(scan,80);},true);document.addEventListener('input',scan,true);document.addEventListener('change',scan,true);scan();})();";
    /** 整页加载超时上限 */
    private static final long LOAD_TIMEOUT_MS = 30_000;

    /**
     * These views are bound once in onCreate; every later callback reads them without null checks,
     * so they must be set before the first load.
     */
    private ProgressBar progress;
    private WebView web;
    private View errorView;
    private TextView errorTitle;
    private TextView errorDetail;
    /** 首屏遮罩，页面出现第一帧像素后隐藏 */
    private View launchCover;
    /** 右下角原生设置按钮 */
    private View settingsBtn;
    /**
     * Kept so onDestroy can unregister the layout listener from the same view tree it was added
     * to.
     */
    private View decorView;
    /**
     * Reused by every layout pass instead of allocating a new Rect per call.
     */
    private final Rect visibleFrame = new Rect();
    /** 用户长按隐藏了设置按钮 */
    private boolean gearHidden;

    /**
     * Starts at HOME. Every http(s) onPageStarted and every loadLivePage overwrite it; retry and
     * onSaveInstanceState read it.
     */
    private String lastUrl = HOME;
    /**
     * Tracks whether YujinBridge is on the WebView, so syncBridge adds or removes it only when
     * that state changes.
     */
    private boolean bridgeAttached;
    /**
     * True while the error panel is shown. It suppresses the timeout task, history
     * back-navigation, the progress bar and the widget refresh in onStop.
     */
    private boolean errorVisible;
    /** true=版本变更后的首次加载尚未成功完成 */
    private boolean cacheUpgradePending;
    /** 主文档加载失败，不得把本次加载视为成功 */
    private boolean mainFrameFailed;
    /** 当前主文档地址，用于过滤旧文档的回调 */
    private String activeMainUrl;
    /**
     * Time the current main document last finished, or of the last resume reload. Zero means no
     * page has finished, which disables both the onStop widget refresh and the onResume stale
     * reload.
     */
    private long lastLoadAt;
    /**
     * Time of the press that showed the exit hint; a second press within 2000 ms finishes the
     * activity.
     */
    private long lastBackPressedAt;
    /** 本次打开来自桌面小工具 */
    private boolean openedFromWidget;
    /** 网页报告有输入框得焦或仍有内容 */
    private boolean formActive;
    private boolean imeVisible;
    /**
     * Set while a POST_NOTIFICATIONS request is outstanding so repeated calls do not stack
     * permission dialogs; onRequestPermissionsResult clears it.
     */
    private boolean notificationPermissionPending;

    /**
     * Main-looper handler that only carries the load timeout; onDestroy clears everything queued
     * on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs LOAD_TIMEOUT_MS after armTimeout unless onPageFinished or showError removed it first.
     * It marks the main frame failed before stopping the load, so a finish callback from the
     * stopped load cannot record a successful upgrade.
     */
    private final Runnable timeoutTask = () -> {
        if (!errorVisible) {
            mainFrameFailed = true;
            web.stopLoading();
            showError(getString(R.string.web_error_timeout_title),
                    getString(R.string.web_error_hint));
        }
    };

    /** 等待通知授权期间挂起的通知：键→{标题, 正文, 标签}，最多保留 3 条 */
    private final LinkedHashMap<String, String[]> pendingNotifications =
            new LinkedHashMap<>();

    /** 等待存储授权的图片保存请求 */
    private String[] pendingImage;
    /** 等待用户选择保存位置的图片 */
    private String[] pendingSaveAs;
    /** 网页选择文件的挂起回调 */
    private ValueCallback<Uri[]> pendingFileCallback;

    /**
     * Binds views and listeners, configures the WebView, then takes one of three start paths. A
     * changed install version gets an upgrade load. A saved WebView state is restored. Otherwise
     * the deep link, or the versioned home, is loaded fresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        progress = findViewById(R.id.progress);
        web = findViewById(R.id.web);
        errorView = findViewById(R.id.error_panel);
        errorTitle = findViewById(R.id.error_title);
        errorDetail = findViewById(R.id.error_detail);
        launchCover = findViewById(R.id.launchCover);
        settingsBtn = findViewById(R.id.btn_settings);
        // Read before the first layout pass, so the button starts in its stored hidden state.
        gearHidden = WidgetPrefs.isWebGearHidden(this);
        // 短按进入设置；长按隐藏
        settingsBtn.setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
        // Returning true consumes the long press, so the click listener does not also open
        // settings.
        settingsBtn.setOnLongClickListener(v -> {
            // persist=true writes the flag to WidgetPrefs so it survives restarts; setGearHidden
            // also tells the page.
            setGearHidden(true, true);
            Toast.makeText(this, R.string.web_gear_hidden_hint, Toast.LENGTH_SHORT).show();
            return true;
        });
        decorView = getWindow().getDecorView();
        // Runs on every layout pass, including keyboard show and hide, to re-evaluate the settings
        // button; onDestroy removes it.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Retry reloads lastUrl when it is a site URL, else the versioned home, with a fresh
        // timeout.
        findViewById(R.id.btn_retry).setOnClickListener(v -> retry());
        // 原生音乐服务的状态变化回推给网页
        BgmService.setListener((isPlaying, index, title) -> pushBgmState(isPlaying, index));

        // configure attaches the bridge and sets bridgeAttached before any load, so the first page
        // starts with the bridge; syncBridge removes it if that page is off-site.
        configure(web);
        web.setWebViewClient(new ShellClient());
        web.setWebChromeClient(new ShellChrome());
        // Every download the WebView cannot display goes to handleDownload, which splits images
        // from other files.
        web.setDownloadListener(this::handleDownload);

        // 安装版本与上次成功加载时记录的版本不同，则走版本升级加载
        int seenVersion = getSharedPreferences(
                "shell", MODE_PRIVATE).getInt("seen_version", 0);
        // The stored value defaults to 0, so a first install takes the upgrade path; so does any
        // mismatch, e.g. stored 12 against installed 13.
        cacheUpgradePending = seenVersion != appVersionCode();
        Intent launchIntent = getIntent();
        String deep = deepLinkFrom(launchIntent);
        // Only a site deep link containing src=widget sets the flag; a plain launcher start leaves
        // it false.
        openedFromWidget = deep != null && deep.contains("src=widget");

        // The upgrade path never calls restoreState. It loads the deep link first, then a saved
        // last_url if it is a site URL, then the versioned home.
        if (cacheUpgradePending) {
            String restored = savedInstanceState == null
                    ? null : savedInstanceState.getString("last_url");
            startCacheUpgrade(deep != null ? deep
                    : (isSiteUrl(restored) ? restored : homeUrl()));
        } else if (savedInstanceState != null
                && web.restoreState(savedInstanceState) != null) {
            // restoreState reloads the saved back stack itself, so only lastUrl is read back here;
            // this path arms no timeout.
            String restoredUrl = savedInstanceState.getString("last_url");
            if (restoredUrl != null) lastUrl = restoredUrl;
        } else {
            // The timeout is armed before loadUrl, so a load that never finishes still ends in the
            // error panel.
            armTimeout();
            web.loadUrl(deep != null ? deep : homeUrl());
        }
        // Starts the automatic update check once per creation, after the first load has been
        // queued.
        UpdateChecker.autoCheck(this);
    }

    /** 本次安装的版本码，取不到时为 0。 */
    private int appVersionCode() {
        // Reads the int versionCode field; any lookup failure returns 0 instead of failing
        // onCreate.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** 带版本号的首页地址：版本一变，缓存即视为新地址。 */
    private String homeUrl() {
        // Example: version 13 yields HOME followed by ?shell=13. A new version changes the query,
        // so the WebView requests a different URL than the one it cached.
        return HOME + "?shell=" + appVersionCode();
    }

    /**
     * Sets the pending flag before loading, so onPageFinished stores seen_version once a site page
     * finishes without error; off-site targets are replaced by the versioned home. Until then the
     * cache is bypassed, so the new version gets fresh resources.
     */
    private void startCacheUpgrade(String target) {
        cacheUpgradePending = true;
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        loadLivePage(isSiteUrl(target) ? target : homeUrl());
    }

    /** 加载站内地址；非站内地址改为首页。 */
    private void loadLivePage(String target) {
        // lastUrl and activeMainUrl are both set before loadUrl, so callbacks for this load pass
        // the currentMainCallback filter even before onPageStarted runs.
        lastUrl = isSiteUrl(target) ? target : homeUrl();
        activeMainUrl = lastUrl;
        // Clearing a stale failure flag matters: it would otherwise block the seen_version write
        // for this load.
        mainFrameFailed = false;
        hideError();
        armTimeout();
        web.loadUrl(lastUrl);
    }

    /** 忽略 # 片段后两个地址是否为同一文档。 */
    private boolean sameDocumentUrl(String first, String second) {
        // Null on either side never matches, so callbacks that arrive before any main URL is known
        // are dropped.
        if (first == null || second == null) return false;
        // Limit 2 keeps what precedes the first #. a/b#x and a/b#y compare equal, while a/b?q=1
        // and a/b do not.
        return first.split("#", 2)[0].equals(second.split("#", 2)[0]);
    }

    /**
     * Filters WebViewClient callbacks to the document now loading, comparing URLs with fragments
     * ignored against activeMainUrl.
     */
    private boolean currentMainCallback(WebView callbackWeb, String callbackUrl) {
        return sameDocumentUrl(activeMainUrl, callbackUrl);
    }

    /**
     * Applies settings to the single WebView and adds the bridge, so it must run before the first
     * loadUrl.
     */
    private void configure(WebView view) {
        WebSettings s = view.getSettings();
        // 仅可调试构建允许 WebView 远程调试
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Scripting must be on for the bridge, the injected form-watch script and every
        // evaluateJavascript call.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // With both off, a page cannot open new windows, and links asking for one load in this
        // WebView through shouldOverrideUrlLoading.
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Page media waits for a user gesture; background music runs in BgmService instead.
        s.setMediaPlaybackRequiresUserGesture(true);
        // The version marker is appended to the default agent; the download listener receives this
        // same string and passes it on to DownloadManager and fetchImage.
        s.setUserAgentString(s.getUserAgentString() + " YujinShell/" + UpdateChecker.versionName(this));
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        CookieManager cookies = CookieManager.getInstance();
        // fetchImage later reads cookies for a URL from this same CookieManager, so image saves
        // carry the page's session.
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(view, true);

        // The WebView shows this color behind pages that have not painted yet.
        view.setBackgroundColor(getColor(R.color.loading_veil));
        view.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // 原生 JS Bridge；离开站点时由 syncBridge 移除
        view.addJavascriptInterface(new ShellBridge(), JS_BRIDGE);
        // Marks the bridge present, so the first off-site onPageStarted knows to remove it.
        bridgeAttached = true;
    }

    /**
     * Held in a field so onDestroy can remove the same instance; a new method reference would not
     * match.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::refreshSettingsVisibility;

    /** 键盘弹出、表单活跃或用户隐藏时收起设置按钮。 */
    private void refreshSettingsVisibility() {
        // Guards layout callbacks that arrive before onCreate has bound the views.
        if (settingsBtn == null || decorView == null) {
            return;
        }
        View root = decorView.getRootView();
        int screenHeight = root.getHeight();
        // Height is 0 before the first measure; skipping then avoids reading the whole screen as
        // covered by a keyboard.
        if (screenHeight <= 0) {
            return;
        }
        decorView.getWindowVisibleDisplayFrame(visibleFrame);
        int visibleHeight = visibleFrame.bottom - visibleFrame.top;
        // 可见区域比屏幕矮超过 15% 视为键盘弹出
        boolean keyboardVisible = visibleHeight > 0
                && screenHeight - visibleHeight > screenHeight * 0.15f;
        imeVisible = keyboardVisible;
        // Any one of the three conditions hides the button; it shows only when all three are
        // false.
        settingsBtn.setVisibility(gearHidden || keyboardVisible || formActive
                ? View.GONE : View.VISIBLE);
    }

    /** 设置按钮隐藏状态；persist=true 时写入偏好。 */
    private void setGearHidden(boolean hidden, boolean persist) {
        // Updates the field first so both the visibility refresh and the page push see the new
        // value.
        gearHidden = hidden;
        if (persist) WidgetPrefs.setWebGearHidden(this, hidden);
        refreshSettingsVisibility();
        pushGearState();
    }

    /** 把设置按钮隐藏状态告诉网页。 */
    private void pushGearState() {
        if (web == null) return;
        // The window.AyjGearState guard makes this a no-op on pages that do not define it; the
        // boolean is concatenated as true or false.
        web.evaluateJavascript("window.AyjGearState&&window.AyjGearState("
                + gearHidden + ")", null);
    }

    /** 取出 VIEW 意图中的站内地址，无则 null。 */
    private String deepLinkFrom(Intent incoming) {
        // Only ACTION_VIEW intents carry links; other actions return null, and the caller then
        // falls back to home.
        if (incoming == null || !Intent.ACTION_VIEW.equals(incoming.getAction())) {
            return null;
        }
        Uri uri = incoming.getData();
        if (uri == null) {
            return null;
        }
        String target = uri.toString();
        // Off-site data is dropped, so an outside VIEW intent can only open site pages here.
        return isSiteUrl(target) ? target : null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then see this intent instead of the launch one.
        setIntent(intent);
        String deep = deepLinkFrom(intent);
        // The widget flag changes only when a site link arrives; an intent without one keeps the
        // earlier value.
        if (deep != null) {
            openedFromWidget = deep.contains("src=widget");
        }
        // Nothing happens without a site link, without a WebView, or when the link equals the
        // current URL exactly, fragment included.
        if (deep == null || web == null || deep.equals(web.getUrl())) {
            return;
        }
        hideError();
        // While an upgrade load is pending the link goes through startCacheUpgrade, so
        // seen_version is still written; otherwise a plain loadUrl runs without arming a timeout.
        if (cacheUpgradePending) {
            startCacheUpgrade(deep);
        } else {
            web.loadUrl(deep);
        }
    }

    /** 返回键：页内返回优先，两秒内再按一次退出。 */
    @Override
    public void onBackPressed() {
        // While the error panel is visible, history is skipped and back goes straight to the exit
        // logic.
        if (!errorVisible && web.canGoBack()) {
            web.goBack();
            return;
        }
        long now = System.currentTimeMillis();
        // Example: presses at 0 ms and 1500 ms exit. Presses at 0 ms and 2500 ms only show the
        // hint again and restart the window.
        if (now - lastBackPressedAt < 2000) {
            super.onBackPressed();
        } else {
            lastBackPressedAt = now;
            Toast.makeText(this, R.string.web_exit_hint, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 集中处理外部/系统 scheme。
     *
     * @return 已被原生处理（WebView 不再载入）返回 true
     */
    private boolean handleUri(Uri uri) {
        // A null URI returns false, which leaves the navigation to the WebView.
        if (uri == null) {
            return false;
        }
        // A missing scheme becomes the empty string and falls into the default branch, so it opens
        // externally.
        String scheme = uri.getScheme() == null
                ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        switch (scheme) {
            case "http":
            case "https":
                String host = uri.getHost() == null
                        ? "" : uri.getHost().toLowerCase(Locale.ROOT);
                // Same rule as isSiteUrl: exact host or a dot-prefixed suffix. A host like
                // xsite.example does not match, because the dot is required.
                if (host.equals(SITE_HOST) || host.endsWith("." + SITE_HOST)) {
                    return false; // 站内——留给 WebView
                }
                openExternal(uri); // 站外——外部打开
                return true;

            // intent: links never load in the WebView; openIntentUri starts an app or loads the
            // fallback.
            case "intent":
                openIntentUri(uri);
                return true;

            default:
                // tel:、mailto: 等交给系统
                openExternal(uri);
                return true;
        }
    }

    /**
     * Any URI without a handler app produces a toast instead of an exception.
     */
    private void openExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.web_no_handler, Toast.LENGTH_SHORT).show();
        }
    }

    /** intent:// 链接：无应用可处理时改用 browser_fallback_url。 */
    private void openIntentUri(Uri uri) {
        try {
            // URI_INTENT_SCHEME parses the intent: syntax, extras included. A parse failure lands
            // in the outer catch, which hands the raw URI to openExternal.
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            // 只允许可由浏览器打开的页面，不指定具体组件
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            // The selector is cleared too, since otherwise it could name a different intent to
            // resolve.
            intent.setSelector(null);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                String fallback = intent.getStringExtra("browser_fallback_url");
                // The fallback loads inside this WebView without arming the timeout; a value not
                // starting with http shows the no-handler toast.
                if (fallback != null && fallback.startsWith("http")) {
                    hideError();
                    web.loadUrl(fallback);
                } else {
                    Toast.makeText(this, R.string.web_no_handler, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            openExternal(uri);
        }
    }

    /** WebView 下载：图片存入相册，其他交给 DownloadManager，blob: 不支持。 */
    private void handleDownload(String url, String userAgent,
                                String contentDisposition, String mimeType,
                                long contentLength) {
        // blob: URLs exist only inside the page's script context, so nothing outside the page can
        // fetch them.
        if (url != null && url.startsWith("blob:")) {
            Toast.makeText(this, R.string.web_download_blob_hint, Toast.LENGTH_LONG).show();
            return;
        }
        // Any other non-http(s) scheme, such as data:, is refused with a toast.
        if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            Toast.makeText(this, R.string.web_download_unsupported, Toast.LENGTH_SHORT).show();
            return;
        }

        // Parameters after ; are dropped and case folded: text/HTML; charset=utf-8 becomes
        // text/html. A null MIME becomes the empty string.
        String clientMime = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        // A non-null result sends the file to the save dialog instead of DownloadManager.
        String imageMime = imageMimeOf(url, contentDisposition, clientMime);
        if (imageMime != null) {
            saveImageToGallery(url, userAgent, contentDisposition, imageMime);
            return;
        }
        try {
            // guessFileName builds a name from Content-Disposition, the URL path and the MIME
            // type.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            request.setMimeType(mimeType);
            if (userAgent != null) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            // The system notification stays visible during the download and after completion.
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm == null) {
                // Thrown so the single catch below reports it through the same failure toast.
                throw new IllegalStateException("系统下载服务不可用");
            }
            dm.enqueue(request);
            Toast.makeText(this,
                    getString(R.string.web_download_started, fileName),
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(this,
                    getString(R.string.web_download_failed, String.valueOf(t.getMessage())),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 判定下载请求是否为图片，是则返回其 MIME，否则 null。
     * 明确的非图片 MIME 直接判否；未知或 octet-stream 时再看 URL 与文件名。
     */
    private static String imageMimeOf(String url, String contentDisposition, String mime) {
        // A declared image type wins outright: image/gif returns image/gif even though extMime
        // knows no gif.
        if (mime != null && mime.startsWith("image/")) {
            return mime;
        }
        // An empty MIME or octet-stream falls through to the name checks; e.g. application/pdf
        // returns null here.
        if (mime != null && !mime.isEmpty() && !"application/octet-stream".equals(mime)) {
            return null; // 明确的非图片——交给下载管理器
        }
        String u = url == null ? "" : url.toLowerCase(Locale.ROOT);
        String d = contentDisposition == null ? "" : contentDisposition.toLowerCase(Locale.ROOT);
        // Two site endpoints count as PNG by path alone: any URL containing /api/share-card, or
        // containing both /api/guestbook/ and /card.
        if (u.contains("/api/share-card")
                || (u.contains("/api/guestbook/") && u.contains("/card"))) {
            return "image/png";
        }
        // Content-Disposition is checked before the URL. For example, filename a.jpg on a URL
        // ending in .png gives image/jpeg.
        String byUrl = extMime(d);
        if (byUrl == null) byUrl = extMime(u);
        return byUrl;
    }

    /**
     * These are substring checks, not suffix checks, so a query like ?f=x.png counts; they run in
     * the order png, jpg or jpeg, webp.
     */
    private static String extMime(String s) {
        if (s == null) return null;
        if (s.contains(".png")) return "image/png";
        if (s.contains(".jpg") || s.contains(".jpeg")) return "image/jpeg";
        if (s.contains(".webp")) return "image/webp";
        return null;
    }

    /**
     * Anything unrecognised, null included, falls back to png.
     */
    private static String extOfMime(String mime) {
        String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        if (m.contains("jpeg") || m.contains("jpg")) return "jpg";
        if (m.contains("webp")) return "webp";
        if (m.contains("gif")) return "gif";
        if (m.contains("bmp")) return "bmp";
        return "png";
    }

    /** 保存图片：先确保存储权限，再让用户选择存入相册或自选位置。 */
    private void saveImageToGallery(String url, String userAgent,
                                    String contentDisposition, String mime) {
        // API 28 及以下写共享目录需要存储权限；29+ 走 MediaStore 无需授权
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is parked in pendingImage, and onRequestPermissionsResult re-enters this
            // method with the same four values once access is granted. A second save before the
            // answer replaces the first.
            pendingImage = new String[]{url, userAgent, contentDisposition, mime};
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_SAVE_STORAGE);
            return;
        }
        // Item 0 saves into Pictures/YUJIN, item 1 asks for a location, and cancel saves nothing.
        new AlertDialog.Builder(this)
                .setTitle(R.string.web_save_choice_title)
                .setItems(new CharSequence[]{
                        getString(R.string.web_save_choice_gallery),
                        getString(R.string.web_save_choice_pick)
                }, (dialog, which) -> {
                    if (which == 1) startSaveImageAs(url, userAgent, contentDisposition, mime);
                    else saveImageToGalleryNow(url, userAgent, contentDisposition, mime);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void saveImageToGalleryNow(String url, String userAgent,
                                       String contentDisposition, String mime) {

        // The start toast shows at once on the UI thread; the network and disk work follows on a
        // worker thread.
        Toast.makeText(this, R.string.web_save_started, Toast.LENGTH_SHORT).show();
        // 下载与写入放在后台线程
        new Thread(() -> {
            try {
                // fetchImage downloads again with cookies, then toGalleryFormat keeps PNG and JPEG
                // and converts other decodable formats to PNG.
                ImagePayload image = toGalleryFormat(
                        fetchImage(url, userAgent, contentDisposition));
                // Q and later insert through MediaStore without storage permission; older versions
                // write the file directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    writeToMediaStore(image.data, image.name, image.mime);
                } else {
                    writeToPicturesDir(image.data, image.name, image.mime);
                }
                // Toasts must run on the UI thread, so the result is posted back with
                // runOnUiThread.
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.web_save_done, image.name), Toast.LENGTH_SHORT).show());
            } catch (Throwable t) {
                // The message is built on the worker thread; a null getMessage becomes the text
                // null through String.valueOf.
                String msg = getString(R.string.web_save_failed, String.valueOf(t.getMessage()));
                runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
            }
        }, "save-share-card").start();
    }

    /** 让用户选择保存位置；结果在 onActivityResult 处理。 */
    private void startSaveImageAs(String url, String userAgent,
                                  String contentDisposition, String mime) {
        // The suggested name only fills the picker's title; a blank guess uses the fixed default.
        String name = URLUtil.guessFileName(url, contentDisposition, mime);
        if (name == null || name.trim().isEmpty()) {
            name = "yujin-image.png";
        }
        // Kept until onActivityResult, and cleared again if no document picker exists.
        pendingSaveAs = new String[]{url, userAgent, contentDisposition, mime};
        // CREATE_DOCUMENT lets the user create the destination file: the MIME sets the type and
        // EXTRA_TITLE proposes the name.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime == null || mime.isEmpty() ? "image/png" : mime)
                .putExtra(Intent.EXTRA_TITLE, name);
        try {
            startActivityForResult(intent, REQ_SAVE_AS);
        } catch (ActivityNotFoundException e) {
            pendingSaveAs = null;
            Toast.makeText(this, R.string.web_save_as_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /** 把图片写入用户选择的 URI。 */
    private void saveImageToUri(Uri destination, String url, String userAgent,
                                String contentDisposition) {
        // Runs after the user has chosen a destination; the fetch and write move to a worker
        // thread.
        Toast.makeText(this, R.string.web_save_started, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                // The image is fetched again with the same conversion as the gallery path; its
                // name goes unused, because the user already picked the file.
                ImagePayload image = toGalleryFormat(fetchImage(url, userAgent, contentDisposition));
                // Mode wt truncates an existing document, so no old bytes remain past the new
                // length.
                try (OutputStream output = getContentResolver()
                        .openOutputStream(destination, "wt")) {
                    if (output == null) throw new IOException("无法写入所选位置");
                    output.write(image.data);
                    output.flush();
                }
                runOnUiThread(() -> Toast.makeText(this,
                        R.string.web_save_as_done, Toast.LENGTH_LONG).show());
            } catch (Throwable t) {
                String message = getString(R.string.web_save_failed,
                        String.valueOf(t.getMessage()));
                runOnUiThread(() -> Toast.makeText(this,
                        message, Toast.LENGTH_LONG).show());
            }
        }, "save-share-card-as").start();
    }

    /**
     * 发本地通知。Android 13+ 未授权时先挂起并申请权限，授权后补发。
     */
    @SuppressWarnings("MissingPermission")
    private void postLocalNotification(String title, String text, String tag) {
        // On Android 13+ without permission, the notification is queued under its tag, or under
        // title, newline and text when there is no tag, so a repeat replaces the earlier entry
        // instead of adding one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            String key = tag != null ? tag : title + "\n" + text;
            // At most three keys are kept. A new key evicts the oldest insertion, while an
            // existing key is overwritten in place; with a, b and c queued, d evicts a.
            if (pendingNotifications.size() >= 3 && !pendingNotifications.containsKey(key)) {
                pendingNotifications.remove(
                        pendingNotifications.keySet().iterator().next());
            }
            pendingNotifications.put(key, new String[] {title, text, tag});
            ensureNotificationPermission();
            return;
        }
        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on every post; the system keeps any existing channel with this
        // id.
        NotificationChannel channel = new NotificationChannel("ayj_reminder",
                getString(R.string.notify_channel_reminder),
                NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(channel);

        // CLEAR_TOP with SINGLE_TOP delivers a tap to the existing activity through onNewIntent.
        // This intent carries no VIEW data, so nothing new is loaded.
        Intent open = new Intent(this, WebActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the low 16 bits of the current time, 0 to 65535. FLAG_IMMUTABLE is
        // required for PendingIntents on recent Android versions.
        PendingIntent pi = PendingIntent.getActivity(this,
                (int) (System.currentTimeMillis() & 0xFFFF), open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this, "ayj_reminder");
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title == null || title.trim().isEmpty()
                        ? "yujin-archive" : title)
                .setContentText(text == null ? "" : text)
                .setAutoCancel(true)
                .setContentIntent(pi);
        // 同一标签的通知使用同一 id，后发的替换先发的
        nm.notify(tag == null ? 4106 : Math.abs(tag.hashCode()), builder.build());
    }

    /** PNG/JPEG 原样保留（只修正扩展名），其他格式尽量转成 PNG。 */
    private static ImagePayload toGalleryFormat(ImagePayload image) {
        // A null MIME is treated as empty and so falls through to decoding.
        String mime = image.mime == null ? "" : image.mime.toLowerCase(Locale.ROOT);
        if ("image/png".equals(mime)) {
            return withExt(image, "png");
        }
        if ("image/jpeg".equals(mime) || "image/jpg".equals(mime)) {
            return withExt(image, "jpg");
        }

        // Only formats other than PNG and JPEG are decoded; a failed decode returns the original
        // bytes and name unchanged.
        Bitmap bitmap = BitmapFactory
                .decodeByteArray(image.data, 0, image.data.length);
        if (bitmap == null) return image; // 解码失败则原样保存
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so quality 100 has no effect; the bitmap is recycled right after
        // encoding to free its pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        bitmap.recycle();
        ImagePayload converted = new ImagePayload();
        converted.data = png.toByteArray();
        converted.mime = "image/png";
        converted.name = replaceExt(image.name, "png");
        return converted;
    }

    /**
     * Returns the same object when the extension already fits; for jpg either .jpg or .jpeg is
     * accepted. photo.jpeg stays, photo.bin becomes photo.jpg.
     */
    private static ImagePayload withExt(ImagePayload image, String ext) {
        String name = image.name == null ? "" : image.name;
        String lower = name.toLowerCase(Locale.ROOT);
        boolean ok = "jpg".equals(ext)
                ? (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
                : lower.endsWith("." + ext);
        if (ok) return image;
        ImagePayload converted = new ImagePayload();
        converted.data = image.data;
        converted.mime = image.mime;
        converted.name = replaceExt(name, ext);
        return converted;
    }

    /**
     * Blank names become yujin-image. A dot at index 0 is not treated as an extension, so .hidden
     * becomes .hidden.png, and a.b.c becomes a.b.png.
     */
    private static String replaceExt(String name, String ext) {
        String base = name == null || name.trim().isEmpty()
                ? "yujin-image" : name.trim();
        int dot = base.lastIndexOf('.');
        return (dot > 0 ? base.substring(0, dot) : base) + "." + ext;
    }

    /** 按文件头识别 PNG/JPEG/WebP。 */
    private static String sniffMime(byte[] data) {
        // At least 12 bytes are required because the WebP check reads indices 8 to 11; shorter
        // data returns null even when a PNG or JPEG signature is present.
        if (data == null || data.length < 12) return null;
        if ((data[0] & 0xFF) == 0x89 && data[1] == 'P'
                && data[2] == 'N' && data[3] == 'G') return "image/png";
        if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8)
            return "image/jpeg";
        if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B'
                && data[11] == 'P') return "image/webp";
        return null;
    }

    /**
     * Mutable holder passed from fetchImage through toGalleryFormat to the writers; the converters
     * build new instances instead of editing the input.
     */
    private static final class ImagePayload {
        byte[] data;
        String name;
        String mime;
    }

    /** 带上 WebView 的 Cookie 重新下载图片，并确定 MIME 与文件名。 */
    private ImagePayload fetchImage(String url, String userAgent,
                                  String contentDisposition) throws IOException {
        // Each save opens its own connection; the finally block disconnects it on every path.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 15 s to connect and 30 s per read; a stall throws an IOException, which the caller
            // reports in its failure toast.
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            // HttpURLConnection follows redirects only within the same protocol.
            conn.setInstanceFollowRedirects(true);
            // The WebView's cookies for this URL are copied in, so an image that needs the
            // signed-in session can be fetched outside the WebView.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null && !cookies.isEmpty()) {
                conn.setRequestProperty("Cookie", cookies);
            }
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            int code = conn.getResponseCode();
            // Any status except 200, including 204 and 206, fails the save.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            byte[] data = readAll(conn.getInputStream());
            // An empty body fails here instead of writing a zero-byte file.
            if (data.length == 0) throw new IOException("图片内容为空");

            // 响应头不是图片类型时按文件头识别
            String contentType = conn.getContentType();
            String mime = contentType == null ? "" : contentType
                    .split(";")[0].trim().toLowerCase(Locale.ROOT);
            // Example: text/html; charset=utf-8 becomes text/html, so the bytes are sniffed; an
            // HTML page matches no signature and fails below.
            if (!mime.startsWith("image/")) {
                mime = sniffMime(data);
            }
            if (mime == null) {
                throw new IOException("返回的不是图片，可能登录已失效");
            }
            // The server's Content-Disposition takes precedence over the page's; the detected MIME
            // also feeds the guess.
            String finalName = URLUtil.guessFileName(url,
                    conn.getHeaderField("Content-Disposition") != null
                            ? conn.getHeaderField("Content-Disposition")
                            : contentDisposition, mime);
            if (finalName == null || finalName.trim().isEmpty()) {
                finalName = "yujin-share.png";
            }
            // Names without a known image extension get one from the MIME; card.bin with
            // image/webp becomes card.webp.
            if (!finalName.toLowerCase(Locale.ROOT)
                    .matches(".+\\.(png|jpe?g|webp|gif|bmp)$")) {
                finalName = replaceExt(finalName, extOfMime(mime));
            }
            ImagePayload image = new ImagePayload();
            image.data = data;
            image.name = finalName;
            image.mime = mime;
            return image;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads until read returns 0 or -1; try-with-resources closes the input stream on every path.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /** 通过 MediaStore 写入 Pictures/YUJIN（API 29+）。 */
    private void writeToMediaStore(byte[] data, String name, String mime)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        // Stored under Pictures/YUJIN in shared storage.
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/YUJIN");
        values.put(MediaStore.Images.Media.IS_PENDING, 1); // 写完之前不对其他应用可见
        // Inserting creates the pending row first; a null result means the provider refused it.
        Uri item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (item == null) {
            throw new IOException("相册写入失败");
        }
        // An IOException while writing deletes the inserted row, so a failed save leaves no empty
        // entry behind.
        try {
            try (OutputStream out = resolver.openOutputStream(item)) {
                if (out == null) throw new IOException("相册写入失败");
                out.write(data);
            }
            // values is cleared so the update changes only IS_PENDING.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(item, values, null, null);
        } catch (IOException e) {
            resolver.delete(item, null, null); // 写入失败时删除半成品
            throw e;
        }
    }

    /** 直接写入 Pictures/YUJIN（API 28 及以下）。 */
    private void writeToPicturesDir(byte[] data, String name, String mime)
            throws IOException {
        // Uses the public Pictures directory, which needs the storage permission checked in
        // saveImageToGallery.
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "YUJIN");
        // 目录已存在时 mkdirs 也返回 false，所以先判断 isDirectory
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("无法创建 Pictures/YUJIN");
        }
        // The name is made unique first, so an existing file is never overwritten.
        File out = uniqueFile(dir, name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            stream.write(data);
        }
        // 让图库立刻看到新图片
        MediaScannerConnection.scanFile(this, new String[]{out.getAbsolutePath()},
                new String[]{mime}, null);
    }

    /** 文件已存在时在名字后追加 -1、-2…… */
    private static File uniqueFile(File dir, String name) {
        // Example: if a.png exists it tries a-1.png, then a-2.png, until one is free; a name
        // without an extension gets -1 appended at the end.
        File candidate = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int n = 1;
        while (candidate.exists()) {
            candidate = new File(dir, base + "-" + n + ext);
            n++;
        }
        return candidate;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clears the pending flag and the queue first, then reposts on grant; each repost now
        // finds permission granted and notifies directly.
        if (requestCode == REQ_NOTIF) {
            notificationPermissionPending = false;
            // The queue is copied and cleared before reposting, so a post that still lacks
            // permission re-queues into the map instead of into the list being iterated.
            ArrayList<String[]> waiting = new ArrayList<>(pendingNotifications.values());
            pendingNotifications.clear();
            // A denial drops every queued notification. grantResults is empty when the request was
            // interrupted, which counts as denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                for (String[] item : waiting) { // 授权后补发挂起的通知
                    postLocalNotification(item[0], item[1], item[2]);
                }
            }
            return;
        }
        if (requestCode != REQ_SAVE_STORAGE) {
            return;
        }
        // pendingImage is taken and cleared first, so one answer is used only once.
        String[] pending = pendingImage;
        pendingImage = null;
        if (pending == null) {
            return;
        }
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 授权后重走一遍原流程
            saveImageToGallery(pending[0], pending[1], pending[2], pending[3]);
        } else {
            Toast.makeText(this, R.string.web_save_need_permission, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every picker result, including a cancel, must reach pendingFileCallback.
        if (requestCode == REQ_FILE_CHOOSER) {
            if (pendingFileCallback == null) {
                return;
            }
            // Null tells the WebView the pick was cancelled.
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                // 多选时取 ClipData，单选取 data
                ClipData clip = data.getClipData();
                if (clip != null) {
                    results = new Uri[clip.getItemCount()];
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        results[i] = clip.getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
            pendingFileCallback.onReceiveValue(results); // 取消时也要回调 null，否则网页不能再次选择
            pendingFileCallback = null;
            return;
        }
        // The parked request is cleared whatever the result, so a cancel drops it.
        if (requestCode == REQ_SAVE_AS) {
            String[] save = pendingSaveAs;
            pendingSaveAs = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null
                    && save != null) {
                saveImageToUri(data.getData(), save[0], save[1], save[2]);
            }
            return;
        }
        // Other request codes go to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 按网页 accept 类型构造选择文件的 Intent。 */
    private Intent buildFileChooserIntent(WebChromeClient.FileChooserParams params) {
        // GET_CONTENT with OPENABLE limits the picker to files that can be opened as streams.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ArrayList<String> mimes = new ArrayList<>();
        if (params != null && params.getAcceptTypes() != null) {
            for (String type : params.getAcceptTypes()) {
                // 可能含 null 或空串，跳过
                if (type != null && !type.trim().isEmpty()) {
                    mimes.add(type.trim());
                }
            }
        }
        if (mimes.isEmpty()) {
            intent.setType("*/*");
        } else {
            // 多个类型时用 */* 加 EXTRA_MIME_TYPES 限定
            intent.setType(mimes.size() == 1 ? mimes.get(0) : "*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
        }
        // Multiple selection is requested only when the page's input asks for it; the result then
        // arrives as ClipData.
        if (params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Wrapping in a chooser shows the app list with the localized title.
        return Intent.createChooser(intent, getString(R.string.web_pick_file));
    }

    /** 原生 JS Bridge，只在站内页面挂载。 */
    private class ShellBridge {
        /**
         * Interface methods are called on a WebView background thread, so view and field updates
         * are posted to the UI thread.
         */
        @JavascriptInterface
        public void setFormActive(boolean active) {
            runOnUiThread(() -> {
                formActive = active;
                refreshSettingsVisibility();
            });
        }

        @JavascriptInterface
        public void setWebGearHidden(boolean hidden) {
            // Goes through setGearHidden with persist=true, so a page-driven change is stored and
            // echoed back to the page.
            runOnUiThread(() -> setGearHidden(hidden, true));
        }

        /**
         * Answers synchronously from the bridge thread and reads the field without posting.
         */
        @JavascriptInterface
        public boolean isWebGearHidden() {
            return gearHidden;
        }

        @JavascriptInterface
        public void hideKeyboard() {
            // Hides the soft keyboard for the WebView's window and also clears focus from the
            // WebView.
            runOnUiThread(() -> {
                if (web == null) return;
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
                }
                web.clearFocus();
            });
        }

        /** 网页发起的本地通知：只接收标题、正文、标签三个字符串。 */
        @JavascriptInterface
        public void localNotify(String title, String body, String tag) {
            // Title, body and tag go straight to postLocalNotification on the UI thread, where
            // null and blank values get defaults.
            runOnUiThread(() -> postLocalNotification(title, body, tag));
        }

        /** 保存站内图片；name 作为建议文件名。 */
        @JavascriptInterface
        public void saveImage(String url, String name) {
            // Only site http(s) URLs are accepted; the check runs on the bridge thread before
            // anything is posted.
            if (url == null || !isSiteUrl(url)) {
                runOnUiThread(() -> Toast.makeText(WebActivity.this,
                        R.string.web_download_unsupported, Toast.LENGTH_SHORT).show());
                return;
            }
            // A suggested name becomes a synthetic Content-Disposition with its quotes removed:
            // the name x"y.png gives attachment; filename="xy.png".
            String disposition = (name == null || name.trim().isEmpty()) ? null
                    : "attachment; filename=\"" + name.replace("\"", "") + "\"";
            // An empty MIME lets imageMimeOf judge by name and URL, and a null result defaults to
            // image/png. The user agent is null, so fetchImage sends none of its own.
            String mime = imageMimeOf(url, disposition, "");
            runOnUiThread(() -> saveImageToGallery(url, null,
                    disposition, mime != null ? mime : "image/png"));
        }

        // 背景音乐指令转发给 BgmService
        @JavascriptInterface
        public void bgmSetPlaylist(String json, int start) {
            // The playlist JSON is passed through unparsed, together with the start index.
            Intent svc = new Intent(WebActivity.this, BgmService.class)
                    .setAction(BgmService.ACTION_SET_PLAYLIST)
                    .putExtra("list", json).putExtra("index", start);
            startService(svc);
        }

        @JavascriptInterface
        public void bgmSetMode(String mode) {
            Intent svc = new Intent(WebActivity.this, BgmService.class)
                    .setAction(BgmService.ACTION_SET_MODE)
                    .putExtra("mode", mode);
            startService(svc);
        }

        @JavascriptInterface
        public void bgmPlay(int index) {
            // Play is the only music command that first requests notification permission on
            // Android 13+, on the main thread like the other permission requests.
            runOnUiThread(WebActivity.this::ensureNotificationPermission);
            Intent svc = new Intent(WebActivity.this, BgmService.class)
                    .setAction(BgmService.ACTION_PLAY)
                    .putExtra("index", index);
            startService(svc);
        }

        @JavascriptInterface
        public void bgmPause() {
            sendBgmCommand(BgmService.ACTION_PAUSE);
        }

        @JavascriptInterface
        public void bgmResume() {
            sendBgmCommand(BgmService.ACTION_RESUME);
        }

        @JavascriptInterface
        public void bgmNext() {
            sendBgmCommand(BgmService.ACTION_NEXT);
        }

        @JavascriptInterface
        public void bgmPrev() {
            sendBgmCommand(BgmService.ACTION_PREV);
        }
    }

    /** 把原生音乐播放状态推给网页，在主线程执行。 */
    private void pushBgmState(boolean isPlaying, int index) {
        // The listener may fire off the main thread, so the script is posted; values are
        // concatenated, giving e.g. onState(true,2).
        runOnUiThread(() -> {
            if (web == null) return;
            web.evaluateJavascript(
                    "window.AyjBgmNative&&window.AyjBgmNative.onState("
                            + isPlaying + "," + index + ")",
                    null);
        });
    }

    /** 发送原生音乐指令。 */
    private void sendBgmCommand(String action) {
        // Every simple music command is an action-only intent to BgmService.
        Intent svc = new Intent(this, BgmService.class).setAction(action);
        startService(svc);
    }

    /** Android 13+ 未授予通知权限时申请一次，申请中不重复申请。 */
    private void ensureNotificationPermission() {
        // Returns at once below Android 13 or when permission is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A request still awaiting an answer blocks further requests until
        // onRequestPermissionsResult clears the flag.
        if (notificationPermissionPending) return;
        notificationPermissionPending = true;
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                REQ_NOTIF);
    }

    /** 从小工具打开并成功加载过页面后，离开时刷新小工具。 */
    @Override
    protected void onStop() {
        // Refreshes the widget once per widget launch: the flag is cleared before the async
        // refresh. A configuration change, a visible error or no finished load skips it.
        super.onStop();
        if (openedFromWidget && !isChangingConfigurations()
                && !errorVisible && lastLoadAt > 0) {
            openedFromWidget = false;
            WidgetUpdater.manualRefreshAsync(this, null, true);
        }
    }

    private class ShellClient extends WebViewClient {

        /**
         * Both overloads route through handleUri; true stops the WebView from loading the URL
         * itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(request.getUrl());
        }

        /**
         * Older WebViews call this string form instead of the request form.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // 记录当前主文档，并按地址挂载或移除 Bridge
            activeMainUrl = url;
            // Each new main document starts unfailed with its form flag reset, and the bridge is
            // added or removed to match its URL.
            mainFrameFailed = false;
            syncBridge(url);
            formActive = false;
            refreshSettingsVisibility();
            // Only http(s) starts update lastUrl and hide the error panel; about:blank or data:
            // pages leave them alone.
            if (url != null && url.startsWith("http")) {
                lastUrl = url;
                errorVisible = false;
                errorView.setVisibility(View.GONE);
            }
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // The first visible frame may come before onPageFinished, so the cover is dropped here
            // as well.
            hideLaunchCover(); // 页面第一帧可见时撤掉首屏遮罩
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // 只处理当前主文档的回调
            if (!currentMainCallback(view, url)) return;
            // Also hides the cover in case no commit-visible callback arrived.
            hideLaunchCover();
            progress.setVisibility(View.GONE);
            // The timeout is cancelled only here and in showError, so a finish for an old document
            // leaves it armed.
            handler.removeCallbacks(timeoutTask);

            // 站内页面成功加载后才记录已见版本
            if (cacheUpgradePending && isSiteUrl(url)
                    && !mainFrameFailed && !errorVisible) {
                // Recorded only for a site page that finished without a main-frame error;
                // otherwise the flag stays set and the next onCreate takes the upgrade path again.
                cacheUpgradePending = false;
                getSharedPreferences("shell", MODE_PRIVATE).edit()
                        .putInt("seen_version", appVersionCode()).apply();
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }
            // Marks a successful finish for the onStop refresh and the 30-minute reload check.
            lastLoadAt = System.currentTimeMillis();

            // Site pages get the form-watch script, which window.__ayjFormWatch guards against
            // reinjection, plus the current music and button state.
            if (isSiteUrl(url)) {
                view.evaluateJavascript(JS_FORM_WATCH, null);
                pushBgmState(BgmService.isPlayingNow(), BgmService.currentIndex());
                pushGearState();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures are ignored; only the current main document shows the network
            // panel.
            if (request.isForMainFrame()
                    && currentMainCallback(view, request.getUrl().toString())) {
                mainFrameFailed = true;
                String detail = error == null ? getString(R.string.web_error_hint)
                        : String.valueOf(error.getDescription());
                showError(getString(R.string.web_error_network_title), detail);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            // Status 400 and above on the current main document counts as failure; 2xx and 3xx do
            // not.
            if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400
                    && currentMainCallback(view, request.getUrl().toString())) {
                mainFrameFailed = true;
                showError(getString(R.string.web_error_network_title),
                        getString(R.string.web_error_hint));
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书错误一律取消加载，不忽略
            handler.cancel();
            // The panel appears only when the failing URL matches the current main document; other
            // certificate failures are cancelled silently.
            if (error != null && currentMainCallback(view, error.getUrl())) {
                mainFrameFailed = true;
                showError(getString(R.string.web_error_ssl_title),
                        getString(R.string.web_error_ssl_hint));
            }
        }
    }

    private class ShellChrome extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar hides; below that it reappears only while no error panel is shown.
            progress.setProgress(newProgress);
            if (newProgress >= 100) {
                progress.setVisibility(View.GONE);
            } else if (!errorVisible) {
                progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // 上一个未完成的回调先回 null
            if (pendingFileCallback != null) {
                pendingFileCallback.onReceiveValue(null);
            }
            // Only one callback is held at a time; onActivityResult answers and clears it.
            pendingFileCallback = filePathCallback;
            try {
                startActivityForResult(buildFileChooserIntent(fileChooserParams), REQ_FILE_CHOOSER);
            } catch (ActivityNotFoundException e) {
                // 没有文件选择器时也要回调 null
                pendingFileCallback = null;
                filePathCallback.onReceiveValue(null);
                Toast.makeText(WebActivity.this, R.string.web_no_file_picker, Toast.LENGTH_SHORT).show();
            }
            // Returning true claims the request, so this code must answer the callback exactly
            // once, through onActivityResult or the catch above.
            return true;
        }
    }

    private void hideLaunchCover() {
        // Safe to call repeatedly: once the cover is gone, nothing changes.
        if (launchCover != null && launchCover.getVisibility() != View.GONE) {
            launchCover.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the panel over the page and cancels the pending timeout along with it.
     */
    private void showError(String title, String detail) {
        hideLaunchCover();
        errorVisible = true;
        handler.removeCallbacks(timeoutTask);
        progress.setVisibility(View.GONE);
        errorTitle.setText(title);
        errorDetail.setText(detail);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the panel; it neither cancels nor arms the timeout.
     */
    private void hideError() {
        errorVisible = false;
        errorView.setVisibility(View.GONE);
    }

    /**
     * Goes through loadLivePage, so the failure flag resets and a fresh timeout is armed.
     */
    private void retry() {
        loadLivePage(isSiteUrl(lastUrl) ? lastUrl : homeUrl());
    }

    /**
     * Removing first keeps at most one timeout pending; each call restarts the 30 s window.
     */
    private void armTimeout() {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, LOAD_TIMEOUT_MS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads last_url back on both the upgrade and restore paths.
        outState.putString("last_url", lastUrl);
        // The back stack saved here is what restoreState brings back when no upgrade is pending.
        web.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView with the activity, then flushes cookies so the session reaches disk.
        web.onPause();
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // 距上次加载超过 30 分钟，回到前台时刷新页面
        if (!cacheUpgradePending && lastLoadAt > 0
                && System.currentTimeMillis() - lastLoadAt > 30 * 60_000L) {
            web.reload();
            lastLoadAt = System.currentTimeMillis();
        }
        // Resyncs the page with music state that may have changed while the activity was in the
        // background.
        pushBgmState(BgmService.isPlayingNow(), BgmService.currentIndex());
    }

    @Override
    protected void onDestroy() {
        // Clears the static listener so BgmService no longer calls into this destroyed activity.
        BgmService.clearListener();
        pendingNotifications.clear();
        // A null token removes every queued callback, the timeout included.
        handler.removeCallbacksAndMessages(null);
        if (decorView != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        if (web != null) {
            // The clients are detached before destroy, so no callback reaches the activity during
            // teardown.
            web.setWebChromeClient(null);
            web.setWebViewClient(null);
            web.destroy();
        }
        super.onDestroy();
    }

    /** URL 是否为本站（含子域名）的 http(s) 地址。 */
    private boolean isSiteUrl(String url) {
        // The scheme must be http or https and the host must be the site or a subdomain; relative
        // or hostless strings fail. The host a.site.example passes, while xsite.example and ftp
        // links do not.
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null
                ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null
                ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            return false;
        }
        return host.equals(SITE_HOST) || host.endsWith("." + SITE_HOST);
    }

    /** 站内页面挂载 Bridge，站外页面移除。 */
    private void syncBridge(String url) {
        // Runs at every onPageStarted, so the bridge follows the main document: it is added back
        // when a site page loads and removed on any off-site one.
        if (isSiteUrl(url)) {
            if (!bridgeAttached) {
                web.addJavascriptInterface(new ShellBridge(), JS_BRIDGE);
                bridgeAttached = true;
            }
        } else if (bridgeAttached) {
            web.removeJavascriptInterface(JS_BRIDGE);
            bridgeAttached = false;
        }
    }
}
