/*
 * Exercises DravotraLauncherActivity and its tab fragments under Robolectric against the local
 * test API server. Tests open the launcher, switch tabs through the bottom navigation, then read
 * views, toasts, preferences and started activities. Each tab is a fragment found by its tag, and
 * tab data comes from network threads that post back to the main looper, so checks on that data go
 * through await, which keeps idling the looper. Mode, apps and background come from shared
 * preferences the tests write before opening, and several tests read the server's state back with
 * call to confirm what the screen sent.
 */
package app.dravotra.android.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dravotra.android.BlockedActivity;
import app.dravotra.android.FocusedActivity;
import app.dravotra.android.MainActivity;
import app.dravotra.android.R;
import app.dravotra.android.StandInTest;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class DravotraLauncherActivityTest extends StandInTest {

    private ActivityController<DravotraLauncherActivity> open() {
        // setup runs create, start and resume; idling the main looper afterwards runs whatever
        // those steps posted, such as fragment transactions.
        ActivityController<DravotraLauncherActivity> controller =
                Robolectric.buildActivity(DravotraLauncherActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static View tab(DravotraLauncherActivity launcher, String tag, int navId) {
        // A navId of 0 skips selecting a tab and just returns the view of the fragment with that
        // tag, whether it is shown or hidden.
        if (navId != 0) {
            ((BottomNavigationView) launcher.findViewById(R.id.bottomNavigation)).setSelectedItemId(navId);
            ShadowLooper.idleMainLooper();
        }
        return launcher.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> labels(RecyclerView grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Each row is fetched through row, because a RecyclerView binds its holders only after
            // it has been measured and laid out.
            labels.add(text(row(grid, i), R.id.appLabel));
        }
        return labels;
    }

    private static Fragment visible(DravotraLauncherActivity launcher) {
        // Returns the first fragment that is not hidden, which the tests treat as the shown tab,
        // or null if every fragment is hidden.
        for (Fragment fragment : launcher.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    @Test
    public void homeScreenShowsBackgroundAndModeAndFollowsModeChanges() throws Exception {
        prefs.edit().putString("background_url", "").putString("gradient_start", "#112233")
                .putString("gradient_end", "#445566").commit();
        ActivityController<DravotraLauncherActivity> controller = open();
        DravotraLauncherActivity launcher = controller.get();
        GradientDrawable background = (GradientDrawable) launcher.findViewById(R.id.backgroundImage).getBackground();
        // The two preference colours come back with full alpha added, so "#112233" becomes
        // 0xFF112233.
        assertArrayEquals(new int[]{0xFF112233, 0xFF445566}, background.getColors());
        assertEquals("Free Time", text(launcher.getWindow().getDecorView(), R.id.modeStatusText));
        assertTrue(visible(launcher) instanceof WidgetFragment);

        prefs.edit().putString("current_mode", "focused").commit();
        // The broadcast is limited to the app's package and updates the mode label without a pause
        // and resume.
        app.sendBroadcast(new Intent("REFRESH_MODE_STATUS").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals("Focused Mode", text(launcher.getWindow().getDecorView(), R.id.modeStatusText));

        prefs.edit().putString("current_mode", "free_time").commit();
        // Pausing and resuming makes the launcher read the mode from preferences again.
        controller.pause().resume();
        assertEquals("Free Time", text(launcher.getWindow().getDecorView(), R.id.modeStatusText));

        tab(launcher, "stats", R.id.nav_stats);
        // Back from another tab returns to the home widgets instead of leaving the launcher.
        launcher.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(visible(launcher) instanceof WidgetFragment);
        assertFalse(launcher.isFinishing());

        prefs.edit().putString("current_mode", "quiet_time").commit();
        controller.pause().resume();
        // On resume in quiet time, the launcher starts the blocked screen and finishes itself.
        assertEquals(BlockedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void recreatedHomeScreenHoldsEachTabOnce() {
        prefs.edit().putString("background_url", "").commit();
        ActivityController<DravotraLauncherActivity> controller = open();
        tab(controller.get(), "stats", R.id.nav_stats);
        DravotraLauncherActivity recreated = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        // Six fragments after recreation shows that each tab was restored once rather than added a
        // second time, and the selection goes back to home.
        assertEquals(6, recreated.getSupportFragmentManager().getFragments().size());
        assertTrue(visible(recreated) instanceof WidgetFragment);
        assertEquals(R.id.nav_home, ((BottomNavigationView) recreated.findViewById(R.id.bottomNavigation)).getSelectedItemId());
    }

    @Test
    public void tabsLoadAgainWhenTheirViewsAreMadeAgain() throws Exception {
        register();
        DravotraLauncherActivity launcher = open().get();
        androidx.fragment.app.FragmentManager fragments = launcher.getSupportFragmentManager();
        for (String tag : new String[]{"schedule", "stats", "personalization"}) {
            Fragment fragment = fragments.findFragmentByTag(tag);
            // Detaching and then attaching destroys and rebuilds each fragment's view, so the
            // waits below pass only if the new views load their data again.
            fragments.beginTransaction().detach(fragment).commitNow();
            fragments.beginTransaction().attach(fragment).commitNow();
        }
        await("stats", () -> text(tab(launcher, "stats", 0), R.id.usedTimeText).equals("45m"));
        await("themes", () -> text(tab(launcher, "personalization", 0), R.id.curatedThemesHeader).equals("Curated Themes (2)"));
    }

    @Test
    public void themesThatFailToLoadStopTheSpinner() throws Exception {
        // The error server replaces the API before the launcher opens, so the theme request made
        // on opening fails.
        serveHtmlErrors();
        prefs.edit().putString("background_url", "").commit();
        View panel = tab(open().get(), "personalization", 0);
        await("themes failed", () -> "Failed to load themes".equals(ShadowToast.getTextOfLatestToast()));
        // The loading spinner has to be hidden after a failure as well as after a success.
        assertEquals(View.GONE, panel.findViewById(R.id.loadingIndicator).getVisibility());
    }

    @Test
    public void quietTimeSendsTheLauncherToTheBlockedScreen() {
        // With quiet time already stored before opening, the launcher leaves for the blocked
        // screen at once.
        prefs.edit().putString("background_url", "").putString("current_mode", "quiet_time").commit();
        DravotraLauncherActivity launcher = open().get();
        Intent blocked = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockedActivity.class.getName(), blocked.getComponent().getClassName());
        assertEquals("quiet_time", blocked.getStringExtra("reason"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void homeTabShowsTheClockAndDate() {
        prefs.edit().putString("background_url", "").commit();
        View home = tab(open().get(), "home", 0);
        // Robolectric never reports the window as shown, which is what starts a clock's ticks.
        for (TextClock clock : views(home, TextClock.class)) {
            // Reporting the clocks as visible by hand is what lets them fill in their text here.
            clock.onVisibilityAggregated(true);
        }
        ShadowLooper.idleMainLooper();
        // The clock must read as h:mm or hh:mm and the date as a weekday, a month name and a day
        // number; passing the text as the message shows the actual value when a check fails.
        assertTrue(text(home, R.id.clockText), text(home, R.id.clockText).matches("\\d{1,2}:\\d{2}"));
        assertTrue(text(home, R.id.dateText), text(home, R.id.dateText).matches("[A-Z][a-z]+day, [A-Z][a-z]+ \\d{1,2}"));
    }

    @Test
    public void appsTabShowsTheAppsOfTheMode() throws Exception {
        register();
        install("org.example.reader", "Reader");
        install("org.example.game", "Game");
        install("org.example.paint", "Paint");
        prefs.edit().putString("current_mode", "focused")
                .putStringSet("allowed_apps", Set.of("org.example.reader", "org.example.math"))
                .putStringSet("blocked_apps", Set.of("org.example.game")).commit();
        DravotraLauncherActivity launcher = open().get();
        RecyclerView grid = tab(launcher, "apps", R.id.nav_apps).findViewById(R.id.homeAppsRecyclerView);
        // In focused mode only allowed apps that are installed appear: the math app is allowed but
        // not installed, and Paint is neither allowed nor blocked, so Reader is the only one after
        // the three fixed tiles.
        assertEquals(List.of("Dashboard", "Settings", "Personalize", "Reader"), labels(grid));

        prefs.edit().putString("current_mode", "free_time").commit();
        tab(launcher, "apps", R.id.nav_apps);
        // In free time every installed launcher app except the blocked game appears after the same
        // three tiles, Paint before Reader even though Reader was installed first.
        assertEquals(List.of("Dashboard", "Settings", "Personalize", "Paint", "Reader"), labels(grid));

        // Row 4 is Reader, whose tile launches its .Main activity; row 0, Dashboard, starts
        // FocusedActivity; row 2 switches to the personalization tab within the launcher.
        row(grid, 4).performClick();
        assertEquals("org.example.reader.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        row(grid, 0).performClick();
        assertEquals(FocusedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        row(grid, 2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(visible(launcher) instanceof PersonalizationFragment);
    }

    @Test
    public void settingsTileOpensSettingsAfterTheParentPin() throws Exception {
        register();
        DravotraLauncherActivity launcher = open().get();
        RecyclerView grid = tab(launcher, "apps", R.id.nav_apps).findViewById(R.id.homeAppsRecyclerView);
        // Row 1 is the Settings tile, which first opens a PIN pad; the test presses 1, 2, 3 and 4,
        // then submits.
        row(grid, 1).performClick();
        Dialog pad = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}) {
            pad.findViewById(id).performClick();
        }
        pad.findViewById(R.id.btnSubmit).performClick();
        // The settings screen is not started within the click, so the test waits for it before
        // reading the intent.
        await("settings", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("show_settings", false));

        // Without a stored child_id the same tile answers with a toast.
        prefs.edit().remove("child_id").commit();
        row(grid, 1).performClick();
        assertEquals("Device not configured", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scheduleTabListsTodayAndTogglesTasks() throws Exception {
        register();
        // Task t2 is set back to not completed on the server so the toggles below start from a
        // known state.
        call("POST", "/dashboard/child-1/toggle-task", new JSONObject().put("task_id", "t2").put("completed", false));
        DravotraLauncherActivity launcher = open().get();
        View schedule = tab(launcher, "schedule", R.id.nav_schedule);
        RecyclerView schedules = schedule.findViewById(R.id.scheduleRecyclerView);
        RecyclerView tasks = schedule.findViewById(R.id.tasksRecyclerView);
        await("schedule", () -> schedules.getAdapter().getItemCount() == 2);
        // Times from the server are shown in twelve-hour form, and each block's mode by its
        // display name.
        assertEquals("4:00 PM", text(row(schedules, 0), R.id.scheduleStartTime));
        assertEquals("5:30 PM", text(row(schedules, 0), R.id.scheduleEndTime));
        assertEquals("Focused Mode", text(row(schedules, 0), R.id.scheduleMode));
        assertEquals("Quiet Time", text(row(schedules, 1), R.id.scheduleMode));
        assertEquals("HIGH", text(row(tasks, 0), R.id.taskPriority));
        assertEquals("Habitica", text(row(tasks, 1), R.id.taskSource));

        row(tasks, 0).performClick();
        await("task toggled", () -> "Task completed!".equals(ShadowToast.getTextOfLatestToast()));
        // The server's copy of the first task is read back to confirm that the click sent the
        // toggle, then the list is awaited until its checkbox shows the reloaded state.
        assertTrue(call("GET", "/dashboard/child-1", null).getJSONArray("tasks").getJSONObject(0).getBoolean("completed"));
        await("list reloaded", () -> ((android.widget.CheckBox) row(tasks, 0).findViewById(R.id.taskCheckbox)).isChecked());

        // The tab is gone by the time the answer to the next toggle reaches the screen.
        row(tasks, 1).performClick();
        // Polling until the server records the second task as completed, then sleeping, leaves the
        // reply on its way back when the tab is removed; idling afterwards delivers it to a
        // fragment with no view, and the test passes if nothing throws.
        while (!call("GET", "/dashboard/child-1", null).getJSONArray("tasks").getJSONObject(1).getBoolean("completed")) {
            Thread.sleep(5);
        }
        Thread.sleep(300);
        launcher.getSupportFragmentManager().beginTransaction()
                .remove(launcher.getSupportFragmentManager().findFragmentByTag("schedule")).commitNow();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chatTabShowsAndSendsMessages() throws Exception {
        register();
        DravotraLauncherActivity launcher = open().get();
        View chat = tab(launcher, "chat", R.id.nav_chat);
        ListView messages = chat.findViewById(R.id.messagesList);
        await("messages", () -> messages.getAdapter().getCount() == 1);
        // Messages are shown as the sender's name, a colon and the text.
        assertEquals("Mom: Dinner at 7!", messages.getAdapter().getItem(0));

        EditText input = chat.findViewById(R.id.messageInput);
        input.setText("   ");
        // A message of only spaces is not sent, so after the second click the list grows from one
        // entry to two, not three.
        chat.findViewById(R.id.sendButton).performClick();
        input.setText("Can I play after homework?");
        chat.findViewById(R.id.sendButton).performClick();
        await("sent message", () -> messages.getAdapter().getCount() == 2);
        assertEquals("Mia: Can I play after homework?", messages.getAdapter().getItem(1));
        assertEquals("", input.getText().toString());
        // The server now holds two messages, which confirms exactly one was posted.
        assertEquals(2, call("GET", "/dashboard/child-1", null).getJSONArray("messages").length());

        tab(launcher, "home", R.id.nav_home);
        // A message posted from outside the screen appears only after the chat tab is shown again
        // and reloads the list; since call posts as the device, it carries the child's name.
        call("POST", "/dashboard/child-1/messages", new JSONObject().put("text", "Home by 6"));
        tab(launcher, "chat", R.id.nav_chat);
        await("message from the server", () -> messages.getAdapter().getCount() == 3);
        assertEquals("Mia: Home by 6", messages.getAdapter().getItem(2));
    }

    @Test
    public void statsTabShowsModeBudgetHabiticaAndCounts() throws Exception {
        register();
        View stats = tab(open().get(), "stats", R.id.nav_stats);
        await("stats", () -> text(stats, R.id.usedTimeText).length() > 0);
        assertEquals("Free Time", text(stats, R.id.currentModeText));
        assertEquals("45m", text(stats, R.id.usedTimeText));
        assertEquals("/ 2h 0m limit", text(stats, R.id.limitTimeText));
        // 45 minutes used of a 120-minute limit is 37.5 %, and the bar shows 37, so the value is
        // truncated rather than rounded.
        assertEquals(37, ((ProgressBar) stats.findViewById(R.id.budgetProgressBar)).getProgress());
        assertEquals("Level 7", text(stats, R.id.habiticaLevelText));
        assertEquals("120 / 250 XP", text(stats, R.id.habiticaXpText));
        assertEquals("42 / 50 HP", text(stats, R.id.habiticaHpText));
        assertEquals("18 Gold", text(stats, R.id.habiticaGoldText));
        assertEquals("1", text(stats, R.id.tasksCompletedCount));
        assertEquals("2", text(stats, R.id.habitsCount));
        // Loading the stats also stores the background that comes with them, including its title
        // and end colour.
        assertEquals("Dravotra Classic", prefs.getString("background_title", ""));
        assertEquals("#2C3E50", prefs.getString("gradient_end", ""));
    }

    @Test
    public void statsBudgetPastTheLimitFillsTheBar() throws Exception {
        register();
        call("POST", "/client/website-usage", new JSONObject().put("usage",
                new JSONArray().put(new JSONObject().put("domain", "kids.example.org").put("seconds_used", 6000))));
        View stats = tab(open().get(), "stats", R.id.nav_stats);
        await("stats", () -> text(stats, R.id.usedTimeText).length() > 0);
        // The seeded 2700 s plus the 6000 s posted is 8700 s, or 145 minutes, shown as 2h 25m;
        // that is past the 2h limit, so the bar stops at 100.
        assertEquals("2h 25m", text(stats, R.id.usedTimeText));
        assertEquals(100, ((ProgressBar) stats.findViewById(R.id.budgetProgressBar)).getProgress());
    }

    @Test
    public void personalizationStoresTheChoiceAndTheServersReply() throws Exception {
        register();
        DravotraLauncherActivity launcher = open().get();
        // The panel is opened through the activity's own method rather than the navigation bar.
        launcher.showPersonalization();
        ShadowLooper.idleMainLooper();
        View panel = tab(launcher, "personalization", 0);
        RecyclerView themes = panel.findViewById(R.id.themesRecyclerView);
        await("themes", () -> text(panel, R.id.curatedThemesHeader).equals("Curated Themes (2)"));

        // Row 1 is the Ocean theme. Its gradient is applied before the server answers, while the
        // image URL, theme id and toast arrive only with the reply.
        row(themes, 1).performClick();
        GradientDrawable background = (GradientDrawable) launcher.findViewById(R.id.backgroundImage).getBackground();
        assertArrayEquals(new int[]{0xFF0C4A6E, 0xFF0369A1}, background.getColors());
        assertEquals("curated", prefs.getString("background_type", ""));
        await("server reply", () -> prefs.getString("background_url", "").endsWith("/images/ocean.jpg"));
        await("reply shown", () -> "Background updated!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, prefs.getInt("background_theme_id", 0));
        assertEquals("Ocean", text(panel, R.id.currentBackgroundTitle));
        assertEquals(View.VISIBLE, row(themes, 1).findViewById(R.id.selectedIndicator).getVisibility());
        // The first recorded broadcast asks the screens to refresh after the background changes.
        assertEquals("REFRESH_MODE_STATUS", shadowOf(app).getBroadcastIntents().get(0).getAction());

        serveHtmlErrors();
        // With the error server in place, choosing the default still takes effect locally at once:
        // its check mark shows and background_url is cleared.
        panel.findViewById(R.id.optionDefault).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.checkDefault).getVisibility());
        assertEquals("", prefs.getString("background_url", "x"));
        await("server refused", () -> "Failed to update background".equals(ShadowToast.getTextOfLatestToast()));
        // The failed request leaves the local default in place, with the default title and start
        // colour stored.
        assertEquals("", prefs.getString("background_url", "x"));
        assertEquals("Dravotra Classic", prefs.getString("background_title", ""));
        assertEquals("#1E3A2F", prefs.getString("gradient_start", ""));

        // Back from personalization returns to the home widgets.
        launcher.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(visible(launcher) instanceof WidgetFragment);
    }

    @Test
    public void scheduleTimesReadInTwelveHours() {
        List<ScheduleFragment.ScheduleItem> items = new ArrayList<>();
        // The first pair parses as plain times, the second has seconds on one side and a word on
        // the other, and the third is empty and a bare number.
        String[][] times = {{"00:30", "12:00"}, {"23:59:59", "noon"}, {"", "7"}};
        for (String[] pair : times) {
            items.add(new ScheduleFragment.ScheduleItem("s", "Block", "", pair[0], pair[1]));
        }
        ScheduleAdapter adapter = new ScheduleAdapter(items);
        String[] shown = new String[6];
        for (int i = 0; i < items.size(); i++) {
            ScheduleAdapter.ScheduleViewHolder holder = adapter.onCreateViewHolder(new android.widget.FrameLayout(app), 0);
            adapter.onBindViewHolder(holder, i);
            shown[2 * i] = text(holder.itemView, R.id.scheduleStartTime);
            shown[2 * i + 1] = text(holder.itemView, R.id.scheduleEndTime);
            // An empty mode is shown as Free Time.
            assertEquals("Free Time", text(holder.itemView, R.id.scheduleMode));
        }
        // Times that parse come out in twelve-hour form: 00:30 gives 12:30 AM, 12:00 gives 12:00
        // PM and 23:59:59 gives 11:59 PM, while "noon", "" and "7" do not parse and are shown
        // unchanged.
        assertArrayEquals(new String[]{"12:30 AM", "12:00 PM", "11:59 PM", "noon", "", "7"}, shown);
    }
}
