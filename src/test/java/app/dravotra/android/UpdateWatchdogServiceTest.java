/*
 * Checks that UpdateWatchdogService asks the server for the latest version when it is created, and
 * posts a notice only when that version is newer than the installed one. The check is covered both
 * when the test starts the service directly and when MainActivity starts it after registration.
 * notices() reads the text of every posted notification, and the tests wait on it because the
 * check finishes off the main thread.
 */
package app.dravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateWatchdogServiceTest extends StandInTest {

    private List<String> notices() {
        // String.valueOf turns a notification with no text into "null" instead of failing the
        // comparison.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                .collect(Collectors.toList());
    }

    @Test
    public void checksAtStartAndNotifiesOfANewerVersion() throws Exception {
        register();
        Robolectric.buildService(UpdateWatchdogService.class).create();
        await("update notice", () -> notices().contains("Update v2.12.0 available"));
    }

    @Test
    public void checkUpdatesButtonWorksRightAfterRegistration() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.apiUrlInput)).setText("FAMILY42");
        activity.findViewById(R.id.saveButton).performClick();
        // Registering with the code typed into the field starts the watchdog as a service; the
        // test then builds that service itself from the recorded intent.
        await("registration", () -> shadowOf(app).peekNextStartedService() != null);
        Intent watchdog = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWatchdogService.class.getName(), watchdog.getComponent().getClassName());
        Robolectric.buildService(UpdateWatchdogService.class, watchdog).create();
        await("start check", () -> notices().contains("Update v2.12.0 available"));

        // Clearing notifications first means the next wait can only pass on a notice posted by the
        // button's own check.
        app.getSystemService(NotificationManager.class).cancelAll();
        activity.findViewById(R.id.checkUpdatesButton).performClick();
        assertEquals("Checking for updates...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        await("update notice", () -> notices().contains("Update v2.12.0 available"));
    }

    @Test
    public void aCurrentAppGetsNoNotice() throws Exception {
        register();
        // Setting the installed version to 2.12.0, the version the server offers, leaves the check
        // nothing newer to report.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.12.0";
        Robolectric.buildService(UpdateWatchdogService.class).create();
        await("check", () -> logged("UpdateWatchdog", "No update available (current 2.12.0)"));
        assertTrue(notices().stream().noneMatch(text -> text.startsWith("Update v")));
    }
}
