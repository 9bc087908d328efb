/*
 * Builds and pushes the home-screen widget views for every placed instance of the small and medium
 * providers. updateAll walks each provider's widget ids and calls renderOne for each one.
 * renderOne picks a layout from the reported size, fills the meta, body, footer and birthday text
 * from the cached TodayData, and wires the open and refresh click intents. It then chooses an
 * image through pickImageModel. With no image the views are pushed at once; otherwise
 * loadIntoWidget fetches a bitmap through Glide and pushes the views from its callback, so that
 * widget's update may land after updateAll returns.
 */
package online.seldavia.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

/**
 * 把 TodayData 和图片组成桌面小组件的 RemoteViews。
 *
 * 合成思路：
 *   1. Glide 按小组件尺寸拉一张图 → Bitmap；
 *   2. 放到 RemoteViews 的照片层 ImageView；
 *   3. 渐变 scrim 由 layout 自带，只随照片层一起显示或隐藏；
 *   4. 元信息 / body / footer 从 TodayData 拼成字符串；
 *   5. 点击用 PendingIntent 打开对应页面。
 */
final class WidgetRenderer {

    private static final String TAG = "YujinWidget";
    private static final String SITE = "https://site.example";

    private WidgetRenderer() {}

    /** 给所有当前桌面实例重绘一遍（图片也重拉）。 */
    static void updateAll(Context context, boolean advanceCarousel) {
        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        ComponentName[] providers = components(context);
        for (ComponentName provider : providers) {
            int[] ids = wm.getAppWidgetIds(provider);
            for (int id : ids) {
                try {
                    // Each widget renders inside its own try, so one failure is logged and the
                    // loop moves on to the next id; errors raised later in the Glide callback are
                    // not caught here.
                    renderOne(context, wm, id, advanceCarousel);
                } catch (Throwable t) {
                    Log.w(TAG, "render failed for widget " + id, t);
                }
            }
        }
    }

    /**
     * Fixed list of the two provider classes whose ids get redrawn; a provider missing from this
     * array is never refreshed by updateAll.
     */
    private static ComponentName[] components(Context context) {
        return new ComponentName[]{
                new ComponentName(context, SmallWidgetProvider.class),
                new ComponentName(context, MediumWidgetProvider.class)
        };
    }

    private static void renderOne(Context context, AppWidgetManager wm, int widgetId,
                                  boolean advanceCarousel) {
        Bundle opts = wm.getAppWidgetOptions(widgetId);
        // The launcher reports sizes in dp through the options bundle; 0 is read when a key is
        // absent, which triggers the fallback sizes below.
        int minWidth = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int minHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);

        // 兜底尺寸：拿不到尺寸时按 Provider 的初始布局给默认值。
        // 中组件 250x110，小组件 110x40。
        AppWidgetProviderInfo info = wm.getAppWidgetInfo(widgetId);
        // A null info for an unknown id is treated as the small provider.
        boolean mediumProvider = info != null && info.initialLayout == R.layout.widget_medium;
        if (minWidth <= 0) minWidth = mediumProvider ? 250 : 110;
        if (minHeight <= 0) minHeight = mediumProvider ? 110 : 40;

