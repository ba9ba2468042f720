/*
 * Watches for a newer client version from a foreground service. onCreate creates the updates
 * channel, starts in the foreground with an ongoing notification, registers a receiver for
 * CHECK_UPDATES and runs one check right away. Each check runs on a new thread, builds the version
 * endpoint from the stored api_url and the installed versionName, and posts a separate,
 * dismissible notification when the server reports an update. The two notifications share one
 * channel but use different IDs.
 */
package app.dravotra.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * UpdateWatchdogService - checks for a newer client version at start and whenever the
 * CHECK_UPDATES broadcast arrives, and posts a notification when one exists.
 */
public class UpdateWatchdogService extends Service {
    private static final String TAG = "UpdateWatchdog";
    private static final String PREFS_NAME = "DravotraPrefs";
    /**
     * Broadcasts with this action trigger a check; the receiver is not exported, so other apps
     * cannot send them to it.
     */
    private static final String ACTION_CHECK_UPDATES = "app.dravotra.android.CHECK_UPDATES";
    private static final String CHANNEL_ID = "dravotra_updates";
    private static final int NOTIFICATION_ID = 1002;
    /**
     * A separate ID keeps the update notice from replacing the foreground notification; a later
     * update notice replaces an earlier one.
     */
    private static final int UPDATE_NOTIFICATION_ID = 1003;

    private BroadcastReceiver checkUpdatesReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before startForeground posts a notification on it on API 26 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Updates",
                    NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        startForeground(NOTIFICATION_ID, buildNotification("Watching for updates", true));

        // The receiver only starts a check; the network work runs off the main thread inside
        // checkForUpdates.
        checkUpdatesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Update check requested");
                checkForUpdates();
            }
        };
        ContextCompat.registerReceiver(this, checkUpdatesReceiver,
                new IntentFilter(ACTION_CHECK_UPDATES), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The first check runs at creation, so no broadcast is needed for it.
        checkForUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard covers the case where the receiver was never set.
        if (checkUpdatesReceiver != null) {
            unregisterReceiver(checkUpdatesReceiver);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(String text, boolean ongoing) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Dravotra")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(ongoing)
                .build();
    }

    /**
     * Runs the check on its own thread. Without an api_url, on a status other than 200 or on an
     * error it only logs.
     */
    private void checkForUpdates() {
        // A new thread for each request means that several broadcasts in quick succession can run
        // checks in parallel.
        new Thread(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String apiUrl = prefs.getString("api_url", "");
                if (apiUrl.isEmpty()) {
                    Log.d(TAG, "API URL not configured, skipping update check");
                    return;
                }

                String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                String versionUrl = apiUrl.replace("/client/status", "")
                        + "/client/version?platform=android&current_version=" + currentVersion;

                HttpURLConnection connection = (HttpURLConnection) new URL(versionUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject jsonResponse = new JSONObject(response.toString());
                    // A missing or non-boolean field reads as false, so no notification is posted.
                    boolean updateAvailable = jsonResponse.optBoolean("update_available", false);
                    String latestVersion = jsonResponse.optString("latest_version", "");

                    if (updateAvailable) {
                        Log.d(TAG, "Update available: v" + latestVersion);
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The notice is not ongoing, so the user can dismiss it, unlike the
                        // foreground notification.
                        notificationManager.notify(UPDATE_NOTIFICATION_ID,
                                buildNotification("Update v" + latestVersion + " available", false));
                    } else {
                        Log.d(TAG, "No update available (current " + currentVersion + ")");
                    }
                } else {
                    Log.e(TAG, "HTTP error during update check: " + responseCode);
                }
                connection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Error during update check: " + e.getMessage());
            }
        }).start();
    }
}
