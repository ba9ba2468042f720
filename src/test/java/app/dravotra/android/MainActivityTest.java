/*
 * Drives MainActivity, the app's launcher entry, through its main flows. These are registration by
 * code, the status panel, restarting the monitoring service and the seven-step permission wizard.
 * They also include the parent PIN pad with its mode override and routing to another screen by
 * stored mode. Most tests call register() first so prefs already hold a device token and a child.
 * registerWith() goes through the UI instead and waits until the save button is enabled again or
 * the main view shows, then returns the last toast. Server replies arrive asynchronously and are
 * awaited, and click() idles the main looper so posted UI work runs.
 */
package app.dravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends StandInTest {

    /**
     * Resolves the launcher intent and asserts that it names MainActivity, so each test opens the
     * activity as the home icon would.
     */
    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("app.dravotra.android");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Either outcome ends the wait: a failure re-enables the button, and success shows the main
     * view.
     */
    private String registerWith(MainActivity activity, String code) throws Exception {
        ((EditText) activity.findViewById(R.id.apiUrlInput)).setText(code);
        click(activity.getWindow().getDecorView(), R.id.saveButton);
        await("registration reply", () -> activity.findViewById(R.id.saveButton).isEnabled()
                || activity.findViewById(R.id.mainView).getVisibility() == View.VISIBLE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void launcherIconOpensRegistration() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setupView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainView).getVisibility());
        assertEquals("Enter Registration Code", ((EditText) activity.findViewById(R.id.apiUrlInput)).getHint().toString());
        assertEquals("Register Device", ((Button) activity.findViewById(R.id.saveButton)).getText().toString());
    }

    @Test
    public void registrationStoresTheDeviceAndStartsMonitoring() throws Exception {
        MainActivity activity = launch();
        // The code is trimmed before sending, so the padded "  family42 " still registers.
        assertEquals("Registered as: Mia's Tablet", registerWith(activity, "  family42 "));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainView).getVisibility());
        // The stored api_url is the server base with /client/status appended.
        assertEquals(BASE + "/client/status", prefs.getString("api_url", ""));
        assertEquals("Mia's Tablet", prefs.getString("device_name", ""));
        assertTrue(prefs.getBoolean("configured", false));
        prefs.edit().putString("child_id", "child-1").commit();
        // With a child_id added by hand, the status endpoint answers 200 for the newly registered
        // device.
        assertEquals(200, call("GET", "/client/status", null).getInt("status"));

        // The watchdog service starts immediately, while MonitoringService starts only after about
        // 500 ms of looper time.
        assertEquals(UpdateWatchdogService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        idleFor(500);
        assertEquals(MonitoringService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void registrationErrorsAreShown() throws Exception {
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.apiUrlInput)).setText("   ");
        click(activity.getWindow().getDecorView(), R.id.saveButton);
        assertEquals("Please enter registration code", ShadowToast.getTextOfLatestToast());

        // A refused code leaves the button enabled and configured false.
        assertEquals("Unknown or already used registration code", registerWith(activity, "NOPE"));
        assertTrue(activity.findViewById(R.id.saveButton).isEnabled());
        assertFalse(prefs.getBoolean("configured", false));
    }

    @Test
    public void statusPanelCountsPermissionsAndShowsTheMode() throws Exception {
        register();
        prefs.edit().putString("current_mode", "focused").commit();
        // Listing the kiosk service among the enabled accessibility services makes the enforcement
        // line show ✅, while the service line shows ❌.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "app.dravotra.android/app.dravotra.android.KioskAccessibilityService");
        // show_settings keeps the activity on its panel even though the stored mode is focused.
        Intent intent = new Intent(app, MainActivity.class).putExtra("show_settings", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        String status = ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
        // The count is a single digit out of 7, followed by a blank line before the detail lines.
        assertTrue(status, status.matches("(?s)Permissions: \\d/7 enabled\n\n.*"));
        assertTrue(status, status.contains("Kiosk Enforcement: ✅"));
        assertTrue(status, status.contains("Service: ❌"));
        assertTrue(status, status.endsWith("Current Mode: Focused Mode"));
    }

    @Test
    public void restartButtonRestartsTheMonitoringService() throws Exception {
        register();
        MainActivity activity = launch();
        // Restart stops MonitoringService, then starts the watchdog at once and MonitoringService
        // after the 500 ms delay.
        click(activity.getWindow().getDecorView(), R.id.startServiceButton);
        assertEquals(MonitoringService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(UpdateWatchdogService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        idleFor(500);
        assertEquals(MonitoringService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Monitoring service restarted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionWizardWalksTheSevenSteps() throws Exception {
        register();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        click(controller.get().getWindow().getDecorView(), R.id.checkPermissionsButton);

        // Step 1 asks for device admin, and its positive button starts the add-admin screen for a
        // result.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission 1 of 7", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Device Admin\n"));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());

        // The negative button skips to the next step's dialog.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission 2 of 7", shadowOf(dialog).getTitle().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Back from the settings screen, the wizard goes on with the next step.
        controller.pause().resume();
        // After the resume and a 500 ms delay the next step appears. Its title is only checked to
        // be one of steps 3 to 7.
        idleFor(500);
        String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
        assertTrue(title, title.matches("Permission [3-7] of 7"));
        // Skips the remaining steps, at most 7 times, and stops once the completion toast appears.
        for (int i = 0; i < 7 && !"✅ All permissions enabled!".equals(ShadowToast.getTextOfLatestToast()); i++) {
            press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        }
        assertEquals("✅ All permissions enabled!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The wizard uses framework AlertDialogs and the mode chooser uses an appcompat one. Both have
     * getButton but share no type that declares it, hence the cast by class.
     */
    private static void press(android.app.Dialog dialog, int which) {
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Dialog openPinPad(MainActivity activity) {
        click(activity.getWindow().getDecorView(), R.id.parentAccessButton);
        return ShadowDialog.getLatestDialog();
    }

    private void enterPin(Dialog pad, String pin) {
        for (char digit : pin.toCharArray()) {
            // Indexes the digit buttons by character, so '0' maps to btn0 and the PIN must contain
            // digits only.
            int id = new int[]{R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
                    R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9}[digit - '0'];
            pad.findViewById(id).performClick();
        }
        pad.findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void parentOverrideSendsTheChosenModeAfterThePin() throws Exception {
        register();
        MainActivity activity = launch();
        Dialog first = openPinPad(activity);
        enterPin(first, "1234");
        await("mode selection", () -> ShadowDialog.getLatestDialog() != first);

        androidx.appcompat.app.AlertDialog modes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        java.util.List<Spinner> spinners = views(modes.getWindow().getDecorView(), Spinner.class);
        // Mode index 2 with the second spinner at index 1 ends as quiet_time on the server.
        spinners.get(0).setSelection(2);
        spinners.get(1).setSelection(1);
        press(modes, AlertDialog.BUTTON_POSITIVE);
        await("override reply", () -> "Mode will update within 30 seconds".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("quiet_time", call("GET", "/client/status", null).getString("mode"));

        Dialog second = openPinPad(activity);
        enterPin(second, "1234");
        await("mode selection", () -> ShadowDialog.getLatestDialog() != second);
        modes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Revoking the token before confirming makes the server refuse, which shows as the generic
        // failure toast.
        prefs.edit().putString("device_token", "revoked").commit();
        press(modes, AlertDialog.BUTTON_POSITIVE);
        await("override refused", () -> "Failed to apply override. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pinPadTakesFourToSixDigits() throws Exception {
        register();
        Dialog pad = openPinPad(launch());
        Button submit = pad.findViewById(R.id.btnSubmit);
        for (int i = 0; i < 3; i++) {
            pad.findViewById(R.id.btn7).performClick();
        }
        // Submit stays disabled until four digits have been entered.
        assertFalse(submit.isEnabled());
        pad.findViewById(R.id.btn7).performClick();
        assertTrue(submit.isEnabled());
        pad.findViewById(R.id.btnBackspace).performClick();
        assertFalse(submit.isEnabled());
        for (int i = 0; i < 3; i++) {
            pad.findViewById(R.id.btn7).performClick();
        }
        // With six digits entered, the sixth dot uses the filled drawable.
        assertEquals(R.drawable.pin_dot_filled, shadowOf(pad.findViewById(R.id.pinDot6).getBackground()).getCreatedFromResId());
        // A seventh digit is ignored, so one backspace empties the sixth dot.
        pad.findViewById(R.id.btn7).performClick();
        pad.findViewById(R.id.btnBackspace).performClick();
        assertEquals(R.drawable.pin_dot_empty, shadowOf(pad.findViewById(R.id.pinDot6).getBackground()).getCreatedFromResId());
    }

    @Test
    public void wrongPinsShowAttemptsThenLockThePad() throws Exception {
        register();
        MainActivity activity = launch();
        Dialog pad = openPinPad(activity);
        TextView error = pad.findViewById(R.id.pinErrorText);
        enterPin(pad, "9999");
        await("first error", () -> error.getVisibility() == View.VISIBLE);
        // The first wrong PIN leaves 2 attempts, and the submit button keeps its check-mark label.
        assertEquals("Incorrect PIN - 2 attempt(s) remaining", error.getText().toString());
        assertEquals("✓", ((Button) pad.findViewById(R.id.btnSubmit)).getText().toString());

        enterPin(pad, "9999");
        await("second error", () -> error.getText().toString().endsWith("1 attempt(s) remaining"));
        enterPin(pad, "9999");
        // The third failure replaces the pad with a lock dialog and stores pin_locked_until more
        // than 899 s ahead.
        await("lockout", () -> ShadowDialog.getLatestDialog() != pad);
        assertTrue(prefs.getLong("pin_locked_until", 0) > System.currentTimeMillis() + 899_000);
        assertEquals("Too many incorrect attempts.\nCheck your email to unlock.", dialogMessage(ShadowDialog.getLatestDialog()));

        // Still locked: the pad is refused with the minutes left, rounded up.
        prefs.edit().putLong("pin_locked_until", System.currentTimeMillis() + 61_000).commit();
        // 61,000 ms is one minute and one second, so the message says 2 minutes.
        assertTrue(dialogMessage(openPinPad(activity)).endsWith("or wait 2 minute(s)."));
    }

    @Test
    public void parentAccessAndDashboardNeedAChild() throws Exception {
        register();
        // Removing child_id after register() leaves a registered device with no child linked.
        prefs.edit().remove("child_id").commit();
        MainActivity activity = launch();
        click(activity.getWindow().getDecorView(), R.id.parentAccessButton);
        assertEquals("Device not configured with child", ShadowToast.getTextOfLatestToast());
        click(activity.getWindow().getDecorView(), R.id.viewDashboardButton);
        assertEquals("Dashboard not available (device not linked to child)", ShadowToast.getTextOfLatestToast());
        // Neither button starts any activity in this state.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void viewDashboardOpensTheChildsDashboard() throws Exception {
        register();
        MainActivity activity = launch();
        click(activity.getWindow().getDecorView(), R.id.viewDashboardButton);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FocusedActivity.class.getName(), started.getComponent().getClassName());
        // The child's dashboard URL travels as the dashboard_url extra to FocusedActivity.
        assertEquals("https://dashboard.kidmode.example/child/child-1", started.getStringExtra("dashboard_url"));
    }

    @Test
    public void launchRoutesByTheStoredMode() throws Exception {
        register();
        prefs.edit().putString("current_mode", "quiet_time").commit();
        // In quiet_time the launch forwards to BlockedActivity with the mode as its reason and
        // finishes itself.
        MainActivity blocked = launch();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockedActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("quiet_time", started.getStringExtra("reason"));
        assertTrue(blocked.isFinishing());

        prefs.edit().putString("current_mode", "focused").commit();
        // In focused mode the launch goes to FocusedActivity and finishes.
        assertTrue(launch().isFinishing());
        assertEquals(FocusedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Intent settings = new Intent(app, MainActivity.class).putExtra("show_settings", true);
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, settings).setup().get();
        assertFalse(shown.isFinishing());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.mainView).getVisibility());

        // Back from the settings panel returns to FocusedActivity with CLEAR_TOP set while the
        // stored mode is focused.
        shown.onBackPressed();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(FocusedActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void nonJsonErrorReplies() throws Exception {
        register();
        MainActivity activity = launch();
        Dialog pad = openPinPad(activity);
        // With HTML error pages, the PIN check shows the plain "Network error" text and
        // registration reports the HTTP status.
        serveHtmlErrors();
        enterPin(pad, "1234");
        TextView error = pad.findViewById(R.id.pinErrorText);
        await("PIN error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("Network error", error.getText().toString());

        // Clearing prefs drops the registration, so the next launch shows the registration screen
        // again.
        prefs.edit().clear().commit();
        assertEquals("Registration failed (HTTP 502)", registerWith(launch(), "FAMILY42"));
    }
}
