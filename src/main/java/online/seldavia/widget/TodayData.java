/*
 * Holds one widget payload as immutable fields read from JSON, with missing keys turned into empty
 * strings or defaults. fromJson accepts the today endpoint's body when its ok flag is true.
 * fromOnThisDay reshapes the on-this-day body's hit object into the same key layout, so both
 * factories go through the one private constructor. The display helpers trim fields and pick
 * fallbacks so callers get non-null text.
 */
package online.seldavia.widget;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;

final class TodayData {
    /**
     * Original JSON text: the today body, or for on-this-day instances the on-this-day body rather
     * than the synthetic object built from it.
     */
    final String raw;
    final String type;
    final String typeLabel;
    final String date;
    final String seq;
    final String title;
    final String program;
    final String contentDate;
    final String thumb;
    final String url;
    final String copy;
    /**
     * Stays at -1 when the payload has no days_to_birthday key.
     */
    final int daysToBirthday;
    final boolean onThisDay;

    private TodayData(String raw, JSONObject o) {
        this.raw = raw;
        this.type = o.optString("type", "random");
        this.typeLabel = o.optString("type_label", "");
        this.date = o.optString("date", "");
        this.seq = o.optString("seq", "");
        this.title = o.optString("title", "");
        this.program = o.optString("program", "");
        this.contentDate = o.optString("content_date", "");
        this.thumb = o.optString("thumb", "");
        this.url = o.optString("url", "");
        this.copy = o.optString("copy", "");
        this.daysToBirthday = o.has("days_to_birthday") ? o.optInt("days_to_birthday", -1) : -1;
        // Derived only from the type string, so any payload whose type is onthisday counts,
        // whichever factory built it.
        this.onThisDay = "onthisday".equals(this.type);
    }

    /** Build a synthetic today-style payload from the /api/onthisday JSON (empty copy). */
    static TodayData fromOnThisDay(String rawApiJson, LocalDate today) {
        // Returns null for blank input, a missing day, a false ok flag, a missing hit object or
        // any parse error, so callers can fall back to another payload.
        if (rawApiJson == null || rawApiJson.trim().isEmpty() || today == null) return null;
        try {
            JSONObject root = new JSONObject(rawApiJson);
            if (!root.optBoolean("ok", false)) return null;
            JSONObject hit = root.optJSONObject("hit");
            if (hit == null) return null;
            String label = root.optString("label", "").trim();
            // A blank label is replaced with a fixed default label.
            if (label.isEmpty()) label = "那年今日";
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("type", "onthisday");
            o.put("type_label", label);
            // The date prefers the body's today field and falls back to the ISO string of the
            // passed day.
            o.put("date", root.optString("today", today.toString()));
            o.put("seq", hit.optString("seq", ""));
            o.put("title", hit.optString("title", ""));
            o.put("program", hit.optString("program", ""));
            o.put("content_date", "");
            o.put("thumb", hit.optString("thumb", ""));
            o.put("url", hit.optString("url", ""));
            o.put("copy", "");
            o.put("days_to_birthday", daysToBirthday(today));
            return new TodayData(rawApiJson, o);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts days from today to the next 1 September, and 1 September itself gives 0. For example,
     * 31 August gives 1, while 2 September rolls over to next year and gives 364 when no 29
     * February falls in between.
     */
    private static int daysToBirthday(LocalDate today) {
        LocalDate bday = LocalDate.of(today.getYear(), 9, 1);
        if (today.isAfter(bday)) bday = LocalDate.of(today.getYear() + 1, 9, 1);
        return (int) ChronoUnit.DAYS.between(today, bday);
    }

    static TodayData fromJson(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(json);
            if (!o.optBoolean("ok", false)) return null;
            return new TodayData(json, o);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A blank title falls back to the program name.
     */
    String displayTitle() {
        String t = title == null ? "" : title.trim();
        if (!t.isEmpty()) return t;
        return program == null ? "" : program.trim();
    }

    String metaLine() {
        // content_date is preferred over date. For example, label L with a blank content_date and
        // date D yields "L · D", and if both are blank the result is just L. A blank label uses a
        // fixed default.
        String label = typeLabel == null || typeLabel.trim().isEmpty() ? "随机" : typeLabel.trim();
        String when = contentDate == null ? "" : contentDate.trim();
        if (when.isEmpty()) when = date == null ? "" : date.trim();
        return when.isEmpty() ? label : label + " · " + when;
    }

    String copyText() {
        return copy == null ? "" : copy.trim();
    }

    boolean isOnThisDay() {
        return onThisDay;
    }
}
