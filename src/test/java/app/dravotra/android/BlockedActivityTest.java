/*
 * Drives BlockedActivity through Robolectric and checks four things: its title for each reason,
 * the Do Not Disturb filter it sets, how it refuses to be left during Quiet Time, and the parent
 * PIN path to a mode override. Each test writes current_mode into prefs before opening the
 * activity, alongside the reason extra, because the expected behaviour depends on both. The
 * override tests call register() first, enter the PIN through the pad dialog, pick modes in the
 * appcompat chooser that follows, and then wait for the server's answer. The error test also swaps
 * the device token and serves HTML errors to reach each failure toast.
 */
package app.dravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import app.dravotra.android.launcher.DravotraLauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class BlockedActivityTest extends StandInTest {

    /**
     * Builds the activity and runs setup(), which takes it through create, start and resume. A
     * null reason leaves the extra out entirely, so the activity takes its no-reason path.
     */
    private ActivityController<BlockedActivity> open(String reason) {
        Intent intent = new Intent(app, BlockedActivity.class);
        if (reason != null) {
            intent.putExtra("reason", reason);
        }
        return Robolectric.buildActivity(BlockedActivity.class, intent).setup();
    }

    /**
     * Grants notification-policy access on the shadow manager so the interruption filter the
     * activity sets can be read back by the assertions.
     */
    private NotificationManager notifications() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        return manager;
    }

    @Test
    public void quietTimeHoldsTheScreenUntilClosed() {
        NotificationManager manager = notifications();
        prefs.edit().putString("current_mode", "quiet_time").commit();
        ActivityController<BlockedActivity> controller = open("quiet_time");
        BlockedActivity activity = controller.get();
        assertEquals("Quiet Time", ((TextView) activity.findViewById(R.id.blocked_title)).getText().toString());
        // While the Quiet Time screen is up, Do Not Disturb is switched to alarms only.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, manager.getCurrentInterruptionFilter());

        // Back is swallowed, so the activity stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Leaving it while Quiet Time lasts brings it back.
        controller.pause();
        // During Quiet Time, pausing starts BlockedActivity again instead of finishing it.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockedActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(activity.isFinishing());
        controller.resume();
        // Losing window focus also queues a fresh start of BlockedActivity.
        activity.onWindowFocusChanged(false);
        assertEquals(BlockedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Its own PIN dialog takes the focus without a relaunch.
        prefs.edit().putString("child_id", "child-1").commit();
        // The child_id set just before lets the PIN pad open. The focus loss the pad causes must
        // not queue a relaunch.
        activity.findViewById(R.id.parentAccessButton).performClick();
        activity.onWindowFocusChanged(false);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The close broadcast is handled on the main looper, so the looper is idled first. Only
        // then can the test check that the activity finished and restored the ALL filter.
        app.sendBroadcast(new Intent("CLOSE_BLOCKED_SCREEN").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, manager.getCurrentInterruptionFilter());
    }

    @Test
    public void otherReasonsShowUnavailableAndCloseOutsideQuietTime() {
        NotificationManager manager = notifications();
        prefs.edit().putString("current_mode", "free_time").commit();
        // With no reason extra, the generic title is shown, and with free_time stored the filter
        // stays at ALL.
        ActivityController<BlockedActivity> controller = open(null);
        BlockedActivity activity = controller.get();
        assertEquals("Device Unavailable", ((TextView) activity.findViewById(R.id.blocked_title)).getText().toString());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, manager.getCurrentInterruptionFilter());

        // Outside Quiet Time, pausing simply finishes the activity and starts nothing.
        controller.pause();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Taps the parent button and types 1, 2, 3, 4 on the latest dialog, which is the pad; 1234 is
     * the PIN the other tests see accepted. The pad is returned so callers can wait for a newer
     * dialog.
     */
    private static Dialog enterParentPin(BlockedActivity activity) {
        activity.findViewById(R.id.parentAccessButton).performClick();
        Dialog pad = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}) {
            pad.findViewById(id).performClick();
        }
        pad.findViewById(R.id.btnSubmit).performClick();
        return pad;
    }

    /**
     * The PIN check is answered asynchronously, so this polls until some dialog other than the pad
     * is the latest one. That dialog is cast to the appcompat mode chooser.
     */
    private androidx.appcompat.app.AlertDialog modeDialogAfterPin(BlockedActivity activity) throws Exception {
        Dialog pad = enterParentPin(activity);
        await("mode selection", () -> ShadowDialog.getLatestDialog() != pad);
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void parentOverrideFreesTheDevice() throws Exception {
        register();
        prefs.edit().putString("current_mode", "quiet_time").commit();
        BlockedActivity activity = open("quiet_time").get();
        androidx.appcompat.app.AlertDialog modes = modeDialogAfterPin(activity);
        // The first spinner holds the mode: index 1 ends as focused here, and index 2 ends as
        // quiet_time in MainActivityTest. The second spinner's choice is not checked.
        java.util.List<Spinner> spinners = views(modes.getWindow().getDecorView(), Spinner.class);
        spinners.get(0).setSelection(1);
        spinners.get(1).setSelection(2);
        modes.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The activity writes the new mode to prefs once the server accepts it, so waiting on that
        // orders the checks that follow.
        await("override applied", () -> "focused".equals(prefs.getString("current_mode", "")));

        assertEquals("Mode override applied successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("focused", call("GET", "/client/status", null).getString("mode"));
        // REFRESH_MODE_STATUS must be the first broadcast sent during the test.
        assertEquals("REFRESH_MODE_STATUS", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Advancing the looper by 1000 ms lets the delayed hand-off run. That hand-off starts the
        // Dravotra launcher and finishes the blocked screen.
        idleFor(1000);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(DravotraLauncherActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overrideErrorsAreShown() throws Exception {
        register();
        prefs.edit().putString("current_mode", "quiet_time").commit();
        BlockedActivity activity = open("quiet_time").get();
        androidx.appcompat.app.AlertDialog modes = modeDialogAfterPin(activity);
        // The real token is kept so it can be put back later. The token "revoked" makes the server
        // refuse, and the activity shows the server's message "Unknown device token" as its toast.
        String token = prefs.getString("device_token", "");
        prefs.edit().putString("device_token", "revoked").commit();
        modes.getButton(Dialog.BUTTON_POSITIVE).performClick();
        await("override refused", () -> "Unknown device token".equals(ShadowToast.getTextOfLatestToast()));

        prefs.edit().putString("device_token", token).commit();
        // A new PIN round yields a new chooser for the second attempt.
        modes = modeDialogAfterPin(activity);
        // With HTML error pages served, the override fails with a toast prefixed "Network error:
        // ".
        serveHtmlErrors();
        modes.getButton(Dialog.BUTTON_POSITIVE).performClick();
        await("override error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Network error: "));
        // A failed override leaves the screen up and the stored mode unchanged.
        assertFalse(activity.isFinishing());
        assertEquals("quiet_time", prefs.getString("current_mode", ""));

        // A lock ending 90 s ahead is reported as 2 minutes, so the minutes left are rounded up.
        prefs.edit().putLong("pin_locked_until", System.currentTimeMillis() + 90_000).commit();
        activity.findViewById(R.id.parentAccessButton).performClick();
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.endsWith("or wait 2 minute(s)."));

        // Without child_id, the parent button shows a toast instead of opening the pad.
        prefs.edit().remove("child_id").commit();
        activity.findViewById(R.id.parentAccessButton).performClick();
        assertEquals("Device not configured with child", ShadowToast.getTextOfLatestToast());
    }
}