        // 尺寸分支：宽 ≥ 180 且高 ≥ 110 用中卡布局，其余用小卡。
        boolean medium = minWidth >= 180 && minHeight >= 110;
        // Example: an unreported medium widget falls back to 250x110 and gets the medium layout,
        // while a widget reporting 200x100 gets the small layout because its height is under 110.
        int layoutId = medium ? R.layout.widget_medium : R.layout.widget_small;

        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);

        // A null TodayData means nothing is cached: the text uses the offline strings, and the
        // footer, birthday and click routing take their no-data branches.
        TodayData td = WidgetPrefs.current(context);
        String meta = td != null ? td.metaLine() : context.getString(R.string.offline_meta);
        String body = td != null ? td.copyText() : "";
        // The body falls back from the copy text to the display title, then to a fixed string: the
        // empty-body text when data exists, or the offline copy when it does not.
        if (body.isEmpty() && td != null) body = td.displayTitle();
        if (body.isEmpty()) body = context.getString((td != null)
                ? R.string.widget_empty_body
                : R.string.offline_copy);

        rv.setTextViewText(R.id.widget_meta, meta);
        rv.setTextViewText(R.id.widget_body, body);

        // seq is trimmed, so a whitespace-only value counts as missing and also selects the
        // site-root link below.
        String seq = td == null ? "" : td.seq.trim();
        boolean isOtd = (td != null) && td.isOnThisDay();
        if (seq.isEmpty()) {
            // 没有 seq：medium 显示不带序号的 footer；small 直接藏 footer
            if (medium) {
                rv.setTextViewText(R.id.widget_footer, context.getString(
                        isOtd ? R.string.widget_footer_medium_otd_empty
                              : R.string.widget_footer_medium_empty));
            } else {
                rv.setViewVisibility(R.id.widget_footer, View.GONE);
            }
        } else if (medium) {
            rv.setTextViewText(R.id.widget_footer, context.getString(
                    isOtd ? R.string.widget_footer_medium_otd
                          : R.string.widget_footer_medium,
                    seq));
        } else {
            rv.setViewVisibility(R.id.widget_footer, View.VISIBLE);
            rv.setTextViewText(R.id.widget_footer, context.getString(
                    R.string.widget_footer_small, seq));
        }

        // -1 marks no countdown. A value of 0 shows the today string, and a positive value such as
        // 5 is formatted into the countdown string, each in its medium or small variant.
        int daysToBirthday = (td == null) ? -1 : td.daysToBirthday;
        if (daysToBirthday >= 0) {
            rv.setViewVisibility(R.id.widget_birthday, View.VISIBLE);
            rv.setTextViewText(R.id.widget_birthday, daysToBirthday == 0
                    ? context.getString(medium ? R.string.birthday_today : R.string.birthday_today_small)
                    : context.getString(medium ? R.string.birthday_countdown : R.string.birthday_countdown_small,
                        daysToBirthday));
        } else {
            rv.setViewVisibility(R.id.widget_birthday, View.GONE);
        }

        // 点开的三种路由，按优先级：
        //   1) 那年今日命中 → OpenActivity 中转，打开 td.url（为空时用下面的地址）
        //   2) 常规有 seq → WebActivity 开 .../material?id=<seq>&src=widget
        //   3) 兜底      → WebActivity 开首页
        String fallbackUrl = !seq.isEmpty()
                ? SITE + "/material?id=" + Uri.encode(seq) + "&src=widget"
                : SITE;
        PendingIntent pi;
        // isOtd is only true when td is non-null, so td.url is reachable here. A blank url falls
        // back to the seq link or to the site root, and the result goes to OpenActivity as an
        // extra.
        if (isOtd) {
            String safeUrl = (td.url != null) ? td.url.trim() : "";
            if (safeUrl.isEmpty()) safeUrl = fallbackUrl;
            Intent open = new Intent(context, OpenActivity.class)
                    .putExtra(OpenActivity.EXTRA_URL, safeUrl);
            // Request codes are offset by the widget id, so each widget keeps its own
            // PendingIntent. For example, widget 7 uses 1007 to open and 2007 to refresh, and
            // FLAG_UPDATE_CURRENT replaces the extras of an existing intent.
            pi = PendingIntent.getActivity(context, widgetId + 1000, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Outside the on-this-day case, the seq link (with seq URI-encoded) or the site root
            // opens through a plain ACTION_VIEW intent in a new task.
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pi = PendingIntent.getActivity(context, widgetId + 1000, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        rv.setOnClickPendingIntent(R.id.widget_root, pi);

        // The refresh button sends the manual-refresh action as a broadcast to RefreshReceiver.
        PendingIntent refreshIntent = PendingIntent.getBroadcast(
                context,
                widgetId + 2000,
                new Intent(context, RefreshReceiver.class)
                        .setAction(RefreshReceiver.ACTION_MANUAL),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_refresh, refreshIntent);

        // 图片：用指定尺寸下载 Bitmap 再放到 RemoteViews。
        // 走 Glide → CustomTarget<Bitmap> → RemoteViews.setImageViewBitmap。
        // 失败兜底：保留 layout 自带的纯色背景，不影响文字。
        String imageModel = pickImageModel(context, td, advanceCarousel);
        if (imageModel == null) {
            // 完全没图就退回到只有文字的状态（纯色背景 + 文字）
            // 让 photo ImageView 隐藏，让纯色背景接管视觉。
            rv.setViewVisibility(R.id.widget_photo, View.GONE);
            // scrim 一并隐藏，避免在纯色背景上蒙一层渐变。
            rv.setViewVisibility(R.id.widget_scrim, View.GONE);
            // Pushed right away because no image load follows.
            wm.updateAppWidget(widgetId, rv);
            return;
        }

        // 用 widget 当前可用尺寸 × device 密度下载图。
        // minWidth/minHeight 此时已经被上面的兜底逻辑保证非零。
        if (minWidth <= 0) minWidth = medium ? 250 : 110;
        if (minHeight <= 0) minHeight = medium ? 110 : 40;
        float density = context.getResources().getDisplayMetrics().density;
        // Example: 250 dp at density 2.75 gives round(687.5) = 688 px; max(1, …) keeps the
        // override size positive.
        int targetW = Math.max(1, Math.round(minWidth * density));
        int targetH = Math.max(1, Math.round(minHeight * density));

        // rv is handed to the Glide target and pushed from its callbacks, so later changes to it
        // would show up in that push.
        loadIntoWidget(context, wm, widgetId, rv, imageModel, targetW, targetH);
    }

    /**
     * Returns a file path, a URL or null, in priority order. Album images win: advancing takes the
     * next one; otherwise the current one is used, with the next one as a fallback. Next come the
     * remembered local photo, if its file still exists and is non-empty, and then a random local
     * photo, which becomes the remembered one. Last comes the thumb from TodayData. Calls may move
     * the album position and change the remembered photo.
     */
    private static String pickImageModel(Context context, TodayData td, boolean advanceCarousel) {
        String currentAlbum = advanceCarousel
                ? AlbumStore.nextImage(context)
                : AlbumStore.currentImage(context);
        if (currentAlbum == null && !advanceCarousel) {
            currentAlbum = AlbumStore.nextImage(context);
        }
        // 相册有图就用相册。
        if (currentAlbum != null) {
            return currentAlbum;
        }
        // 相册为空时用当前记住的本地照片；文件失效就清掉，再随机挑一张本地照片。
        String currentPhoto = WidgetPrefs.getCurrentPhoto(context);
        if (currentPhoto != null && !currentPhoto.isEmpty()) {
            File t = new File(currentPhoto);
            if (t.isFile() && t.length() > 0) return currentPhoto;
            WidgetPrefs.clearCurrentPhoto(context);
        }
        File local = PhotoStore.randomPick(context);
        if (local != null) {
            WidgetPrefs.setCurrentPhoto(context, local.getAbsolutePath());
            return local.getAbsolutePath();
        }
        // 没有本地照片，退回 thumb；相对路径补上站点地址。
        if (td == null) return null;
        String thumb = td.thumb == null ? "" : td.thumb.trim();
        if (thumb.isEmpty()) return null;
        // Example: "img/a.jpg" and "/img/a.jpg" both become SITE + "/img/a.jpg", and an http or
        // https URL passes through unchanged.
        if (thumb.startsWith("http://") || thumb.startsWith("https://")) return thumb;
        if (thumb.startsWith("/")) return SITE + thumb;
        return SITE + "/" + thumb;
    }

    private static void loadIntoWidget(Context context, AppWidgetManager wm, int widgetId,
                                       RemoteViews views, String imageModel, int widthPx, int heightPx) {
        // The application context ties the Glide request to the app's lifetime rather than to a
        // short-lived receiver or activity.
        Context app = context.getApplicationContext();
        // 给照片本身加圆角，与小组件卡片的圆角对齐。
        int cornerPx = Math.round(context.getResources()
                .getDimension(R.dimen.widget_corner_radius));
        // 圆角不能大过整张图短边的一半，且至少为 1。
        cornerPx = Math.max(1, Math.min(cornerPx, Math.min(widthPx, heightPx) / 2));

        Glide.with(app)
                .asBitmap()
                .load(imageModel)
                .override(widthPx, heightPx)
                // TopCropTransformation 裁到目标尺寸，RoundedCorners 让 Bitmap 本身带圆角，
                // 因为 RemoteViews 里的 ImageView 没法靠 shape 背景裁圆角。
                .transform(new TopCropTransformation(), new RoundedCorners(cornerPx))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource,
                                                Transition<? super Bitmap> transition) {
                        // The photo and the scrim are shown together, so the gradient only appears
                        // over a loaded image.
                        views.setImageViewBitmap(R.id.widget_photo, resource);
                        views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_scrim, View.VISIBLE);
                        wm.updateAppWidget(widgetId, views);
                    }

                    @Override public void onLoadCleared(Drawable placeholder) { }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        Log.w(TAG, "image load failed, fallback to solid color");
                        // 失败兜底：照片图层隐藏，纯色背景接管。文字仍然正常上屏。
                        views.setViewVisibility(R.id.widget_photo, View.GONE);
                        views.setViewVisibility(R.id.widget_scrim, View.GONE);
                        wm.updateAppWidget(widgetId, views);
                    }
                });
    }
}
