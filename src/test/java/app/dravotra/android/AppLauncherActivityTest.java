/*
 * Robolectric tests for AppLauncherActivity's grid, run against preferences and installed packages
 * set up through the inherited helpers. They check the order of the grid labels and the intent
 * each click starts, how website labels are made from domains, and that Back returns to the
 * dashboard while a CLOSE_FOCUSED_MODE broadcast finishes the activity. Each test builds a fresh
 * activity after seeding the preferences it needs.
 */
package app.dravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class AppLauncherActivityTest extends StandInTest {

    /**
     * Collects the label text of every adapter position in grid order.
     */
    private List<String> labels(RecyclerView grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            labels.add(((TextView) row(grid, i).findViewById(R.id.appLabel)).getText().toString());
        }
        return labels;
    }

    @Test
    public void gridOpensDashboardSettingsWebsitesAndApps() {
        install("org.example.reader", "Reader");
        // org.example.gone is allowed but not installed, and the expected labels leave it out; the
        // website entry carries a path after "|".
        prefs.edit().putStringSet("allowed_websites", Set.of("news.example.com|/kids/*"))
                .putStringSet("allowed_apps", Set.of("org.example.reader", "org.example.gone"))
                .putString("dashboard_url", "https://dashboard.kidmode.example/child/child-1").commit();
        AppLauncherActivity activity = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.appsRecyclerView);
        // The special entries come first, then websites, then apps.
        assertEquals(List.of("Dashboard", "Settings", "News Example", "Reader"), labels(grid));

        // The component each click should start, in the same order as the labels.
        String[] expected = {FocusedActivity.class.getName(), MainActivity.class.getName(),
                FocusedActivity.class.getName(), "org.example.reader.Main"};
        for (int i = 0; i < expected.length; i++) {
            row(grid, i).performClick();
            // getNextStartedActivity takes the next recorded start, so each click's intent is
            // checked on its own.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(expected[i], started.getComponent().getClassName());
            if (i == 0) {
                assertEquals("https://dashboard.kidmode.example/child/child-1", started.getStringExtra("dashboard_url"));
            } else if (i == 1) {
                assertTrue(started.getBooleanExtra("show_settings", false));
            } else if (i == 2) {
                // The browse URL keeps only the domain part before "|" and adds an https scheme.
                assertEquals("https://news.example.com", started.getStringExtra("browse_url"));
            }
        }
    }

    @Test
    public void websiteLabelsAreMadeFromTheirDomains() {
        prefs.edit().putStringSet("allowed_websites", Set.of("my-site.example.com", "kids.tv", "learn.example.io.net")).commit();
        RecyclerView grid = Robolectric.buildActivity(AppLauncherActivity.class).setup().get().findViewById(R.id.appsRecyclerView);
        List<String> labels = labels(grid);
        // The last domain label is dropped, hyphens become spaces and words are capitalized, for
        // example "my-site.example.com" gives "My Site Example"; containsAll leaves the order
        // unchecked.
        assertTrue(labels.toString(), labels.containsAll(List.of("My Site Example", "Kids", "Learn Example Io")));
    }

    @Test
    public void backReturnsToTheDashboardAndCloseBroadcastEndsIt() {
        AppLauncherActivity activity = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        activity.onBackPressed();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(FocusedActivity.class.getName(), back.getComponent().getClassName());
        // With no dashboard_url stored, Back uses the fallback dashboard address.
        assertEquals("https://dashboard.kiosk.example", back.getStringExtra("dashboard_url"));
        assertTrue(activity.isFinishing());

        AppLauncherActivity other = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        app.sendBroadcast(new Intent("CLOSE_FOCUSED_MODE").setPackage(app.getPackageName()));
        // Idling the main looper delivers the broadcast before the assertion runs.
        ShadowLooper.idleMainLooper();
        assertTrue(other.isFinishing());
    }
}
