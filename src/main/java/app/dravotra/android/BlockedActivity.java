/*
 * Shows a full-screen lock screen and keeps pulling itself back to the front whenever it pauses or
 * loses focus, as long as the stored "current_mode" is still quiet time. The intent's "reason"
 * extra picks the text shown and, for quiet time, switches Do Not Disturb to alarms only; that
 * setting is reset on destroy or when the close broadcast arrives. A parent button opens a PIN pad
 * whose PIN is checked by a server on a background thread. A correct PIN opens a mode-override
 * dialog that posts the chosen mode and duration, saves the mode locally and returns to the
 * launcher. Every exit path must set isIntentionallyClosing before finish(), or the pause and
 * focus-loss handlers relaunch the screen.
 */
package app.dravotra.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.dravotra.android.launcher.DravotraLauncherActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BlockedActivity extends AppCompatActivity {
    /**
     * Read from a JVM system property, falling back to the default. Each request path is appended
     * starting with "/", so a value ending in a slash would produce a double slash.
     */
    private static final String API_BASE_URL = System.getProperty("dravotra.api_base_url", "https://api.family-app.example/v1");

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver closeReceiver;
    /**
     * Only ever set to true, never back to false, so once any exit path starts this instance stops
     * relaunching itself for good.
     */
    private boolean isIntentionallyClosing = false; // Track intentional navigation

    // PIN entry state
    private StringBuilder enteredPin = new StringBuilder();
    /**
     * One view per possible digit, matching the six-digit cap in onPinDigitPressed. The slots stay
     * null until the PIN dialog is first built, which the null checks in updatePinDots allow for.
     */
    private View[] pinDots = new View[6];
    private TextView pinErrorText;
    private LinearLayout pinDotsContainer;
    private Button submitButton;
    /**
     * True from submit until the server answers. While it is set, digits, backspace and a second
     * submit are all ignored.
     */
    private boolean isVerifyingPin = false;
    // The last dialog this screen showed. While it is up, focus loss is not an escape.
    private AlertDialog shownDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);

        // AGGRESSIVE FULL-SCREEN LOCKOUT
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        // Also called from onResume and on focus gain, so the bars are hidden again after the user
        // swipes them in.
        hideSystemUI();

        // May be null. Anything other than "quiet_time", null included, gets the generic text and
        // leaves Do Not Disturb untouched.
        String reason = getIntent().getStringExtra("reason");

        // Set message based on reason
        TextView title = findViewById(R.id.blocked_title);
        TextView message = findViewById(R.id.blocked_message);
        TextView icon = findViewById(R.id.blocked_icon);

        // Calling equals on the constant keeps a null reason from throwing.
        if ("quiet_time".equals(reason)) {
            icon.setText("\ud83c\udf19");
            title.setText("Quiet Time");
            message.setText("Time to rest, focus, or spend time with family.\n" +
                    "Your device will be available again soon.");
            // ENABLE DO NOT DISTURB during Quiet Time
            enableDoNotDisturb();
        } else {
            icon.setText("\ud83d\udd12");
            title.setText("Device Unavailable");
            message.setText("This device is temporarily unavailable.\n" +
                    "Check with your family for more information.");
        }

        // Register broadcast receiver for close signal
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Allow close when unlocking via specific action
                isIntentionallyClosing = true;
                disableDoNotDisturb();
                finish();
            }
        };

        IntentFilter filter = new IntentFilter("CLOSE_BLOCKED_SCREEN");
        // Registered as not exported, so other apps cannot send the close action to this receiver.
        ContextCompat.registerReceiver(this, closeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Parent access button
        Button parentAccessButton = findViewById(R.id.parentAccessButton);
        // The dialog chain starts here: lockout check, then PIN pad, then server check, then mode
        // override.
        parentAccessButton.setOnClickListener(v -> showParentAccessDialog());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disable the DnD that Quiet Time enabled when leaving blocked screen
        disableDoNotDisturb();
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus also drops while a dialog from this activity is showing; that is no escape, so
        // the screen is not relaunched then.
        if (hasFocus) {
            hideSystemUI();
        } else {
            // AGGRESSIVE ANTI-ESCAPE: Bring activity back to front if lost focus
            if (!isIntentionallyClosing && (shownDialog == null || !shownDialog.isShowing())) {
                Log.d("BlockedActivity", "Lost focus - relaunching to prevent escape");
                bringBackToFront();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Additional anti-escape: Bring back if pausing (home button, etc)
        if (!isIntentionallyClosing) {
            Log.d("BlockedActivity", "onPause - relaunching to prevent escape");
            bringBackToFront();
        }
    }

    /**
     * The relaunch decision rests on stored state, not on this screen's own reason. For example,
     * once an override saves "free_time", the next focus loss finishes the screen instead of
     * relaunching it.
     */
    private void bringBackToFront() {
        if (isIntentionallyClosing) {
            return; // Don't relaunch if we're closing intentionally
        }

        // Check if we should still be blocked before relaunching
        SharedPreferences prefs = getSharedPreferences("DravotraPrefs", MODE_PRIVATE);
        // A missing value defaults to "", which is not quiet time, so the screen finishes rather
        // than relaunching.
        String currentMode = prefs.getString("current_mode", "");

        if (!"quiet_time".equals(currentMode)) {
            // Mode is no longer quiet_time - don't relaunch
            Log.d("BlockedActivity", "Mode changed to " + currentMode + " - not relaunching");
            // Marked as closing before finish() so the onPause that follows does not re-enter this
            // method.
            isIntentionallyClosing = true;
            finish();
            return;
        }

        // Bring this activity back to front
        Intent intent = new Intent(this, BlockedActivity.class);
        // CLEAR_TOP plus SINGLE_TOP reuse a running instance at the top instead of stacking
        // copies. The intent carries no "reason" extra, so any fresh instance it creates shows the
        // generic text.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode lets a swipe show the bars only briefly; the layout flags keep the
        // content from resizing when they appear.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    private void enableDoNotDisturb() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Check if we have permission
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            Log.w("BlockedActivity", "DnD permission not granted - requesting");
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Don't start activity here - just log it
            return;
        }

        // Guards against the platform rejecting the filter change, so a failure is logged and the
        // lock screen still comes up.
        try {
            // Set Do Not Disturb mode (allows alarms only)
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
            Log.d("BlockedActivity", "Do Not Disturb enabled for Quiet Time (alarms allowed)");
        } catch (Exception e) {
            Log.e("BlockedActivity", "Failed to enable DnD: " + e.getMessage());
        }
    }

    private void disableDoNotDisturb() {
        // Only Quiet Time enables DnD here, so for any other reason the user's own setting stays.
        if (!"quiet_time".equals(getIntent().getStringExtra("reason"))) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Without access there is nothing to restore, so it does nothing and logs nothing.
        if (notificationManager.isNotificationPolicyAccessGranted()) {
            try {
                // Restore normal notification mode
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                Log.d("BlockedActivity", "Do Not Disturb disabled");
            } catch (Exception e) {
                Log.e("BlockedActivity", "Failed to disable DnD: " + e.getMessage());
            }
        }
    }

    private void showParentAccessDialog() {
        SharedPreferences prefs = getSharedPreferences("DravotraPrefs", MODE_PRIVATE);
        String childId = prefs.getString("child_id", null);

        // Without a stored child the server calls have no child to act on, so the PIN pad never
        // opens.
        if (childId == null) {
            Toast.makeText(this, "Device not configured with child", Toast.LENGTH_SHORT).show();
            return;
        }

        // Check if PIN entry is locked
        long lockedUntil = prefs.getLong("pin_locked_until", 0);
        // The lockout end time comes from an earlier failed check. For example, 90 seconds left
        // gives 90000 / 60000 = 1.5, rounded up to "2 minute(s)".
        if (System.currentTimeMillis() < lockedUntil) {
            int minutesLeft = (int) Math.ceil((lockedUntil - System.currentTimeMillis()) / 60000.0);
            // Stored in shownDialog so this message box does not count as an escape in
            // onWindowFocusChanged.
            shownDialog = new AlertDialog.Builder(this)
                .setTitle("PIN Locked")
                .setMessage("Too many incorrect attempts.\nCheck your email to unlock, or wait " + minutesLeft + " minute(s).")
                .setPositiveButton("OK", null)
                .show();
            return;
        }

        // Inflate custom PIN entry layout
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the dialog becomes its container through setView.
        View dialogView = inflater.inflate(R.layout.dialog_pin_entry, null);

        // Reset PIN state
        enteredPin = new StringBuilder();

        // Get references to UI elements
        pinDots[0] = dialogView.findViewById(R.id.pinDot1);
        // Slot order follows the dot order in the layout; updatePinDots fills slots from index 0
        // upward.
        pinDots[1] = dialogView.findViewById(R.id.pinDot2);
        pinDots[2] = dialogView.findViewById(R.id.pinDot3);
        pinDots[3] = dialogView.findViewById(R.id.pinDot4);
        pinDots[4] = dialogView.findViewById(R.id.pinDot5);
        pinDots[5] = dialogView.findViewById(R.id.pinDot6);
        pinDotsContainer = dialogView.findViewById(R.id.pinDotsContainer);
        pinErrorText = dialogView.findViewById(R.id.pinErrorText);
        submitButton = dialogView.findViewById(R.id.btnSubmit);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Not cancelable, so only the Cancel button, a correct PIN or a lockout closes the pad;
        // tapping outside or pressing back does not.
        builder.setCancelable(false);

        AlertDialog pinDialog = builder.create();

        // Setup number pad buttons
        int[] numberButtonIds = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
                                  R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

        // Button ids are listed so that index i is digit i, so the list order must match the
        // digits.
        for (int i = 0; i < 10; i++) {
            final int digit = i;
            View btn = dialogView.findViewById(numberButtonIds[i]);
            btn.setOnClickListener(v -> onPinDigitPressed(digit));
        }

        // Backspace button
        View btnBackspace = dialogView.findViewById(R.id.btnBackspace);
        btnBackspace.setOnClickListener(v -> onBackspacePressed());

        // Submit button
        submitButton.setOnClickListener(v -> {
            // Repeats the button's enabled rule because the listener would still run if the button
            // were somehow clicked while disabled.
            if (enteredPin.length() >= 4 && !isVerifyingPin) {
                onPinSubmit(pinDialog, childId);
            }
        });

        // Cancel button
        View btnCancel = dialogView.findViewById(R.id.btnCancel);
        // Leaves the typed digits in place, but the next open starts with a new empty builder
        // anyway.
        btnCancel.setOnClickListener(v -> pinDialog.dismiss());

        // Initialize dot display
        updatePinDots();
        // Both helpers read the fields set above, so they must run after those lookups.
        updateSubmitButton();

        pinDialog.show();
        // Recorded so focus loss while the pad is up is not treated as an escape.
        shownDialog = pinDialog;
    }

    private void onPinDigitPressed(int digit) {
        // The cap keeps the length within the six dots; the busy check stops edits while a check
        // is in flight.
        if (enteredPin.length() >= 6 || isVerifyingPin) return;

        enteredPin.append(digit);
        updatePinDots();
        updateSubmitButton();

        // Hide any previous error
        if (pinErrorText != null) {
            // Typing a new digit clears the last failure message.
            pinErrorText.setVisibility(View.GONE);
        }
    }

    private void onBackspacePressed() {
        if (enteredPin.length() > 0 && !isVerifyingPin) {
            // Removes only the last digit; an empty PIN is left as it is.
            enteredPin.deleteCharAt(enteredPin.length() - 1);
            updatePinDots();
            updateSubmitButton();
        }
    }

    /**
     * Fills dots by position. For example, three digits gives filled dots 0–2 and empty dots 3–5.
     */
    private void updatePinDots() {
        for (int i = 0; i < 6; i++) {
            if (pinDots[i] != null) {
                if (i < enteredPin.length()) {
                    pinDots[i].setBackgroundResource(R.drawable.pin_dot_filled);
                } else {
                    pinDots[i].setBackgroundResource(R.drawable.pin_dot_empty);
                }
            }
        }
    }

    private void updateSubmitButton() {
        if (submitButton != null) {
            // Enabled only for 4 to 6 digits when no check is running; the lower alpha marks the
            // disabled state.
            boolean enabled = enteredPin.length() >= 4 && !isVerifyingPin;
            submitButton.setEnabled(enabled);
            submitButton.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    private void onPinSubmit(AlertDialog dialog, String childId) {
        String pin = enteredPin.toString();
        // The busy flag is set before the request starts so extra taps during the network round
        // trip are ignored.
        isVerifyingPin = true;
        updateSubmitButton();
        if (submitButton != null) {
            submitButton.setText("...");
        }

        // Both callback methods are invoked on the UI thread by verifyParentPinWithCallback, so
        // touching views inside them is allowed.
        verifyParentPinWithCallback(pin, childId, new PinVerifyCallback() {
            @Override
            public void onSuccess() {
                isVerifyingPin = false;
                dialog.dismiss();
                // The PIN pad is dismissed first, then the mode dialog replaces it as shownDialog.
                showModeSelectionDialog(childId);
            }

            @Override
            public void onFailure(String errorMessage, boolean locked, int attemptsRemaining) {
                isVerifyingPin = false;
                runOnUiThread(() -> {
                    if (submitButton != null) {
                        // Puts back the label that was swapped for "..." while the check ran.
                        submitButton.setText("\u2713");
                    }
                    updateSubmitButton();

                    // On a server lockout the pad closes; the stored lockout time blocks reopening
                    // it until it expires.
                    if (locked) {
                        dialog.dismiss();
                        shownDialog = new AlertDialog.Builder(BlockedActivity.this)
                            .setTitle("PIN Locked")
                            .setMessage("Too many incorrect attempts.\nCheck your email to unlock.")
                            .setPositiveButton("OK", null)
                            .show();
                    } else {
                        // Show error on dialog
                        showPinError(errorMessage, attemptsRemaining);
                        // Shake the dots
                        shakePinDots();
                        // Clear PIN for retry
                        clearEnteredPin();
                    }
                });
            }
        });
    }

    private void showPinError(String message, int attemptsRemaining) {
        if (pinErrorText != null) {
            String fullMessage = message;
            // The count is shown only at 1 or 2 remaining. For example, 2 appends " - 2 attempt(s)
            // remaining"; -1 (unknown) or 3 shows the server message alone.
            if (attemptsRemaining > 0 && attemptsRemaining <= 2) {
                fullMessage += " - " + attemptsRemaining + " attempt(s) remaining";
            }
            pinErrorText.setText(fullMessage);
            pinErrorText.setVisibility(View.VISIBLE);
        }
    }

    private void shakePinDots() {
        if (pinDotsContainer != null) {
            // Reuses the platform slide-in animation at 100 ms, reversed three times, to make a
            // back-and-forth shake.
            android.view.animation.Animation shake = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            shake.setDuration(100);
            shake.setRepeatMode(android.view.animation.Animation.REVERSE);
            shake.setRepeatCount(3);
            pinDotsContainer.startAnimation(shake);
        }
    }

    private void clearEnteredPin() {
        // A new builder replaces the old one, matching how showParentAccessDialog resets it.
        enteredPin = new StringBuilder();
        updatePinDots();
        updateSubmitButton();
    }

    // Callback interface for PIN verification
    private interface PinVerifyCallback {
        /**
         * Called after a 200 reply, once any stored lockout has been cleared.
         */
        void onSuccess();
        /**
         * locked means a lockout time has been stored; attemptsRemaining is -1 when the server did
         * not send a count or the request failed.
         */
        void onFailure(String errorMessage, boolean locked, int attemptsRemaining);
    }

    /**
     * Reads the device token on the calling thread, then does all network work on a new thread and
     * hands each result back through runOnUiThread.
     */
    private void verifyParentPinWithCallback(String pin, String childId, PinVerifyCallback callback) {
        SharedPreferences prefs = getSharedPreferences("DravotraPrefs", MODE_PRIVATE);
        String deviceToken = prefs.getString("device_token", "");

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(API_BASE_URL + "/parent/verify-pin");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + deviceToken);
                conn.setDoOutput(true);
                // A stalled server ends in the catch, so the dialog does not stay blocked.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject json = new JSONObject();
                json.put("pin", pin);
                json.put("child_id", childId);

                OutputStream os = conn.getOutputStream();
                // getBytes uses the platform default charset, which is UTF-8 on Android, matching
                // the JSON content type.
                os.write(json.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();

                // Only status 200 counts as success; any other status is read as a JSON error
                // body.
                if (responseCode == 200) {
                    // Success - clear any lockout
                    prefs.edit().remove("pin_locked_until").apply();
                    runOnUiThread(() -> callback.onSuccess());
                } else {
                    // Read error response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // A body that is not JSON throws here and ends in the catch, so the user sees
                    // "Network error".
                    JSONObject errorJson = new JSONObject(response.toString());
                    String errorMessage = errorJson.optString("error", "PIN verification failed");
                    boolean isLocked = errorJson.optBoolean("locked", false);
                    int attemptsRemaining = errorJson.optInt("attempts_remaining", -1);

                    if (isLocked) {
                        // Store lockout time
                        long lockoutSeconds = errorJson.optLong("lockout_seconds", 900);
                        long lockedUntil = System.currentTimeMillis() + (lockoutSeconds * 1000);
                        prefs.edit().putLong("pin_locked_until", lockedUntil).apply();
                    }

                    // The lockout is saved before the callback runs, so reopening the pad right
                    // away already sees it.
                    runOnUiThread(() -> callback.onFailure(errorMessage, isLocked, attemptsRemaining));
                }

                conn.disconnect();

            } catch (Exception e) {
                Log.e("BlockedActivity", "Error verifying PIN: " + e.getMessage());
                // Connection, timeout, stream and JSON failures all arrive here as an unlocked
                // failure with an unknown count, so the user can simply retry.
                runOnUiThread(() -> callback.onFailure("Network error", false, -1));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    private void showModeSelectionDialog(String childId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Mode Override");
        builder.setMessage("Choose the mode and duration:");

        // Create layout with spinners
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Padding is in pixels, not dp, so the visible spacing varies with screen density.
        layout.setPadding(50, 40, 50, 40);

        // Mode spinner
        android.widget.TextView modeLabel = new android.widget.TextView(this);
        modeLabel.setText("Mode:");
        modeLabel.setTextSize(16);
        layout.addView(modeLabel);

        android.widget.Spinner modeSpinner = new android.widget.Spinner(this);
        // The order of these labels must match the position switch in the Apply handler.
        String[] modes = {"Free Time", "Focused Mode", "Quiet Time"};
        android.widget.ArrayAdapter<String> modeAdapter = new android.widget.ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, modes);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(modeAdapter);
        layout.addView(modeSpinner);

        // Duration spinner
        android.widget.TextView durationLabel = new android.widget.TextView(this);
        durationLabel.setText("Duration:");
        durationLabel.setTextSize(16);
        durationLabel.setPadding(0, 30, 0, 0);
        layout.addView(durationLabel);

        android.widget.Spinner durationSpinner = new android.widget.Spinner(this);
        String[] durations = {"15 minutes", "30 minutes", "1 hour", "2 hours", "Until scheduled change"};
        android.widget.ArrayAdapter<String> durationAdapter = new android.widget.ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, durations);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(durationAdapter);
        layout.addView(durationSpinner);

        builder.setView(layout);

        builder.setPositiveButton("Apply", (dialog, which) -> {
            int modePos = modeSpinner.getSelectedItemPosition();
            String mode;
            // Maps spinner positions to the mode strings that are both sent to the server and
            // stored locally.
            switch (modePos) {
                case 0: mode = "free_time"; break;
                case 1: mode = "focused"; break;
                case 2: mode = "quiet_time"; break;
                default: mode = "";
            }

            int durationPos = durationSpinner.getSelectedItemPosition();
            int durationMinutes;
            switch (durationPos) {
                case 0: durationMinutes = 15; break;
                case 1: durationMinutes = 30; break;
                case 2: durationMinutes = 60; break;
                case 3: durationMinutes = 120; break;
                // Both -1 and the default 0 leave duration_minutes out of the request, because
                // only positive values are sent.
                case 4: durationMinutes = -1; break; // Until scheduled change
                default: durationMinutes = 0;
            }

            createQuickOverride(childId, mode, durationMinutes);
        });

        builder.setNegativeButton("Cancel", null);
        // Stored so focus loss while choosing a mode is not treated as an escape.
        shownDialog = builder.show();
    }

    private void createQuickOverride(String childId, String mode, int durationMinutes) {
        SharedPreferences prefs = getSharedPreferences("DravotraPrefs", MODE_PRIVATE);
        String deviceToken = prefs.getString("device_token", "");

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // childId is placed into the path as it is, so a value containing "/" or spaces
                // would change the URL.
                String endpoint = API_BASE_URL + "/children/" + childId + "/mode/temporary";
                URL url = new URL(endpoint);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + deviceToken);
                conn.setDoOutput(true);

                JSONObject json = new JSONObject();
                json.put("mode", mode);
                // For example, "Focused Mode" for 30 minutes sends
                // {"mode":"focused","duration_minutes":30}; "Until scheduled change" sends only
                // the mode.
                if (durationMinutes > 0) {
                    json.put("duration_minutes", durationMinutes);
                }

                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Mode override applied successfully!", Toast.LENGTH_SHORT).show();

                        // Store the chosen mode; for quiet_time the launcher opened below brings
                        // the blocked screen back
                        SharedPreferences.Editor editor = prefs.edit();
                        // bringBackToFront reads this value, so a mode other than quiet time lets
                        // the screen finish instead of relaunching.
                        editor.putString("current_mode", mode);
                        editor.apply();
                        Log.d("BlockedActivity", "Updated current_mode to " + mode + " in SharedPreferences");

                        // Tell launcher to refresh its mode status
                        Intent refreshIntent = new Intent("REFRESH_MODE_STATUS");
                        // Sent as a plain action broadcast so the launcher can reload its mode
                        // display.
                        sendBroadcast(refreshIntent);

                        // Short delay before returning to the launcher
                        new android.os.Handler().postDelayed(() -> {
                            // Navigate to DRAVOTRA Launcher (home screen)
                            Intent intent = new Intent(this, DravotraLauncherActivity.class);
                            // The launcher is opened first, then the flag is set before finish()
                            // in the same callback, so the resulting pause does not relaunch this
                            // screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            isIntentionallyClosing = true;
                            finish();
                        }, 1000);
                    });
                } else {
                    // Any status other than 200 ends here; the body's "error" field, if present,
                    // becomes the toast text.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject errorJson = new JSONObject(response.toString());
                    String errorMsg = errorJson.optString("error", "Failed to apply mode override");

                    runOnUiThread(() -> {
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    });
                }

                conn.disconnect();

            } catch (Exception e) {
                Log.e("BlockedActivity", "Error creating override: " + e.getMessage());
                runOnUiThread(() -> {
                    // Any exception's message is shown as is, which may be null for some
                    // exceptions.
                    Toast.makeText(this, "Network error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Not calling super leaves the back button with no effect, so only the close broadcast or a
     * mode change through the parent flow ends the screen.
     */
    @Override
    public void onBackPressed() {
        // Back button is blocked completely
        // To unlock, use parent access button
    }
}
