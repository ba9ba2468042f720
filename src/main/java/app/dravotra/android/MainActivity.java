/*
 * Runs the app's entry screen. It registers the device with a code, shows either the setup view or
 * the status view, walks the user through seven system permissions, and lets a parent override the
 * mode after a PIN check. On launch, a configured device whose stored current_mode is quiet_time
 * or focused goes straight to the blocked or focused screen, unless the intent carries
 * show_settings. Registration, PIN verification and mode overrides each post JSON on a new thread
 * to paths under API_BASE_URL, then return to the UI thread through runOnUiThread. The private
 * preferences file links these flows, and the permission wizard keeps its place in
 * currentPermissionStep.
 */
package app.dravotra.android;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Sent as client_version in the registration payload so the server learns which client build
     * registered.
     */
    private static final String CLIENT_VERSION = "2.11.0";
    /**
     * Every read and write in this activity goes through this one private preferences file, so the
     * keys below and the literal keys such as current_mode, child_id and pin_locked_until all
     * share it.
     */
    private static final String PREFS_NAME = "DravotraPrefs";
    private static final String PREF_API_URL = "api_url";
    private static final String PREF_DEVICE_TOKEN = "device_token";
    private static final String PREF_DEVICE_NAME = "device_name";
    /**
     * Written true only after a successful registration; onCreate uses it to choose between the
     * setup view and the main view, and whether a mode redirect applies.
     */
    private static final String PREF_CONFIGURED = "configured";

    // Permission request codes
    private static final int REQUEST_CODE_ENABLE_ADMIN = 1;
    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell the device admin,
     * location and notification prompts apart; each must stay distinct.
     */
    private static final int REQUEST_CODE_LOCATION = 2;
    private static final int REQUEST_CODE_NOTIFICATIONS = 3;

    /**
     * The registration widgets reuse views whose ids name an API URL and a device token, so these
     * fields do not match their layout ids.
     */
    private EditText registrationCodeInput;
    private TextView deviceNameText;
    private Button registerButton;
    private Button startServiceButton;
    private Button checkUpdatesButton;
    private Button checkPermissionsButton;
    private Button parentAccessButton;
    private Button viewDashboardButton;
    private TextView statusText;
    private View setupView;
    private View mainView;
    /**
     * Both are set in onCreate before any listener can run, and the wizard and status checks use
     * them to test and request device admin.
     */
    private DevicePolicyManager devicePolicyManager;
    private ComponentName deviceAdminComponent;

    // Base URL for the API
    private static final String API_BASE_URL = System.getProperty("dravotra.api_base_url", "https://api.kidmode.example/v1");



    // Parent access PIN entry
    private StringBuilder enteredPin = new StringBuilder();
    /**
     * Sizes pinDots and caps how many digits onPinDigitPressed accepts; submission already opens
     * at four digits, so valid entries are four to six digits long.
     */
    private static final int PIN_LENGTH = 6;
    /**
     * Rebound to the views of each newly inflated PIN dialog, so the display helpers always act on
     * the latest dialog; entries stay null until the first dialog is shown, hence the null checks.
     */
    private View[] pinDots = new View[PIN_LENGTH];
    private LinearLayout pinDotsContainer;
    private TextView pinErrorText;
    private Button pinSubmitButton;
    /**
     * True while a PIN request is in flight; digit, backspace and submit handlers all ignore input
     * while it is set, so the PIN cannot change or be sent twice mid-request.
     */
    private boolean isVerifyingPin = false;

    // Permission wizard
    private int currentPermissionStep = 0;
    /**
     * The order here is the step order: checkNextPermission's switch cases 0 to 6 test the same
     * permissions in the same order, and the dialog title uses the array length as the total, so
     * the two must change together.
     */
    private static final String[] PERMISSION_STEPS = {
        "Device Admin",
        "Accessibility Service (Kiosk Enforcement)",
        "Usage Access (App Detection)",
        "Display Over Other Apps (Blocking Screen)",
        "Do Not Disturb Access",
        "Location (for Weather)",
        "Battery Optimization Exemption"
    };

    /**
     * Ordering matters: the mode redirect runs before any listener is attached, because a redirect
     * finishes the activity and returns early, leaving the rest of setup undone.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize components
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        deviceAdminComponent = new ComponentName(this, DravotraDeviceAdminReceiver.class);

        // Initialize views
        registrationCodeInput = findViewById(R.id.apiUrlInput); // Reusing for registration code
        registerButton = findViewById(R.id.saveButton); // Reusing for register
        startServiceButton = findViewById(R.id.startServiceButton);
        checkUpdatesButton = findViewById(R.id.checkUpdatesButton);
        checkPermissionsButton = findViewById(R.id.checkPermissionsButton);
        parentAccessButton = findViewById(R.id.parentAccessButton);
        viewDashboardButton = findViewById(R.id.viewDashboardButton);
        statusText = findViewById(R.id.statusText);
        deviceNameText = findViewById(R.id.deviceTokenInput);
        setupView = findViewById(R.id.setupView);
        mainView = findViewById(R.id.mainView);

        // Update hint text
        registrationCodeInput.setHint("Enter Registration Code");
        deviceNameText.setVisibility(View.GONE);
        registerButton.setText("Register Device");

        // Load saved configuration
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean configured = prefs.getBoolean(PREF_CONFIGURED, false);
        // show_settings lets a caller open this screen as settings even while a locked mode is
        // stored, bypassing the redirect below.
        boolean showSettings = getIntent().getBooleanExtra("show_settings", false);

        // Check locked mode and redirect if needed (unless user opened settings)
        if (configured && !showSettings) {
            // The fallback free_time matches neither branch, so a device with no stored mode stays
            // on this screen.
            String mode = prefs.getString("current_mode", "free_time");
            if ("quiet_time".equals(mode)) {
                Intent intent = new Intent(this, BlockedActivity.class);
                intent.putExtra("reason", "quiet_time");
                startActivity(intent);
                finish();
                return;
            } else if ("focused".equals(mode)) {
                // When no dashboard URL has been stored, the focused screen opens the fixed
                // default instead.
                String dashboardUrl = prefs.getString("dashboard_url", "https://dashboard.kidmode.example");
                Intent intent = new Intent(this, FocusedActivity.class);
                intent.putExtra("dashboard_url", dashboardUrl);
                startActivity(intent);
                finish();
                return;
            }
        }

        // Listeners below are attached in both cases, since the buttons of both views live in the
        // same layout and only visibility changes.
        if (configured) {
            showMainView();
            updateStatus();
        } else {
            showSetupView();
        }

        // Register button listener
        registerButton.setOnClickListener(v -> registerDevice());

        // Start service button
        startServiceButton.setOnClickListener(v -> startMonitoringService());

        // Check updates button
        checkUpdatesButton.setOnClickListener(v -> checkForUpdates());

        // Check permissions button
        checkPermissionsButton.setOnClickListener(v -> startPermissionWizard());

        // Parent access button
        parentAccessButton.setOnClickListener(v -> showParentAccessDialog());

        // View dashboard button
        viewDashboardButton.setOnClickListener(v -> openDashboard());

        // Request notification permission for Android 13+
        requestNotificationPermissionIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume because permissions and the service may have changed while the
        // user was in a settings screen.
        updateStatus();

        // Continue permission wizard if we're mid-flow
        if (currentPermissionStep > 0 && currentPermissionStep < PERMISSION_STEPS.length) {
            // Check if current permission was granted
            new Handler().postDelayed(() -> {
                currentPermissionStep++;
                checkNextPermission();
            }, 500);
        }
    }

    private void showSetupView() {
        setupView.setVisibility(View.VISIBLE);
        mainView.setVisibility(View.GONE);
    }

    private void showMainView() {
        setupView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
    }

    /**
     * Validates the code on the UI thread, then does the network call on a new thread. Success
     * stores the credentials and switches to the main view; any failure re-enables the button so
     * the user can retry.
     */
    private void registerDevice() {
        // Input is normalised before checking, so " ab12 " is sent as "AB12" and a blank entry is
        // rejected below.
        String code = registrationCodeInput.getText().toString().trim().toUpperCase();

        if (code.isEmpty()) {
            Toast.makeText(this, "Please enter registration code", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disable button during request
        registerButton.setEnabled(false);
        registerButton.setText("Registering...");

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Call API to register device
                String registerEndpoint = API_BASE_URL + "/devices/register";
                URL url = new URL(registerEndpoint);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Both timeouts are fifteen seconds, so a stalled server ends in the catch block
                // and the button comes back instead of staying on "Registering...".
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // Get device info
                String androidVersion = Build.VERSION.RELEASE;
                String systemDeviceName = getSystemDeviceName();
                // May be null; org.json's put with a null value leaves the key out rather than
                // sending an empty name.
                String systemUsername = getSystemUsername();

                // Create JSON payload
                JSONObject jsonPayload = new JSONObject();
                jsonPayload.put("code", code);
                jsonPayload.put("os_version", androidVersion);
                jsonPayload.put("client_version", CLIENT_VERSION);
                jsonPayload.put("system_device_name", systemDeviceName);
                jsonPayload.put("system_username", systemUsername);

                // Write request body
                OutputStream os = conn.getOutputStream();
                os.write(jsonPayload.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();

                // Only 200 counts as success here; any other status, including other 2xx codes, is
                // read from the error stream as a failure.
                if (responseCode == 200) {
                    // Read success response
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream())
                    );
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // Parse JSON response
                    JSONObject responseJson = new JSONObject(response.toString());
                    // getString throws if any of these three fields is missing, which sends the
                    // flow to the outer catch with nothing saved, so a partial response never
                    // marks the device configured.
                    String deviceToken = responseJson.getString("device_token");
                    String deviceName = responseJson.getString("device_name");
                    String apiCheckUrl = responseJson.getString("api_check_url");

                    // Save to SharedPreferences
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    // All four values go into one editor, so the configured flag and the token it
                    // depends on are applied together.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(PREF_API_URL, apiCheckUrl);
                    editor.putString(PREF_DEVICE_TOKEN, deviceToken);
                    editor.putString(PREF_DEVICE_NAME, deviceName);
                    editor.putBoolean(PREF_CONFIGURED, true);
                    editor.apply();

                    // Success! Show main view and start monitoring
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "Registered as: " + deviceName,
                            Toast.LENGTH_LONG).show();
                        showMainView();
                        // Starting monitoring immediately also shows the restart toast and
                        // refreshes the status once the delayed start runs.
                        startMonitoringService();
                    });

                } else {
                    // Read error response
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream())
                    );
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // The fallback order is: the server's error field if the body is JSON;
                    // otherwise, if parsing fails, a message with the status code, for example
                    // "Registration failed (HTTP 500)".
                    String errorMsg = "Registration failed";
                    try {
                        JSONObject errorJson = new JSONObject(response.toString());
                        errorMsg = errorJson.optString("error", errorMsg);
                    } catch (Exception e) {
                        errorMsg = "Registration failed (HTTP " + responseCode + ")";
                    }

                    final String finalErrorMsg = errorMsg;
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, finalErrorMsg, Toast.LENGTH_LONG).show();
                        registerButton.setEnabled(true);
                        registerButton.setText("Register Device");
                    });
                }

                conn.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "Error: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
                    registerButton.setEnabled(true);
                    registerButton.setText("Register Device");
                });
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Also starts the update watchdog on every call, so pressing the button re-arms both services.
     */
    private void startMonitoringService() {
        // The update watchdog receives the Check for Updates broadcast, as it does after a boot.
        startService(new Intent(this, UpdateWatchdogService.class));
        Intent serviceIntent = new Intent(this, MonitoringService.class);

        // Stop existing service if running
        stopService(serviceIntent);

        // Start service after a short delay to ensure cleanup
        new Handler().postDelayed(() -> {
            startService(serviceIntent);
            Toast.makeText(this, "Monitoring service restarted", Toast.LENGTH_SHORT).show();
            // Refreshed after the start so the service row reflects the new state.
            updateStatus();
        }, 500);
    }

    /**
     * Does no checking itself; it only sends the broadcast, and the toast reports that a check was
     * requested, not its result.
     */
    private void checkForUpdates() {
        Toast.makeText(this, "Checking for updates...", Toast.LENGTH_SHORT).show();

        // Trigger immediate update check via broadcast
        Intent intent = new Intent("app.dravotra.android.CHECK_UPDATES");
        sendBroadcast(intent);
    }

    /**
     * Rebuilds the whole status text from live system checks each time. It holds no cached state,
     * so it is safe to call from resume, results and the service restart.
     */
    private void updateStatus() {
        boolean serviceRunning = isServiceRunning(MonitoringService.class);
        boolean deviceAdminActive = devicePolicyManager != null &&
                                    devicePolicyManager.isAdminActive(deviceAdminComponent);
        boolean accessibilityEnabled = isAccessibilityServiceEnabled();

        // Check remaining permissions
        boolean usageAccessGranted = hasUsageStatsPermission();
        boolean overlayGranted = Settings.canDrawOverlays(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean dndGranted = notificationManager.isNotificationPolicyAccessGranted();
        boolean locationGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean batteryExempted = powerManager.isIgnoringBatteryOptimizations(getPackageName());

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The fallback "Unknown" is not one of the known keys, so getModeDisplayName returns it
        // unchanged.
        String mode = prefs.getString("current_mode", "Unknown");

        // Count total permissions (7 core permissions)
        int totalPermissions = 7;
        int enabledCount = 0;
        if (deviceAdminActive) enabledCount++;
        if (serviceRunning) enabledCount++;
        if (accessibilityEnabled) enabledCount++;
        if (usageAccessGranted) enabledCount++;
        if (overlayGranted) enabledCount++;
        if (dndGranted) enabledCount++;
        if (batteryExempted) enabledCount++;

        StringBuilder status = new StringBuilder();
        status.append(String.format("Permissions: %d/%d enabled\n\n", enabledCount, totalPermissions));
        status.append("Service: ").append(serviceRunning ? "✅" : "❌").append("\n");
        status.append("Device Admin: ").append(deviceAdminActive ? "✅" : "❌").append("\n");
        status.append("Kiosk Enforcement: ").append(accessibilityEnabled ? "✅" : "❌").append("\n");
        status.append("App Detection: ").append(usageAccessGranted ? "✅" : "❌").append("\n");
        status.append("Screen Overlay: ").append(overlayGranted ? "✅" : "❌").append("\n");
        status.append("Do Not Disturb: ").append(dndGranted ? "✅" : "❌").append("\n");
        status.append("Battery Exempt: ").append(batteryExempted ? "✅" : "❌").append("\n");
        status.append("\nCurrent Mode: ").append(getModeDisplayName(mode));

        statusText.setText(status.toString());
    }

    /**
     * Maps stored mode keys to labels; any other value, including an unrecognised server mode, is
     * shown as the raw key.
     */
    private String getModeDisplayName(String mode) {
        switch (mode) {
            case "free_time":
                return "Free Time";
            case "focused":
                return "Focused Mode";
            case "quiet_time":
                return "Quiet Time";
            default:
                return mode;
        }
    }

    /**
     * The result comes back through onActivityResult with REQUEST_CODE_ENABLE_ADMIN; the
     * explanation text is shown by the system admin prompt.
     */
    private void requestDeviceAdmin() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Dravotra needs Device Admin permission to lock the device during Quiet Time mode.");
        startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
    }

    /**
     * Asks for coarse and fine location in one prompt; the result handler only inspects the first
     * entry, the coarse permission.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        }, REQUEST_CODE_LOCATION);
    }

    /**
     * The notification permission only exists as a runtime permission from API 33, so older
     * devices skip this; it is also skipped when already granted, so repeated launches do not
     * re-prompt.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_CODE_NOTIFICATIONS
                );
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ENABLE_ADMIN) {
            // Only RESULT_OK counts as enabled; backing out of the system prompt lands in the else
            // branch.
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "Device Admin enabled successfully", Toast.LENGTH_SHORT).show();
                updateStatus();
            } else {
                Toast.makeText(this, "Device Admin is required for Quiet Time mode", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_LOCATION) {
            // An empty grantResults array, which can occur when the request is interrupted, is
            // treated as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Location access enabled for weather widget", Toast.LENGTH_SHORT).show();
                updateStatus();
            } else {
                Toast.makeText(this, "Location access is needed for the weather widget in dashboard",
                        Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_CODE_NOTIFICATIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Notification permission granted - you'll receive update notifications",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Notification permission denied - you may miss important updates",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The settings screen gives no result back, so the wizard only moves on through onResume after
     * the user returns.
     */
    private void openAccessibilitySettings() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivity(intent);
        Toast.makeText(this, "Please enable 'Dravotra' in Accessibility settings", Toast.LENGTH_LONG).show();
    }

    /**
     * The secure setting holds enabled services as a colon-separated list of package/class
     * entries. The method matches this app's entry case-insensitively and treats a null setting as
     * none enabled.
     */
    private boolean isAccessibilityServiceEnabled() {
        // Builds the package/class form stored in the setting, for example a package p and class
        // p.K give "p/p.K".
        String service = getPackageName() + "/" + KioskAccessibilityService.class.getCanonicalName();
        String enabledServices = Settings.Secure.getString(
            getContentResolver(),
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        );

        if (enabledServices == null) return false;

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabledServices);

        while (splitter.hasNext()) {
            String componentName = splitter.next();
            if (componentName.equalsIgnoreCase(service)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by fully qualified class name against the running-service list the activity manager
     * returns, so only a name match counts as running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * In focused mode, back returns to the focused screen instead of leaving it; in every other
     * mode, back behaves normally.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String mode = prefs.getString("current_mode", "");
        if ("focused".equals(mode)) {
            String dashboardUrl = prefs.getString("dashboard_url", "https://dashboard.kidmode.example");
            Intent intent = new Intent(this, FocusedActivity.class);
            intent.putExtra("dashboard_url", dashboardUrl);
            // CLEAR_TOP with SINGLE_TOP reuses an existing focused screen in the task and removes
            // anything above it, rather than stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    // ==================== PERMISSION WIZARD ====================

    private void startPermissionWizard() {
        // Always restarts from step 0, so tapping the button re-walks every permission and quickly
        // passes the ones already granted.
        currentPermissionStep = 0;
        checkNextPermission();
    }

    /**
     * Tests the current step. A granted step advances and recurses, so at most seven nested calls
     * pass granted steps in one go. A missing permission shows a dialog and returns, leaving the
     * step unchanged until Skip, onResume or another call moves it on.
     */
    private void checkNextPermission() {
        // Reached when the index passes the last step, whether each step was granted or skipped.
        if (currentPermissionStep >= PERMISSION_STEPS.length) {
            // All permissions checked
            Toast.makeText(this, "✅ All permissions enabled!", Toast.LENGTH_LONG).show();
            updateStatus();
            return;
        }

        // Read before the switch so the dialog can name the step being requested.
        String stepName = PERMISSION_STEPS[currentPermissionStep];
        boolean granted = false;

        switch (currentPermissionStep) {
            case 0: // Device Admin
                // Not resumed from onResume, since that only resumes steps above zero; the user
                // re-runs the wizard or taps Skip to move past it.
                granted = devicePolicyManager.isAdminActive(deviceAdminComponent);
                if (!granted) {
                    showPermissionDialog(stepName,
                            "Required for Quiet Time device locking",
                            () -> requestDeviceAdmin());
                    return;
                }
                break;

            case 1: // Accessibility Service
                granted = isAccessibilityServiceEnabled();
                if (!granted) {
                    showPermissionDialog(stepName,
                            "Required to enforce Focused Mode and Quiet Time kiosk",
                            () -> openAccessibilitySettings());
                    return;
                }
                break;

            case 2: // Usage Access
                granted = hasUsageStatsPermission();
                if (!granted) {
                    showPermissionDialog(stepName,
                            "Required to detect which apps are being used",
                            () -> openUsageAccessSettings());
                    return;
                }
                break;

            case 3: // Display Over Other Apps
                granted = Settings.canDrawOverlays(this);
                if (!granted) {
                    showPermissionDialog(stepName,
                            "Required to show blocking screen over other apps",
                            () -> openDisplayOverAppsSettings());
                    return;
                }
                break;

            case 4: // Do Not Disturb
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                granted = nm.isNotificationPolicyAccessGranted();
                if (!granted) {
                    showPermissionDialog(stepName,
                            "Required to silence notifications during Quiet Time",
                            () -> openDoNotDisturbSettings());
                    return;
                }
                break;

            case 5: // Location
                granted = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    showPermissionDialog(stepName,
                            "Optional: Allows dashboard to show local weather",
                            () -> requestLocationPermission());
                    return;
                }
                break;

            case 6: // Battery Optimization
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                granted = pm.isIgnoringBatteryOptimizations(getPackageName());
                if (!granted) {
                    showPermissionDialog(stepName,
                            "Prevents Android from killing the service",
                            () -> requestBatteryOptimizationExemption());
                    return;
                }
                break;
        }

        // Permission granted, move to next
        if (granted) {
            currentPermissionStep++;
            checkNextPermission();
        }
    }

    /**
     * The title numbers steps from one: step index 2 shows "Permission 3 of 7". The dialog cannot
     * be cancelled, so the user must choose OK to act or Skip to advance.
     */
    private void showPermissionDialog(String name, String description, Runnable onClickAction) {
        new AlertDialog.Builder(this)
            .setTitle(String.format("Permission %d of %d", currentPermissionStep + 1, PERMISSION_STEPS.length))
            .setMessage(name + "\n\n" + description + "\n\nTap OK to open settings.")
            .setPositiveButton("OK", (dialog, which) -> onClickAction.run())
            .setNegativeButton("Skip", (dialog, which) -> {
                currentPermissionStep++;
                checkNextPermission();
            })
            .setCancelable(false)
            .show();
    }

    // ==================== PERMISSION HELPERS ====================

    private boolean hasUsageStatsPermission() {
        // Reads the usage-stats app op for this app's own uid without throwing. Only MODE_ALLOWED
        // counts, so a default or ignored mode reads as not granted.
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    private void openUsageAccessSettings() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        startActivity(intent);
    }

    private void openDisplayOverAppsSettings() {
        // The package URI opens the overlay setting for this app directly instead of the general
        // list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private void openDoNotDisturbSettings() {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivity(intent);
    }

    private void requestBatteryOptimizationExemption() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // This action shows a direct prompt for this app's package rather than the general battery
        // list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    // ==================== DEVICE INFO HELPERS ====================

    /**
     * Get the human-readable device name (e.g., "Pixel 9", "Galaxy S24")
     */
    private String getSystemDeviceName() {
        // Any failure reading the setting, or a blank value, falls through to the manufacturer and
        // model fallback below.
        try {
            // Try to get device name from Settings.Global (Android 7.1+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                String deviceName = Settings.Global.getString(
                    getContentResolver(),
                    Settings.Global.DEVICE_NAME
                );
                if (deviceName != null && !deviceName.trim().isEmpty()) {
                    return deviceName;
                }
            }
        } catch (Exception e) {
            // Fall back to manufacturer + model
        }

        // Fallback: Manufacturer + Model
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Capitalises only the first letter of the manufacturer: "vendor" with model "M1" becomes
        // "Vendor M1". An empty manufacturer skips the substring calls, which would otherwise
        // fail.
        if (manufacturer != null && manufacturer.length() > 0) {
            return manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Get the system username
     * Returns null if unavailable
     */
    private String getSystemUsername() {
        // Any exception or blank name gives null, and registration then omits the username field.
        try {
            UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                String userName = userManager.getUserName();
                if (userName != null && !userName.trim().isEmpty()) {
                    return userName;
                }
            }
        } catch (Exception e) {
            // UserManager not available or permission denied
        }
        return null;
    }

    // ==================== DASHBOARD ====================

    private void openDashboard() {
        // A device without a stored child_id has no dashboard to open, so the method stops with a
        // toast.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String childId = prefs.getString("child_id", null);

        if (childId == null) {
            Toast.makeText(this, "Dashboard not available (device not linked to child)", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dashboard path is the fixed base with the stored child id appended, and it opens in
        // the focused screen without closing this one.
        String dashboardUrl = "https://dashboard.kidmode.example/child/" + childId;
        Intent intent = new Intent(this, FocusedActivity.class);
        intent.putExtra("dashboard_url", dashboardUrl);
        startActivity(intent);
    }

    // ==================== PARENT ACCESS ====================

    /**
     * Show PIN entry dialog for parent access
     */
    private void showParentAccessDialog() {
        // Checks the linked child and any active lockout before building the keypad, so a locked
        // device never sees the PIN pad.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String childId = prefs.getString("child_id", null);

        if (childId == null) {
            Toast.makeText(this, "Device not configured with child", Toast.LENGTH_SHORT).show();
            return;
        }

        // Check if locked out
        long lockedUntil = prefs.getLong("pin_locked_until", 0);
        // pin_locked_until is a wall-clock time in milliseconds, written when the server reports a
        // lockout and cleared on a correct PIN; the default 0 means not locked.
        if (System.currentTimeMillis() < lockedUntil) {
            // Minutes are rounded up, so 61 seconds left shows as 2 minutes and even 1 second left
            // shows as 1.
            int minutesLeft = (int) Math.ceil((lockedUntil - System.currentTimeMillis()) / 60000.0);
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("PIN Locked")
                    .setMessage("Too many incorrect attempts.\nCheck your email to unlock, or wait " + minutesLeft + " minute(s).")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Reset PIN entry state
        enteredPin = new StringBuilder();

        // Inflate the custom dialog layout
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pin_entry, null);

        // Initialize views
        pinDots[0] = dialogView.findViewById(R.id.pinDot1);
        pinDots[1] = dialogView.findViewById(R.id.pinDot2);
        pinDots[2] = dialogView.findViewById(R.id.pinDot3);
        pinDots[3] = dialogView.findViewById(R.id.pinDot4);
        pinDots[4] = dialogView.findViewById(R.id.pinDot5);
        pinDots[5] = dialogView.findViewById(R.id.pinDot6);
        pinDotsContainer = dialogView.findViewById(R.id.pinDotsContainer);
        pinErrorText = dialogView.findViewById(R.id.pinErrorText);
        pinSubmitButton = dialogView.findViewById(R.id.btnSubmit);

        // Create dialog
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        androidx.appcompat.app.AlertDialog dialog = dialogBuilder.create();

        // Set up number button listeners
        int[] numberButtonIds = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
                                  R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        // The index doubles as the digit, which relies on the id array being ordered btn0 to btn9.
        for (int i = 0; i < numberButtonIds.length; i++) {
            final int number = i;
            dialogView.findViewById(numberButtonIds[i]).setOnClickListener(v -> onPinDigitPressed(number));
        }

        // Backspace
        dialogView.findViewById(R.id.btnBackspace).setOnClickListener(v -> onPinBackspacePressed());

        // Submit
        pinSubmitButton.setOnClickListener(v -> {
            // Repeats the enabled-state rule as a guard, so a tap cannot submit fewer than four
            // digits or start a second request.
            if (enteredPin.length() >= 4 && !isVerifyingPin) {
                onPinSubmit(dialog, childId);
            }
        });

        // Cancel
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        // Reset display
        updatePinDotsDisplay();
        updatePinSubmitButton();

        dialog.show();
    }

    /**
     * Rejects a seventh digit and any input during verification, then refreshes the dots and
     * submit state and hides a previous error.
     */
    private void onPinDigitPressed(int digit) {
        if (enteredPin.length() >= PIN_LENGTH || isVerifyingPin) return;

        enteredPin.append(digit);
        updatePinDotsDisplay();
        updatePinSubmitButton();

        // Hide error text when typing
        if (pinErrorText != null) {
            pinErrorText.setVisibility(View.GONE);
        }
    }

    private void onPinBackspacePressed() {
        // Ignored when the buffer is empty, so the call below never receives index -1.
        if (enteredPin.length() == 0 || isVerifyingPin) return;

        enteredPin.deleteCharAt(enteredPin.length() - 1);
        updatePinDotsDisplay();
        updatePinSubmitButton();
    }

    /**
     * Fills one dot per entered digit: three digits fill dots 0 to 2 and leave 3 to 5 empty.
     */
    private void updatePinDotsDisplay() {
        for (int i = 0; i < PIN_LENGTH; i++) {
            if (pinDots[i] != null) {
                if (i < enteredPin.length()) {
                    pinDots[i].setBackgroundResource(R.drawable.pin_dot_filled);
                } else {
                    pinDots[i].setBackgroundResource(R.drawable.pin_dot_empty);
                }
            }
        }
    }

    private void updatePinSubmitButton() {
        if (pinSubmitButton != null) {
            // Enabled at four to six digits while no request is pending; the lowered alpha is the
            // only visual cue of the disabled state.
            boolean enabled = enteredPin.length() >= 4 && !isVerifyingPin;
            pinSubmitButton.setEnabled(enabled);
            pinSubmitButton.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    /**
     * Locks input before the request so digits cannot change the PIN while it is being checked. On
     * success it closes the keypad and opens mode selection; on failure it restores the button and
     * either shows the lockout or clears the entry for another try.
     */
    private void onPinSubmit(androidx.appcompat.app.AlertDialog dialog, String childId) {
        isVerifyingPin = true;
        updatePinSubmitButton();
        if (pinSubmitButton != null) {
            pinSubmitButton.setText("...");
        }

        // Verify PIN with server
        verifyParentPinWithCallback(enteredPin.toString(), childId, new PinVerifyCallback() {
            @Override
            public void onSuccess() {
                // Both callbacks already arrive on the UI thread, so dialogs can be touched
                // directly here.
                isVerifyingPin = false;
                dialog.dismiss();
                showModeSelectionDialog(childId);
            }

            @Override
            public void onFailure(String message, boolean isLocked, int attemptsRemaining) {
                isVerifyingPin = false;
                runOnUiThread(() -> {
                    if (pinSubmitButton != null) {
                        // Restores the label replaced by "..." at submit.
                        pinSubmitButton.setText("✓");
                    }
                    updatePinSubmitButton();

                    if (isLocked) {
                        // A lockout closes the keypad, since further entry is refused until the
                        // stored time passes.
                        dialog.dismiss();
                        new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this)
                                .setTitle("PIN Locked")
                                .setMessage("Too many incorrect attempts.\nCheck your email to unlock.")
                                .setPositiveButton("OK", null)
                                .show();
                    } else {
                        showPinError(message, attemptsRemaining);
                        shakePinDotsAnimation();
                        // Clearing after the error lets the next attempt start from an empty pad;
                        // the error stays visible until the next digit is typed.
                        clearPinEntry();
                    }
                });
            }
        });
    }

    private void showPinError(String message, int attemptsRemaining) {
        if (pinErrorText != null) {
            String errorMsg = message;
            // The count is appended only for one or two attempts left; the -1 used when the server
            // omits it, and larger counts, show the message alone. For example, 2 gives "message -
            // 2 attempt(s) remaining".
            if (attemptsRemaining > 0 && attemptsRemaining <= 2) {
                errorMsg += " - " + attemptsRemaining + " attempt(s) remaining";
            }
            pinErrorText.setText(errorMsg);
            pinErrorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the platform slide-in animation, shortened to 100 ms and played back and forth three
     * extra times on the dot row.
     */
    private void shakePinDotsAnimation() {
        if (pinDotsContainer != null) {
            Animation shake = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            // Create a simple shake effect using repeated horizontal translation
            shake.setDuration(100);
            shake.setRepeatMode(Animation.REVERSE);
            shake.setRepeatCount(3);
            pinDotsContainer.startAnimation(shake);
        }
    }

    private void clearPinEntry() {
        enteredPin = new StringBuilder();
        updatePinDotsDisplay();
        updatePinSubmitButton();
    }

    /**
     * verifyParentPinWithCallback calls exactly one of these per request, always on the UI thread.
     */
    private interface PinVerifyCallback {
        void onSuccess();
        void onFailure(String message, boolean isLocked, int attemptsRemaining);
    }

    /**
     * The token is read on the calling thread and sent as a bearer header. A 200 clears any stored
     * lockout; other statuses are parsed for the error, lock flag and attempts left; any exception
     * is reported as a network error that is not locked.
     */
    private void verifyParentPinWithCallback(String pin, String childId, PinVerifyCallback callback) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String deviceToken = prefs.getString(PREF_DEVICE_TOKEN, "");

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String verifyEndpoint = API_BASE_URL + "/parent/verify-pin";
                URL url = new URL(verifyEndpoint);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + deviceToken);
                conn.setDoOutput(true);
                // A stalled server ends in the catch, so the PIN dialog does not stay blocked.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject jsonPayload = new JSONObject();
                jsonPayload.put("pin", pin);
                jsonPayload.put("child_id", childId);

                OutputStream os = conn.getOutputStream();
                os.write(jsonPayload.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {
                    // Success - clear any lockout
                    prefs.edit().remove("pin_locked_until").apply();
                    runOnUiThread(() -> callback.onSuccess());
                } else {
                    // Failed - parse error
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream())
                    );
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // A non-JSON error body throws here, which the catch reports as "Network
                    // error" rather than a wrong PIN.
                    JSONObject errorJson = new JSONObject(response.toString());
                    String errorMsg = errorJson.optString("error", "PIN verification failed");
                    boolean isLocked = errorJson.optBoolean("locked", false);
                    int attemptsRemaining = errorJson.optInt("attempts_remaining", -1);

                    // Handle lockout - save locked until time
                    if (isLocked) {
                        // The server's lockout_seconds defaults to 900 when absent, so the stored
                        // time is now plus 900,000 ms, fifteen minutes, which
                        // showParentAccessDialog later checks.
                        long lockoutMillis = errorJson.optLong("lockout_seconds", 900L) * 1000L;
                        prefs.edit().putLong("pin_locked_until",
                                System.currentTimeMillis() + lockoutMillis).apply();
                    }

                    runOnUiThread(() -> callback.onFailure(errorMsg, isLocked, attemptsRemaining));
                }

                conn.disconnect();

            } catch (Exception e) {
                runOnUiThread(() -> callback.onFailure("Network error", false, -1));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Builds the dialog in code. The spinner arrays and the switch cases in the Apply handler rely
     * on the same positions, so reordering either array means updating its switch.
     */
    private void showModeSelectionDialog(String childId) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Select Mode Override");
        builder.setMessage("Choose the mode and duration:");

        // Create layout with spinners
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so the spacing varies with screen density.
        layout.setPadding(50, 40, 50, 40);

        // Mode spinner
        TextView modeLabel = new TextView(this);
        modeLabel.setText("Mode:");
        modeLabel.setTextSize(16);
        layout.addView(modeLabel);

        Spinner modeSpinner = new Spinner(this);
        String[] modes = {"Free Time", "Focused Mode", "Quiet Time"};
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, modes);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(modeAdapter);
        layout.addView(modeSpinner);

        // Duration spinner
        TextView durationLabel = new TextView(this);
        durationLabel.setText("Duration:");
        durationLabel.setTextSize(16);
        durationLabel.setPadding(0, 30, 0, 0);
        layout.addView(durationLabel);

        Spinner durationSpinner = new Spinner(this);
        String[] durations = {"15 minutes", "30 minutes", "1 hour", "2 hours", "Until scheduled change"};
        ArrayAdapter<String> durationAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, durations);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(durationAdapter);
        layout.addView(durationSpinner);

        builder.setView(layout);

        // Turns spinner positions into the server's mode key and a minute count; for example,
        // positions 2 and 2 send quiet_time for 60 minutes.
        builder.setPositiveButton("Apply", (dialog, which) -> {
            String selectedMode;
            switch (modeSpinner.getSelectedItemPosition()) {
                case 0:
                    selectedMode = "free_time";
                    break;
                case 1:
                    selectedMode = "focused";
                    break;
                case 2:
                    selectedMode = "quiet_time";
                    break;
                default:
                    selectedMode = "";
            }

            int durationMinutes;
            switch (durationSpinner.getSelectedItemPosition()) {
                case 0:
                    durationMinutes = 15;
                    break;
                case 1:
                    durationMinutes = 30;
                    break;
                case 2:
                    durationMinutes = 60;
                    break;
                case 3:
                    durationMinutes = 120;
                    break;
                case 4:
                    // -1 is the value the server receives for no fixed duration, and the success
                    // toast checks for it.
                    durationMinutes = -1; // Until scheduled change
                    break;
                default:
                    durationMinutes = 0;
            }

            createQuickOverride(childId, selectedMode, durationMinutes);
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Posts the override with the device token as bearer and reports the outcome by toast. It does
     * not write current_mode, so this screen's stored mode only changes through other code.
     */
    private void createQuickOverride(String childId, String mode, int durationMinutes) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String deviceToken = prefs.getString(PREF_DEVICE_TOKEN, "");

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String apiEndpoint = API_BASE_URL + "/children/" + childId + "/mode/temporary";
                URL url = new URL(apiEndpoint);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + deviceToken);
                conn.setDoOutput(true);

                JSONObject jsonPayload = new JSONObject();
                jsonPayload.put("mode", mode);
                jsonPayload.put("duration_minutes", durationMinutes);

                OutputStream os = conn.getOutputStream();
                os.write(jsonPayload.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();

                // Both 200 and 201 count as applied, unlike registration, which accepts only 200.
                if (responseCode == 200 || responseCode == 201) {
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream())
                    );
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    runOnUiThread(() -> {
                        // -1 shows "until next scheduled change"; any other value is shown in
                        // minutes, for example "for 30 minutes".
                        String durationText = durationMinutes == -1 ? "until next scheduled change" : "for " + durationMinutes + " minutes";
                        Toast.makeText(MainActivity.this,
                            "Mode override applied " + durationText,
                            Toast.LENGTH_LONG).show();
                        Toast.makeText(MainActivity.this,
                            "Mode will update within 30 seconds",
                            Toast.LENGTH_SHORT).show();
                    });
                } else {
                    // Read error response body
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream())
                    );
                    StringBuilder errorResponse = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        errorResponse.append(line);
                    }
                    reader.close();

                    // The error body is read but not shown; the user gets one generic retry
                    // message whatever the status.
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this,
                            "Failed to apply override. Please try again.",
                            Toast.LENGTH_LONG).show();
                    });
                }

            } catch (Exception e) {
                // Network and JSON failures surface as "Error: " plus the exception message.
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this,
                        "Error: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
                });
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
}
