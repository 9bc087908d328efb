/*
 * Activity with no layout: it calls WidgetPrefs.markOtdClicked, opens the URL from its extra with
 * an ACTION_VIEW intent, shows a toast if no app handles it, and finishes at once.
 */
package online.seldavia.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public class OpenActivity extends Activity {

    static final String EXTRA_URL = "url";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WidgetPrefs.markOtdClicked(this);

        String target = getIntent() == null ? "" : getIntent().getStringExtra(EXTRA_URL);
        // A missing or whitespace-only extra falls back to the site root; the value is trimmed
        // again before parsing.
        if (target == null || target.trim().isEmpty()) target = "https://site.example";

        try {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(target.trim()));
            // NEW_TASK opens the viewer in its own task, apart from this short-lived activity.
            browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(browser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.web_no_handler, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
