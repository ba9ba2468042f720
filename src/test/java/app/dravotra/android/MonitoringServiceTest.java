/*
 * Drives MonitoringService under Robolectric against the local test API server that StandInTest
 * starts for each test. Each test starts the service, then waits on the main looper until the
 * service's network work shows up in the shared preferences, the broadcasts or the started
 * activities. A temporary mode posted straight to the server, followed by a clock advance, is how
 * a test makes the service pick up a new mode.
 */
package app.dravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class MonitoringServiceTest extends StandInTest {

    /**
     * Builds the service from an explicit intent and delivers one start command with flags 0 and
     * start id 1, which is what sets its work going.
     */
    private ServiceController<MonitoringService> start() {
        return Robolectric.buildService(MonitoringService.class, new Intent(app, MonitoringService.class))
                .create().startCommand(0, 1);
    }

    private void override(String mode) throws Exception {
        call("POST", "/children/child-1/mode/temporary", new JSONObject().put("mode", mode).put("duration_minutes", 30));
        // Advancing the looper clock by 30 s lets work the service posted with a delay come due,
        // so it fetches the new mode without the test waiting in real time.
        idleFor(30_000);
        await("mode " + mode, () -> !shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(mode, prefs.getString("current_mode", ""));
    }

    private List<String> broadcasts() {
        // Only intents aimed at the app's own package count; clearing them afterwards means the
        // next call returns just the actions sent since this one.
        List<String> actions = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> app.getPackageName().equals(intent.getPackage()))
                .map(Intent::getAction).collect(Collectors.toList());
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    @Test
    public void statusIsStoredFromTheServer() throws Exception {
        register();
        // register() stores child-1 itself, so removing it shows that the value checked below
        // comes from the server's status reply.
        prefs.edit().remove("child_id").commit();
        ServiceController<MonitoringService> controller = start();
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        // device_id is awaited as the sign that the status reply has been stored; the other keys
        // are checked once it is there.
        await("status", () -> prefs.contains("device_id"));
        assertEquals("free_time", prefs.getString("current_mode", ""));
        assertEquals("child-1", prefs.getString("child_id", ""));
        assertEquals("device-1", prefs.getString("device_id", ""));
        assertEquals("https://dashboard.kidmode.example/child/child-1", prefs.getString("dashboard_url", ""));
        assertEquals(Set.of("org.example.reader", "org.example.math"), prefs.getStringSet("allowed_apps", null));
        assertEquals(Set.of("org.example.game"), prefs.getStringSet("blocked_apps", null));
        controller.destroy();
    }

    @Test
    public void modeChangesAreEnforced() throws Exception {
        register();
        ComponentName admin = new ComponentName(app, DravotraDeviceAdminReceiver.class);
        // The receiver is made an active device admin, which the quiet-time step relies on to lock
        // the keyguard.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        start();
        await("first status", () -> !shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(List.of("REFRESH_MODE_STATUS"), broadcasts());

        override("quiet_time");
        Intent blocked = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockedActivity.class.getName(), blocked.getComponent().getClassName());
        assertEquals("quiet_time", blocked.getStringExtra("reason"));
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertEquals(List.of("REFRESH_MODE_STATUS"), broadcasts());

        override("focused");
        assertEquals(FocusedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Leaving quiet time closes the blocked screen, and leaving focused mode closes the
        // focused screen.
        assertEquals(List.of("REFRESH_MODE_STATUS", "CLOSE_BLOCKED_SCREEN"), broadcasts());

        override("free_time");
        assertEquals(List.of("REFRESH_MODE_STATUS", "CLOSE_FOCUSED_MODE"), broadcasts());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pendingWebsiteUsageIsSentAndKeptWhileTheServerIsAway() throws Exception {
        register();
        prefs.edit().putString("pending_website_usage", "[{\"domain\":\"kids.example.org\",\"seconds_used\":300}]").commit();
        // Every upload now gets a 502 HTML page, so the queued usage has to stay in preferences.
        serveHtmlErrors();
        ServiceController<MonitoringService> controller = start();
        await("failed upload", () -> logged("MonitoringService", "Website usage upload failed: HTTP 502"));
        assertTrue(prefs.contains("pending_website_usage"));

        restartStandIn();
        // The new server starts with fresh state, so the device registers again to get a token it
        // accepts.
        register();
        idleFor(30_000);
        await("upload", () -> !prefs.contains("pending_website_usage"));
        // The seeded budget already holds 2700 s, shown as 45m on the stats tab, so adding the
        // queued 300 s gives 3000.
        assertEquals(3000, call("GET", "/dashboard/child-1", null).getJSONObject("budget").getInt("used_seconds"));
        controller.destroy();
    }
}
