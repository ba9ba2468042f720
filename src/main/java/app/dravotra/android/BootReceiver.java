/*
 * Starts the app's long-running services when the device finishes booting or when this app is
 * replaced by an update. On boot it also runs a one-off update check on a background thread. That
 * check reads the server base URL and device id from the shared preferences file, asks the version
 * endpoint whether a newer build exists, and reports the answer to the log endpoint. The update
 * check only logs and reports its result. The two service starts never wait for it or depend on
 * its outcome.
 */
package app.dravotra.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * BootReceiver - Starts necessary services on device boot and checks for updates
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "DravotraBootReceiver";
    /**
     * The same preferences file name is read by the accessibility service, so the "api_url",
     * "device_id" and mode keys are shared between the two.
     */
    private static final String PREFS_NAME = "DravotraPrefs";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "BootReceiver received action: " + action);

        // On boot the check is only handed to a new thread, so both service starts run immediately
        // after it without waiting for the network.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d(TAG, "Device booted - checking for updates before starting services");

            // Check for updates in background
            checkForUpdatesAsync(context);

            // Start Update Watchdog service
            startUpdateWatchdog(context);

            // Start MonitoringService
            startMonitoringService(context);

        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // App was updated - start services
            Log.d(TAG, "App updated - restarting services");
            // After an app update only the services are restarted; no update check runs on this
            // path.
            startUpdateWatchdog(context);
            startMonitoringService(context);
        }
    }

    /**
     * Check for updates in background thread
     */
    private void checkForUpdatesAsync(Context context) {
        // Network I/O cannot run on the main thread, where onReceive is called, so the whole check
        // runs on a plain thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                Log.d(TAG, "Boot update check starting...");

                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // An unset key yields the empty default, which ends the check before any network
                // call.
                String apiUrl = prefs.getString("api_url", "");
                // An empty device id is passed on as-is; logToServer then drops every report
                // without sending it.
                String deviceId = prefs.getString("device_id", "");

                if (apiUrl.isEmpty()) {
                    Log.d(TAG, "API URL not configured, skipping boot update check");
                    return;
                }

                // Get current version
                String currentVersion;
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
                    currentVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "Could not get current version: " + e.getMessage());
                    return;
                }

                // Build version check URL
                String versionUrl = apiUrl.replace("/client/status", "") + "/client/version?platform=android&current_version=" + currentVersion;
                Log.d(TAG, "Checking: " + versionUrl);

                // Make HTTP GET request
                URL url = new URL(versionUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Connecting and reading are each limited to 10 seconds, so an unreachable server
                // ends the thread instead of blocking it.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();
                Log.d(TAG, "Response code: " + responseCode);

                // Only status 200 is parsed; every other code, including other 2xx codes, is
                // reported to the server as an error.
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine strips line breaks, which does not matter for parsing the JSON
                    // body.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject jsonResponse = new JSONObject(response.toString());
                    // A missing or non-boolean "update_available" counts as no update, and a
                    // missing "latest_version" is logged as an empty string.
                    boolean updateAvailable = jsonResponse.optBoolean("update_available", false);
                    String latestVersion = jsonResponse.optString("latest_version", "");

                    Log.d(TAG, "Update available: " + updateAvailable + ", Latest: " + latestVersion);

                    if (updateAvailable) {
                        Log.d(TAG, "Update found on boot! v" + latestVersion);
                        // Log update availability to server
                        logToServer(context, deviceId, "INFO", "Boot: Update v" + latestVersion + " available");
                    } else {
                        Log.d(TAG, "No update available on boot");
                        logToServer(context, deviceId, "DEBUG", "Boot: No update available");
                    }
                } else {
                    Log.e(TAG, "HTTP error during boot update check: " + responseCode);
                    logToServer(context, deviceId, "ERROR", "Boot: HTTP error " + responseCode);
                }

                connection.disconnect();

            } catch (Exception e) {
                Log.e(TAG, "Error during boot update check: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // The finally block also releases the connection when the code returns early or
                // throws partway through.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Start Update Watchdog service
     */
    private void startUpdateWatchdog(Context context) {
        // Failures are caught here so that a refused start of this service does not stop the
        // MonitoringService start that follows.
        try {
            Intent watchdogIntent = new Intent(context, UpdateWatchdogService.class);
            // From Android 8.0 a background receiver must use startForegroundService, and the
            // started service is then required to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(watchdogIntent);
            } else {
                context.startService(watchdogIntent);
            }
            Log.d(TAG, "UpdateWatchdogService started on boot");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start UpdateWatchdogService: " + e.getMessage());
        }
    }

    /**
     * Start MonitoringService
     */
    private void startMonitoringService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, MonitoringService.class);

            // Same version split as the watchdog start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }

            Log.d(TAG, "MonitoringService start command sent successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start MonitoringService: " + e.getMessage());
        }
    }

    /**
     * Log message to server (async)
     */
    private void logToServer(Context context, String deviceId, String level, String message) {
        // With no device id the report is dropped before any thread is created.
        if (deviceId == null || deviceId.isEmpty()) {
            return;
        }

        // Run HTTP request in background thread
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // The base URL is read again here rather than passed in, so a report uses whatever
                // is stored at the moment it runs.
                String apiUrl = prefs.getString("api_url", "");

                if (apiUrl.isEmpty()) {
                    return;
                }

                // Build log endpoint URL from client/status URL
                String logUrl = apiUrl.replace("/client/status", "") + "/client/log";

                JSONObject payload = new JSONObject();
                payload.put("device_id", deviceId);
                payload.put("level", level);
                payload.put("message", message);

                URL url = new URL(logUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // Reports use shorter 5-second timeouts than the version check.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                OutputStream os = connection.getOutputStream();
                // The JSON body is sent as UTF-8. Calling getResponseCode afterwards is what
                // completes the request.
                os.write(payload.toString().getBytes("UTF-8"));

                int responseCode = connection.getResponseCode();
                // A status other than 200 is ignored silently.
                if (responseCode == 200) {
                    Log.d(TAG, "Logged to server: " + message);
                }

                connection.disconnect();

            } catch (Exception e) {
                // Report failures are logged at debug level only and are never retried.
                Log.d(TAG, "Could not log to server: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }
}
