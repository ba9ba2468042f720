/*
 * Feeds window-change events to KioskAccessibilityService and checks which screen it starts in
 * reply under each stored mode. Allowed and blocked app sets are stored before each test. window()
 * notes whether the last event caused a start so the next call can wait out the service's
 * cooldown, and the last test shows that an event inside that cooldown is dropped. Quiet Time
 * sends windows to BlockedActivity, focused mode sends disallowed windows to the launcher, and
 * free time blocks only the listed apps.
 */
package app.dravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import app.dravotra.android.launcher.DravotraLauncherActivity;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class KioskAccessibilityServiceTest extends StandInTest {
    private KioskAccessibilityService service;
    /**
     * Set when the last window() call started an activity; the next call then sleeps so its event
     * is not swallowed by the cooldown.
     */
    private boolean enforced;

    @Before
    public void connect() {
        service = Robolectric.setupService(KioskAccessibilityService.class);
        // com.android.systemui is listed as blocked so the free-time test can show that system UI
        // passes before the blocked list is consulted.
        prefs.edit().putStringSet("allowed_apps", Set.of("org.example.reader"))
                .putStringSet("blocked_apps", Set.of("org.example.game", "com.android.systemui")).commit();
    }

    /** Sends a window change and answers the screen it brought back, if any. */
    private String window(String packageName, String className) throws InterruptedException {
        if (enforced) {
            Thread.sleep(301); // past the 300 ms cooldown of the enforcement before
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
        // Reading the next started activity also removes it from the shadow's queue, so each call
        // sees only its own start.
        Intent started = shadowOf(app).getNextStartedActivity();
        enforced = started != null;
        // The short class name is relative to the app package, for example .BlockedActivity.
        return started == null ? null : started.getComponent().getShortClassName();
    }

    @Test
    public void quietTimeAllowsOnlyTheBlockedScreenAndKeyboards() throws Exception {
        prefs.edit().putString("current_mode", "quiet_time").commit();
        assertEquals(".BlockedActivity", window("org.example.reader", "org.example.reader.Main"));
        // The blocked screen itself and a keyboard window pass in Quiet Time.
        assertNull(window("app.dravotra.android", "app.dravotra.android.BlockedActivity"));
        assertNull(window("com.google.android.inputmethod.latin", "android.inputmethodservice.SoftInputWindow"));
        assertEquals(".BlockedActivity", window("com.android.launcher3", "com.android.launcher3.Launcher"));
        // Even this app's own FocusedActivity is refused during Quiet Time.
        assertEquals(".BlockedActivity", window("app.dravotra.android", "app.dravotra.android.FocusedActivity"));
    }

    @Test
    public void focusedModeBringsBackTheLauncherOutsideAllowedWindows() throws Exception {
        prefs.edit().putString("current_mode", "focused").commit();
        // Strips the package prefix from the launcher's full name, giving
        // .launcher.DravotraLauncherActivity to match the short names.
        String launcher = DravotraLauncherActivity.class.getName().replace("app.dravotra.android", "");
        assertEquals(launcher, window("org.example.game", "org.example.game.Main"));
        assertNull(window("org.example.reader", "org.example.reader.Main"));
        assertNull(window("app.dravotra.android", "app.dravotra.android.AppLauncherActivity"));
        // In focused mode, the blocked screen is itself sent back to the launcher.
        assertEquals(launcher, window("app.dravotra.android", "app.dravotra.android.BlockedActivity"));
        // These windows pass in focused mode even though none of them is in the allowed set.
        assertNull(window("com.whatsapp", "com.whatsapp.Main"));
        assertNull(window("com.android.systemui", "com.android.systemui.recents.RecentsActivity"));
        assertNull(window("com.google.android.packageinstaller", "com.android.packageinstaller.InstallStart"));
        assertNull(window("com.android.settings", "com.android.settings.KeyguardPasswordEntry"));
        assertNull(window("com.samsung.android.honeyboard", "com.samsung.Panel"));
        // Search is refused even right after system UI was seen.
        assertEquals(launcher, window("com.google.android.googlequicksearchbox", "com.google.android.Search"));
    }

    @Test
    public void freeTimeBlocksOnlyBlockedApps() throws Exception {
        prefs.edit().putString("current_mode", "free_time").commit();
        assertEquals(".BlockedActivity", window("org.example.game", "org.example.game.Main"));
        assertNull(window("org.example.paint", "org.example.paint.Main"));
        // System UI passes before the blocked list is read.
        assertNull(window("com.android.systemui", "com.android.systemui.Shade"));
        // With an empty mode, nothing is enforced, not even the blocked list.
        prefs.edit().putString("current_mode", "").commit();
        assertNull(window("org.example.game", "org.example.game.Main"));
    }

    @Test
    public void eventsWithinTheCooldownAreDropped() throws Exception {
        prefs.edit().putString("current_mode", "free_time").commit();
        assertEquals(".BlockedActivity", window("org.example.game", "org.example.game.Main"));
        // The same event is sent again without sleeping, so it falls within 300 ms of the last
        // enforcement and is ignored.
        AccessibilityEvent again = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        again.setPackageName("org.example.game");
        again.setClassName("org.example.game.Main");
        service.onAccessibilityEvent(again);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
