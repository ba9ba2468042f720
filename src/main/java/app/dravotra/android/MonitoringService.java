/*
 * Keeps a foreground service running that polls the server on a fixed cycle and applies what it
 * returns. onCreate shows the ongoing notification and posts checkRunnable on the main looper.
 * Each round hands checkStatus and then sendPendingWebsiteUsage to a single background thread, so
 * the two calls and successive rounds run one after another and never overlap. checkStatus writes
 * the server's answer into the shared DravotraPrefs file and, when the mode differs from the
 * stored one, posts onModeChanged back to the main thread, which sends broadcasts and starts the
 * screen for the new mode.
 */
package app.dravotra.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MonitoringService - keeps the device in the mode the parent set.
 *
 * At start and every 30 seconds it reads the client status from the stored api_url, stores the
 * mode, child, device and app lists it returns, enforces a mode change and sends the website
 * usage that FocusedActivity left pending.
 */
public class MonitoringService extends Service {
    private static final String TAG = "MonitoringService";
    private static final String PREFS_NAME = "DravotraPrefs";
    private static final String CHANNEL_ID = "dravotra_monitoring";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * The gap between the start of one round and the posting of the next; a slow round does not
     * delay scheduling, so rounds can queue on the executor.
     */
    private static final long CHECK_INTERVAL_MS = 30000;

    private Handler mainHandler;
    /**
     * One worker thread runs the network calls in submission order, which keeps each round's
     * status check ahead of its usage upload.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // run() itself executes on the main looper, so the blocking HTTP work is handed off
            // here instead of running on the UI thread.
            backgroundExecutor.execute(() -> {
                checkStatus();
                sendPendingWebsiteUsage();
            });
            // Re-posting itself turns the runnable into a repeating loop; removeCallbacks in
            // onDestroy is the only thing that ends it.
            mainHandler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "MonitoringService created");
        mainHandler = new Handler(Looper.getMainLooper());
        // The service is started as a foreground service before the first round is scheduled.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Posted rather than called directly, so the first round starts only after onCreate
        // returns.
        mainHandler.post(checkRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it; the intent is not read because all
        // setup happens in onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs before shutdown, so a pending runnable cannot hand work to an executor that has
        // already shut down, which would throw RejectedExecutionException.
        mainHandler.removeCallbacks(checkRunnable);
        // shutdown lets a round that is already queued finish but accepts no new ones.
        backgroundExecutor.shutdown();
        Log.d(TAG, "MonitoringService destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        // Notification channels exist from API 26 on, and the channel must be created before the
        // foreground notification refers to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Device monitoring",
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Dravotra")
                .setContentText("Keeping this device in the family's mode")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .build();
    }

    /**
     * Runs on the background thread. Any status but 200, and any error, keeps what is stored.
     */
    private void checkStatus() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String apiUrl = prefs.getString("api_url", "");
        String deviceToken = prefs.getString("device_token", "");

        // Without both an endpoint and a token the device counts as unregistered, and nothing is
        // requested or changed.
        if (apiUrl.isEmpty() || deviceToken.isEmpty()) {
            Log.d(TAG, "Device not registered, skipping status check");
            return;
        }

