/*
 * Persists widget state in one private SharedPreferences file. It stores the chosen type, the last
 * daily payload, a per-day on-this-day entry with a clicked flag, a gear-visibility flag and the
 * current photo key. The on-this-day entry is pinned only while its stored day equals today in a
 * fixed zone, it has a payload and it has not been clicked. current returns that entry while it is
 * pinned and otherwise the last daily payload. Writes use apply, so they are committed
 * asynchronously.
 */
package online.seldavia.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.ZoneId;

final class WidgetPrefs {
    private static final String FILE = "yujin_widget";
    private static final String K_TYPE = "type";
    private static final String K_PAYLOAD = "last_payload";
    private static final String K_OTD_DAY = "otd_day";
    private static final String K_OTD_PAYLOAD = "otd_payload";
    private static final String K_OTD_CLICKED = "otd_clicked";
    private static final String K_GEAR_HIDDEN = "web_gear_hidden";

    /**
     * Day boundaries follow this zone whatever the device's time zone is, so a pinned entry
     * expires at midnight in this zone.
     */
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    private WidgetPrefs() {}

    static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    static String todayKey() {
        return today().toString();
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static String getType(Context c) {
        String s = sp(c).getString(K_TYPE, "random");
        // A stored empty string also maps to random.
        return s == null || s.isEmpty() ? "random" : s;
    }

    static void setType(Context c, String type) {
        sp(c).edit().putString(K_TYPE, type).apply();
    }

    static void savePayload(Context c, String payloadJson) {
        sp(c).edit().putString(K_PAYLOAD, payloadJson).apply();
    }

    static void clearPayload(Context c) {
        sp(c).edit().remove(K_PAYLOAD).apply();
    }

    static TodayData last(Context c) {
        String raw = sp(c).getString(K_PAYLOAD, null);
        // fromJson returns null when nothing is stored or the stored text is not an ok payload.
        return TodayData.fromJson(raw);
    }

    static String otdDay(Context c) {
        return sp(c).getString(K_OTD_DAY, "");
    }

    /** True when today's pinned 那年今日 hit exists and has not been opened yet. */
    static boolean isOtdPinned(Context c) {
        SharedPreferences p = sp(c);
        return todayKey().equals(p.getString(K_OTD_DAY, ""))
                && !p.getBoolean(K_OTD_CLICKED, false)
                && p.getString(K_OTD_PAYLOAD, null) != null;
    }

    /**
     * Saving a hit resets the clicked flag, so the hit is pinned for the given day.
     */
    static void saveOtd(Context c, String day, String payloadJson) {
        sp(c).edit()
                .putString(K_OTD_DAY, day)
                .putString(K_OTD_PAYLOAD, payloadJson)
                .putBoolean(K_OTD_CLICKED, false)
                .apply();
    }

    /** Record the given day as having no on-this-day hit. */
    static void markOtdEmpty(Context c, String day) {
        // Setting clicked and removing the payload each keep isOtdPinned false for that day, while
        // the stored day records that the day was already checked.
        sp(c).edit()
                .putString(K_OTD_DAY, day)
                .remove(K_OTD_PAYLOAD)
                .putBoolean(K_OTD_CLICKED, true)
                .apply();
    }

    /** Marks the pinned 那年今日 card as opened, unpinning it for the rest of the day. */
    static void markOtdClicked(Context c) {
        // Only a currently pinned entry is marked, so a call for an expired or empty entry changes
        // nothing.
        if (!isOtdPinned(c)) return;
        sp(c).edit().putBoolean(K_OTD_CLICKED, true).apply();
    }

    /** What the widget should currently display: pinned 那年今日 hit, else the normal daily one. */
    static TodayData current(Context c) {
        if (isOtdPinned(c)) {
            // If the stored on-this-day JSON no longer yields a hit, the daily payload is shown
            // instead.
            TodayData otd = TodayData.fromOnThisDay(sp(c).getString(K_OTD_PAYLOAD, null), today());
            if (otd != null) return otd;
        }
        return last(c);
    }

    static boolean isWebGearHidden(Context c) {
        return sp(c).getBoolean(K_GEAR_HIDDEN, false);
    }

    static void setWebGearHidden(Context c, boolean hidden) {
        sp(c).edit().putBoolean(K_GEAR_HIDDEN, hidden).apply();
    }

    private static final String K_PHOTO = "current_photo";

    /** Key of the photo currently recorded for the widget. */
    static String getCurrentPhoto(Context c) {
        return sp(c).getString(K_PHOTO, null);
    }

    static void setCurrentPhoto(Context c, String photoKey) {
        sp(c).edit().putString(K_PHOTO, photoKey).apply();
    }

    static void clearCurrentPhoto(Context c) {
        sp(c).edit().remove(K_PHOTO).apply();
    }
}
