/*
 * Boots the app the way the launcher would, then places both widget sizes, and checks the first
 * page and the first drawn widget texts. The launcher activity is found through the package
 * manager's launch intent and built by class name, so it follows whatever the manifest declares.
 * The printed lines record what each widget shows.
 */
package online.seldavia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The README's start: the app as a device starts it, with a small and a medium widget on the home screen. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void startsTheLauncherActivityAndTwoWidgets() throws Exception {
        Context app = Host.app();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and the
        // next line would then fail on the null intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launched = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The shadow reports the last URL handed to loadUrl, which is the shell's first page and
        // not a page the WebView actually fetched.
        String url = shadowOf((WebView) launched.findViewById(R.id.web)).getLastLoadedUrl();
        System.out.println(launched.getClass().getSimpleName() + " loads " + url);
        assertEquals("https://site.example/?shell=1", url);

        int small = Host.placeWidget(SmallWidgetProvider.class);
        int medium = Host.placeWidget(MediumWidgetProvider.class);
        // A non-null meta line is the sign that a widget has been drawn at all, so the other texts
        // are read only after both widgets pass this check.
        Host.until("both widgets drawn", () -> Host.widgetText(small, R.id.widget_meta) != null
                && Host.widgetText(medium, R.id.widget_meta) != null);
        for (int id : new int[]{small, medium}) {
            System.out.println((id == small ? "small" : "medium") + " widget: "
                    + Host.widgetText(id, R.id.widget_meta) + " | " + Host.widgetText(id, R.id.widget_body)
                    + " | " + Host.widgetText(id, R.id.widget_footer) + " | " + Host.widgetText(id, R.id.widget_birthday));
        }
        // Only the medium widget is required to have a footer; the small widget's texts are
        // printed but not asserted.
        assertNotNull(Host.widgetText(medium, R.id.widget_footer));
    }
}