        try {
            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + deviceToken);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            int responseCode = conn.getResponseCode();
            // Only a 200 response is parsed; on any other code the stored values stay as they are.
            if (responseCode == 200) {
                JSONObject status = new JSONObject(readBody(conn));
                String previousMode = prefs.getString("current_mode", "");
                // Falling back to the stored mode means a response without "mode" does not count
                // as a change; for example, with "focused" stored and no "mode" in the reply, mode
                // stays "focused".
                String mode = status.optString("mode", previousMode);

                // A null value removes the key, so a field the server leaves out is not stored.
                prefs.edit()
                        .putString("current_mode", mode)
                        .putString("child_id", status.optString("child_id", null))
                        .putString("device_id", status.optString("device_id", null))
                        .putString("dashboard_url", status.optString("dashboard_url", null))
                        .putStringSet("allowed_apps", toSet(status.optJSONArray("allowed_apps")))
                        .putStringSet("blocked_apps", toSet(status.optJSONArray("blocked_apps")))
                        .apply();

                // On the first successful check the stored mode is "", so any mode the server
                // returns, such as "free_time", fires onModeChanged once.
                if (!mode.equals(previousMode)) {
                    Log.d(TAG, "Mode changed: " + previousMode + " -> " + mode);
                    // previousMode and mode are locals captured for the main-thread call; the
                    // preferences are already updated when it runs.
                    mainHandler.post(() -> onModeChanged(previousMode, mode));
                }
            } else {
                Log.w(TAG, "Status check failed: HTTP " + responseCode);
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Status check error: " + e.getMessage());
        }
    }

    private void onModeChanged(String previousMode, String mode) {
        // Every change refreshes the mode display first, then closes the screen that belongs to
        // the mode being left.
        sendAppBroadcast("REFRESH_MODE_STATUS");
        // Only quiet_time and focused own a screen; leaving any other mode sends just the refresh.
        if ("quiet_time".equals(previousMode)) {
            sendAppBroadcast("CLOSE_BLOCKED_SCREEN");
        } else if ("focused".equals(previousMode)) {
            sendAppBroadcast("CLOSE_FOCUSED_MODE");
        }

        // Entering quiet_time shows BlockedActivity and then locks the screen if the device admin
        // is active.
        if ("quiet_time".equals(mode)) {
            Intent intent = new Intent(this, BlockedActivity.class);
            intent.putExtra("reason", "quiet_time");
            // A service has no activity task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            // lockNow throws a SecurityException when the admin is not active, so the check keeps
            // a missing permission from ending the call.
            if (devicePolicyManager.isAdminActive(new ComponentName(this, DravotraDeviceAdminReceiver.class))) {
                devicePolicyManager.lockNow();
            }
        } else if ("focused".equals(mode)) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // The fallback applies when the server left out dashboard_url, because checkStatus
            // then removes the key.
            String dashboardUrl = prefs.getString("dashboard_url", "https://dashboard.kidmode.example");
            Intent intent = new Intent(this, FocusedActivity.class);
            intent.putExtra("dashboard_url", dashboardUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * The app's receivers are not exported, so the broadcast is addressed to this package.
     */
    private void sendAppBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Runs on the background thread. The pending list is cleared only when the server took it.
     */
    private void sendPendingWebsiteUsage() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String apiUrl = prefs.getString("api_url", "");
        String deviceToken = prefs.getString("device_token", "");

        try {
            // The pending list is stored as a JSON array string; unparsable text goes to the catch
            // and stays stored, so the next round retries it.
            JSONArray usage = new JSONArray(prefs.getString("pending_website_usage", "[]"));
            // Nothing is sent when no endpoint is set or when the list is empty.
            if (apiUrl.isEmpty() || usage.length() == 0) {
                return;
            }

            URL url = new URL(apiUrl.replace("/client/status", "") + "/client/website-usage");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + deviceToken);
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            JSONObject payload = new JSONObject();
            payload.put("usage", usage);

            OutputStream os = conn.getOutputStream();
            // The JSON body is written as bytes in the platform default charset, which is UTF-8 on
            // Android.
            os.write(payload.toString().getBytes());
            os.flush();
            os.close();

            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                // On any other code, or on an exception, the list stays stored and is sent again
                // on the next round.
                prefs.edit().remove("pending_website_usage").apply();
                Log.d(TAG, "Website usage sent: " + usage.length() + " domains");
            } else {
                Log.w(TAG, "Website usage upload failed: HTTP " + responseCode);
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Website usage upload error: " + e.getMessage());
        }
    }

    /**
     * Lines are joined without separators, which is harmless for a JSON body.
     */
    private static String readBody(HttpURLConnection conn) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        return response.toString();
    }

    /**
     * A missing array yields an empty set, so an omitted list clears the stored one; duplicate
     * entries collapse to one.
     */
    private static Set<String> toSet(JSONArray array) {
        Set<String> set = new HashSet<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                set.add(array.optString(i));
            }
        }
        return set;
    }
}
