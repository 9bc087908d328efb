/*
 * Checks the site's version.json for a newer build and offers to open the install page. autoCheck
 * throttles with a timestamp in the shell preferences and then calls check. check fetches on a
 * background thread and posts the result to handle on the UI thread. handle compares the remote
 * versionCode with the installed one and shows a toast or a dialog. The force flag decides whether
 * failures and up-to-date results are reported and whether a version already prompted is offered
 * again.
 */
package online.seldavia.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Update check: fetch version.json from the site, compare versionCode,
 * prompt user to update when newer.
 *
 * Two modes:
 *  - autoCheck(): at most once per 6h, prompt only when newer and not yet prompted.
 *  - check(force=true): manual "Check for updates", always reports result.
 */
public final class UpdateChecker {

    private static final String VERSION_URL = "https://widget-site.example/download/version.json";
    private static final String INSTALL_PAGE = "https://widget-site.example/install";
    /**
     * Six hours in milliseconds.
     */
    private static final long CHECK_INTERVAL = 6L * 3600L * 1000L;

    private UpdateChecker() {}

    /**
     * Returns 0 if the package lookup fails, so any positive remote code then counts as newer.
     */
    static int versionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    static String versionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Automatic check: throttled to once per CHECK_INTERVAL. */
    public static void autoCheck(Activity activity) {
        if (activity == null) return;
        SharedPreferences p = activity.getSharedPreferences("shell", Context.MODE_PRIVATE);
        long last = p.getLong("update_checked_at", 0L);
        // The timestamp is saved before the fetch, so a failed or offline check still waits the
        // full interval before it is tried again.
        if (System.currentTimeMillis() - last < CHECK_INTERVAL) return;
        p.edit().putLong("update_checked_at", System.currentTimeMillis()).apply();
        check(activity, false);
    }

    /** Check now. force=true reports latest/failed results; force=false stays silent when up to date. */
    public static void check(Activity activity, boolean force) {
        if (activity == null) return;
        new Thread(() -> {
            int remoteCode = 0;
            String notes = "", remoteName = "";
            try {
                HttpURLConnection conn = (HttpURLConnection)
                        new URL(VERSION_URL + "?t=" + System.currentTimeMillis()).openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.setRequestProperty("Cache-Control", "no-cache");
                if (conn.getResponseCode() == 200) {
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader r = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                        String l;
                        while ((l = r.readLine()) != null) sb.append(l);
                    }
                    JSONObject o = new JSONObject(sb.toString());
                    remoteCode = o.optInt("versionCode", 0);
                    remoteName = o.optString("versionName", "");
                    notes = o.optString("notes", "");
                }
                conn.disconnect();
            } catch (Throwable ignored) {}
            final int finalCode = remoteCode;
            final String finalName = remoteName, finalNotes = notes;
            // Toasts and dialogs must be shown on the UI thread, so the result is posted back
            // through the activity.
            activity.runOnUiThread(() -> handle(activity, finalCode, finalName, finalNotes, force));
        }, "update-check").start();
    }

    private static void handle(Activity activity, int remoteCode, String remoteName,
                               String notes, boolean force) {
        // The activity may be closing by the time the network call returns, and nothing is shown
        // in that case.
        if (activity.isFinishing()) return;
        int current = versionCode(activity);
        if (remoteCode <= 0) {
            if (force) Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Equal codes count as up to date; only a strictly larger remote code leads to a prompt.
        if (remoteCode <= current) {
            if (force) Toast.makeText(activity,
                    activity.getString(R.string.update_latest) + " · v" + versionName(activity),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Newer version available. Non-forced checks only prompt once per version code.
        SharedPreferences p = activity.getSharedPreferences("shell", Context.MODE_PRIVATE);
        // update_prompted holds the last code prompted for. A forced check ignores it but still
        // writes it, so later automatic checks skip that version.
        if (!force && p.getInt("update_prompted", 0) >= remoteCode) return;
        p.edit().putInt("update_prompted", remoteCode).apply();

        // Empty notes fall back to the default message string.
        String msg = (notes == null || notes.isEmpty())
                ? activity.getString(R.string.update_msg_default) : notes;
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_title, remoteName))
                .setMessage(msg)
                .setPositiveButton(R.string.update_now, (d, w) -> {
                    // Exceptions from startActivity, such as having no app to open the link, are
                    // swallowed.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(INSTALL_PAGE));
                        activity.startActivity(i);
                    } catch (Exception ignored) {}
                })
                .setNegativeButton(R.string.update_later, null)
                .show();
    }
}
