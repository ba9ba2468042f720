/*
 * Runs a full-screen activity that can show over the lock screen, with one WebView that shows a
 * dashboard page and, on request, outside websites filtered by allow and block rule lists. The
 * dashboard page drives it through a JavaScript bridge: postMessage updates the rules, asks for
 * navigation, returns to the dashboard or launches apps, and both postMessage and
 * getInstalledPackages act only while the WebView's current page shares the dashboard URL's host.
 * Each navigation request passes through isUrlAllowed and trackWebsiteUsage before the load is
 * posted to the main thread. A 30-second main-thread loop adds the per-domain seconds to a pending
 * JSON list in shared preferences. Debug log uploads and the dashboard URL lookup each run on a
 * new background thread with five-second timeouts.
 */
package app.dravotra.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Main Focused Mode Activity
 *
 * Uses a single WebView for the entire app experience:
 * - Dashboard: loads the user's dashboard URL
 * - Browsing: navigates the SAME WebView to allowed/blocked websites when requested
 * - System UI hidden except a floating back button overlay
 *
 * Browsing mode is triggered by two paths:
 *   1. JS postMessage from dashboard (browseUrl/navigate actions)
 *   2. The "browse_url" intent extra
 */
public class FocusedActivity extends AppCompatActivity {

    private static final String TAG = "FocusedActivity";
    /**
     * One preferences file holds every stored value this activity uses: device_token, api_url,
     * dashboard_url, pending_website_usage and allowed_websites.
     */
    private static final String PREFS_NAME = "DravotraPrefs";
    /**
     * Read once when the class loads, from a JVM system property if one is set and otherwise from
     * the built-in default. uploadDebugLog appends /client/logs to it.
     */
    private static final String API_BASE_URL = System.getProperty("dravotra.api_base_url", "https://api.focusapp.example/v1");
    /**
     * Period of the usage flush loop, so stored usage can lag real time by up to 30 seconds until
     * stopWebsiteTracking does its final flush.
     */
    private static final int WEBSITE_TRACKING_INTERVAL_MS = 30000;

    /**
     * The same WebView shows both the dashboard and browsed sites, so its current page decides
     * whether the bridge answers.
     */
    private WebView webView;
    /**
     * Shown when a website is loaded through the browse paths and hidden again by
     * returnToDashboard.
     */
    private FloatingActionButton backButton;
    private BroadcastReceiver screenStateReceiver;
    private BroadcastReceiver closeReceiver;

    /**
     * Set by fetchDashboardUrlAndLoad or, on a browse_url launch, from preferences. loadDashboard
     * needs it non-null, and isDashboardPage answers false while it is null.
     */
    private String dashboardUrl;
    /**
     * Sent as the bearer token on both network calls. While it is null, uploadDebugLog sends
     * nothing.
     */
    private String deviceToken;

    // Browsing mode
    private boolean isBrowsingMode = false;
    private String currentBrowsingUrl = null;
    // The page the WebView last started to load; only the dashboard may use the native bridge.
    private volatile String currentPageUrl = null;
    /**
     * Any value other than "free_time" behaves as focused mode: a URL then needs a matching
     * allowed rule.
     */
    private String websiteFilterMode = "focused"; // "focused" | "free_time"
    /**
     * Each entry is "domain" or "domain|path", where the path may contain * wildcards (see
     * matchesRule). Both lists are replaced by updateRules and read by isUrlAllowed while holding
     * the activity's lock.
     */
    private List<String> allowedDomains = new ArrayList<>();
    private List<String> blockedDomains = new ArrayList<>();
    private android.os.Handler mainHandler;

    // Geolocation permission request
    private static final int LOCATION_PERMISSION_REQUEST = 100;
    /**
     * Holds the WebView's pending location prompt between requestPermissions and
     * onRequestPermissionsResult. A newer prompt overwrites an older one, so only the latest is
     * answered.
     */
    private android.webkit.GeolocationPermissions.Callback geolocationCallback;
    private String geolocationOrigin;

    // Website time tracking
    private android.os.Handler websiteTrackingHandler;
    /**
     * Reposts itself after each flush, forming the periodic loop that stopWebsiteTracking cancels.
     */
    private Runnable websiteTrackingRunnable;
    private String currentWebsiteDomain = null;
    /**
     * Start time in milliseconds of the interval now being timed. A value of 0 means no domain is
     * being timed.
     */
    private long websiteStartTime = 0;
    /**
     * Whole seconds per domain gathered since the last successful flush; for example,
     * {"example.org": 45} after 45 seconds on one site.
     */
    private java.util.Map<String, Long> websiteUsageMap = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focused);

        // onCreate order matters: the handlers and deviceToken are set before any code posts work
        // or calls uploadDebugLog, and the WebView is configured before the first load.
        Log.d(TAG, "FocusedActivity onCreate");
        
        // Initialize handler for main thread
        mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

        // Initialize website time tracking
        initWebsiteTracking();

        // Get device token
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Read before the WebView clients are attached, because their callbacks and loadDashboard
        // call uploadDebugLog, which needs the token.
        deviceToken = prefs.getString("device_token", null);

        // Make fullscreen and show over the lock screen
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        // Hides the status and navigation bars; it is called again on resume, on configuration
        // changes and on focus gain, because the system can show the bars again.
        hideSystemUI();

        // Initialize views
        webView = findViewById(R.id.webView);
        backButton = findViewById(R.id.backButton);

        // This button is the only shown path that leaves browsing mode through returnToDashboard.
        // WebView back navigation does not reset the mode.
        backButton.setOnClickListener(v -> {
            Log.d(TAG, "Back button clicked, returning to dashboard");
            returnToDashboard();
        });

        // -- Configure WebView --

        // Clear cache to ensure fresh content
        webView.clearCache(true);
        // Along with clearCache and LOAD_NO_CACHE, this starts each activity instance with no
        // stored page data, form data or history.
        webView.clearFormData();
        webView.clearHistory();

        WebSettings webSettings = webView.getSettings();
        // JavaScript is required for the dashboard to call the dravotraBrowserNative bridge and to
        // receive the CustomEvents sent by notifyDashboard.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Enable geolocation in WebView
        webSettings.setGeolocationEnabled(true);
        // Geolocation storage goes in the app's private files directory.
        webSettings.setGeolocationDatabasePath(getFilesDir().getPath());

        // Handle WebChromeClient for geolocation and console
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
                Log.d(TAG, "Geolocation requested for: " + origin);
                uploadDebugLog("INFO", "WebView geolocation requested from origin: " + origin);
                
                // Store for later use
                geolocationOrigin = origin;
                // Saved before the permission check so the asynchronous permission result can
                // answer the same origin.
                geolocationCallback = callback;
                
                // Check if we already have app-level permission
                if (ContextCompat.checkSelfPermission(FocusedActivity.this, 
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We have permission, allow WebView access
                    callback.invoke(origin, true, false);
                    Log.d(TAG, "Geolocation access granted to WebView");
                    uploadDebugLog("INFO", "Location permission already granted, allowing WebView geolocation");
                } else {
                    // Request permission from user
                    Log.d(TAG, "Requesting location permission from user");
                    uploadDebugLog("WARNING", "Location permission not granted, requesting from user");
                    ActivityCompat.requestPermissions(
                        FocusedActivity.this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST
                    );
                }
            }

            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                // Adds the source line number to each console message before it is logged locally
                // and, for selected levels, uploaded.
                String message = consoleMessage.message() + " (line " + consoleMessage.lineNumber() + ")";
                Log.d(TAG, "WebView Console: " + message);
                
                // Upload important logs to server
                switch (consoleMessage.messageLevel()) {
                    // Errors and warnings are always uploaded. Levels not handled by this switch,
                    // such as DEBUG or TIP, only go to logcat.
                    case ERROR:
                        uploadDebugLog("ERROR", "JS Error: " + message);
                        break;
                    case WARNING:
                        uploadDebugLog("WARNING", "JS Warning: " + message);
                        break;
                    // An info log is uploaded only when its lowercased text contains
                    // "geolocation", "weather" or "location". For example, "Weather loaded" is
                    // uploaded and "Render done" is not.
                    case LOG:
                        // Only log important info-level logs from weather/geolocation
                        if (message.toLowerCase().contains("geolocation") ||
                            message.toLowerCase().contains("weather") ||
                            message.toLowerCase().contains("location")) {
                            uploadDebugLog("INFO", "JS Log: " + message);
                        }
                        break;
                }
                // Returning true marks the message as handled by this client.
                return true;
            }
        });

        // Add JavaScript interface so dashboard JS can communicate with native
        webView.addJavascriptInterface(new DravotraBrowserInterface(), "dravotraBrowserNative");

        // Handle URL loading: dashboard/API domains always load; other URLs only
        // load in browsing mode when the website rules allow them.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                if (url.startsWith("https://") && ("dashboard.focusapp.example".equals(host) || "api.focusapp.example".equals(host))) {
                    isBrowsingMode = false;
                    view.loadUrl(url);
                    return false;
                }

                // Only allow navigation to allowed domains when explicitly in browsing mode
                if (isBrowsingMode && isUrlAllowed(url)) {
                    currentBrowsingUrl = url;
                    view.loadUrl(url);
                    return false;
                }

                Log.d(TAG, "Blocked navigation to: " + url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                currentPageUrl = url;
            }
        });

        // -- Check for direct browse URL --

        String browseUrl = getIntent().getStringExtra("browse_url");
        // A non-empty browse_url extra skips the dashboard fetch and opens that site at once. This
        // path does not check isUrlAllowed.
        if (browseUrl != null && !browseUrl.isEmpty()) {
            // Direct launch to allowed website
            isBrowsingMode = true;
            // Browsing mode is set before the load so that later link clicks on the site go
            // through the rule check.
            currentBrowsingUrl = browseUrl;
            
            // Start tracking the website domain
            trackWebsiteUsage(browseUrl);

            // Get dashboard URL from prefs for back navigation
            dashboardUrl = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .getString("dashboard_url", "https://dashboard.focusapp.example");

            // The load is posted rather than run directly, so it happens after onCreate has
            // finished its remaining setup.
            mainHandler.post(() -> {
                webView.loadUrl(browseUrl);
                backButton.setVisibility(View.VISIBLE);
                Log.d(TAG, "Direct launch to website: " + browseUrl);
            });
        } else {
            // Normal dashboard load
            fetchDashboardUrlAndLoad();
        }

        // -- Screen state receiver (pauses WebView timers when screen off) --

        screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    Log.d(TAG, "Screen OFF - pausing WebView to save battery");
                    if (webView != null) {
                        webView.onPause();
                        webView.pauseTimers();
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    Log.d(TAG, "Screen ON - resuming WebView");
                    if (webView != null) {
                        webView.onResume();
                        webView.resumeTimers();
                    }
                }
            }
        };
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Android 13 and later need an explicit export flag for runtime receivers, so those
        // versions register it as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenStateReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenStateReceiver, screenFilter);
        }

        // -- Close broadcast receiver --

        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received close broadcast");
                finish();
            }
        };
        IntentFilter closeFilter = new IntentFilter("CLOSE_FOCUSED_MODE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, closeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, closeFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "FocusedActivity onResume");
        hideSystemUI();
    }

    /**
     * Called when screen orientation or size changes (e.g., rotation).
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "Configuration changed (orientation/screen size) - WebView preserved");
        // Re-apply system UI flags after configuration change
        hideSystemUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "FocusedActivity onDestroy");
        
        // Stop website time tracking and flush remaining data
        stopWebsiteTracking();
        
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
        if (screenStateReceiver != null) {
            try {
                unregisterReceiver(screenStateReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering screen state receiver", e);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_RECENT_APPS:
                Log.d(TAG, "System key blocked: " + keyCode);
                return true;
            case KeyEvent.KEYCODE_BACK:
                // goBack only moves through WebView history. It does not change isBrowsingMode,
                // the back button or time tracking; only the explicit return paths reset those.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                // Block back at root
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a permission dialog, is a point where the bars may
        // have been shown, so the flags are applied again.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                if (geolocationCallback != null && geolocationOrigin != null) {
                    geolocationCallback.invoke(geolocationOrigin, true, false);
                    Log.d(TAG, "Geolocation access granted after permission");
                    uploadDebugLog("INFO", "User granted location permission, allowing WebView geolocation");
                }
            } else {
                // Permission denied
                if (geolocationCallback != null && geolocationOrigin != null) {
                    geolocationCallback.invoke(geolocationOrigin, false, false);
                    Log.d(TAG, "Geolocation access denied");
                    uploadDebugLog("WARNING", "User denied location permission, blocking WebView geolocation");
                }
            }
            // Clear stored values
            geolocationCallback = null;
            // Cleared after either outcome, so a later result with no pending prompt does nothing.
            geolocationOrigin = null;
        }
    }

    private void hideSystemUI() {
        // IMMERSIVE_STICKY lets a swipe show the bars for a short time, after which they hide
        // again without the app doing anything. The LAYOUT flags keep the content laid out
        // full-size.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * Fetches the device-specific dashboard URL from the API.
     * Falls back to cached/default URL if API fails.
     * Runs on background thread, then loads dashboard on main thread.
     */
    private void fetchDashboardUrlAndLoad() {
        // The api_url value decides whether any network call is made: with none stored, the
        // default dashboard loads right away on the calling thread.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String savedUrl = prefs.getString("api_url", "");
        
        if (savedUrl.isEmpty()) {
            dashboardUrl = "https://dashboard.focusapp.example";
            loadDashboard();
            return;
        }
        
        // Every outcome of the background request ends in loadDashboard on the UI thread: the
        // fetched URL on 200, otherwise the cached dashboard_url or the default.
        new Thread(() -> {
            java.net.HttpURLConnection conn = null;
            try {
                java.net.URL url = new java.net.URL(savedUrl);
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + deviceToken);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                
                int responseCode = conn.getResponseCode();
                
                // Only status 200 counts as success. For example, a 304 or 500 falls back to the
                // cached URL without reading the body.
                if (responseCode == 200) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    
                    org.json.JSONObject json = new org.json.JSONObject(response.toString());
                    // A missing dashboard_url key gives the default. A body that is not JSON
                    // throws and goes to the catch block, which uses the cached value.
                    String fetchedUrl = json.optString("dashboard_url", "https://dashboard.focusapp.example");
                    
                    // Save to prefs
                    SharedPreferences.Editor editor = prefs.edit();
                    // Caching the fetched URL lets a later browse_url launch, or a failed fetch,
                    // reuse it.
                    editor.putString("dashboard_url", fetchedUrl);
                    editor.apply();
                    
                    dashboardUrl = fetchedUrl;
                    Log.d(TAG, "Fetched personalized dashboard URL: " + dashboardUrl);
                } else {
                    dashboardUrl = prefs.getString("dashboard_url", "https://dashboard.focusapp.example");
                    Log.w(TAG, "API check failed, using saved URL: " + dashboardUrl);
                }
                conn.disconnect();
                runOnUiThread(this::loadDashboard);
            } catch (Exception e) {
                Log.e(TAG, "Failed to fetch dashboard URL: " + e.getMessage());
                e.printStackTrace();
                dashboardUrl = prefs.getString("dashboard_url", "https://dashboard.focusapp.example");
                runOnUiThread(this::loadDashboard);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Loads the dashboard URL in WebView with cache bust
     */
    private void loadDashboard() {
        // Adds the current time in milliseconds as _cb so each load has a unique URL. For example,
        // .../home becomes .../home?_cb=12345, and .../home?a=1 becomes .../home?a=1&_cb=12345.
        // dashboardUrl must already be set.
        String cacheBustUrl = dashboardUrl.contains("?") 
            ? dashboardUrl + "&_cb=" + System.currentTimeMillis() 
            : dashboardUrl + "?_cb=" + System.currentTimeMillis();
        webView.loadUrl(cacheBustUrl);
        Log.d(TAG, "Loading dashboard: " + cacheBustUrl);
        uploadDebugLog("INFO", "Loading dashboard URL: " + cacheBustUrl);
    }

    /**
     * Uploads debug log to server for remote debugging
     */
    private void uploadDebugLog(String level, String message) {
        // Without a token, nothing is sent, not even to logcat beyond the warning line.
        if (deviceToken == null) {
            Log.w(TAG, "Cannot upload debug log: no device token");
            return;
        }

        Log.d(TAG, "[" + level + "] " + message);

        // Send to server in background thread
        new Thread(() -> {
            java.net.HttpURLConnection conn = null;
            try {
                java.net.URL url = new java.net.URL(API_BASE_URL + "/client/logs");
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + deviceToken);
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                // Build timestamp
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
                sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                String timestamp = sdf.format(new java.util.Date());

                // Build log payload
                org.json.JSONObject logEntry = new org.json.JSONObject();
                logEntry.put("level", level);
                logEntry.put("message", "[FocusedActivity] " + message);
                logEntry.put("timestamp", timestamp);

                org.json.JSONArray logsArray = new org.json.JSONArray();
                logsArray.put(logEntry);

                // The body has the shape
                // {"logs":[{"level","message","timestamp"}],"client_version":...}, and each
                // message carries a [FocusedActivity] prefix.
                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("logs", logsArray);
                payload.put("client_version", "2.1.1");

                // Send request
                java.io.OutputStream os = conn.getOutputStream();
                os.write(payload.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode != 200) {
                    Log.w(TAG, "Debug log upload failed: HTTP " + responseCode);
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Failed to upload debug log: " + e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    // -- Website time tracking --

    private void initWebsiteTracking() {
        websiteTrackingHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // Runs on the main looper. The first flush comes 30 seconds after onCreate, and each run
        // schedules the next one until stopWebsiteTracking removes it.
        websiteTrackingRunnable = new Runnable() {
            @Override
            public void run() {
                flushWebsiteUsage();
                // Schedule next flush
                websiteTrackingHandler.postDelayed(this, WEBSITE_TRACKING_INTERVAL_MS);
            }
        };
        websiteTrackingHandler.postDelayed(websiteTrackingRunnable, WEBSITE_TRACKING_INTERVAL_MS);
        Log.d(TAG, "Website tracking initialized with " + WEBSITE_TRACKING_INTERVAL_MS + "ms interval");
    }

    /**
     * Extract domain from URL and start/switch tracking.
     */
    private synchronized void trackWebsiteUsage(String url) {
        String domain = extractDomain(url);
        long now = System.currentTimeMillis();

        // Save time for the PREVIOUS domain before switching
        if (currentWebsiteDomain != null && websiteStartTime > 0) {
            // Integer division drops fractions: 45,700 ms adds 45 seconds, and an interval under
            // 1,000 ms adds nothing.
            long elapsed = (now - websiteStartTime) / 1000; // seconds
            if (elapsed > 0) {
                websiteUsageMap.merge(currentWebsiteDomain, elapsed, Long::sum);
                Log.d(TAG, "Tracked " + elapsed + "s on " + currentWebsiteDomain);
            }
        }

        // Start tracking the NEW domain (null if dashboard/blank)
        if (domain != null && !domain.contains("dashboard.focusapp.example")) {
            currentWebsiteDomain = domain;
            websiteStartTime = now;
            Log.d(TAG, "Now tracking: " + domain);
        } else {
            currentWebsiteDomain = null;
            websiteStartTime = 0;
        }
    }

    /**
     * Extract clean domain from URL (strips www.).
     */
    private String extractDomain(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host != null) {
                return host.toLowerCase().replaceFirst("^www\\.", "");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error extracting domain: " + e.getMessage());
        }
        return null;
    }

    /**
     * Flush accumulated usage into the pending usage list in SharedPreferences.
     */
    private synchronized void flushWebsiteUsage() {
        // Snapshot current domain time before flushing
        if (currentWebsiteDomain != null && websiteStartTime > 0) {
            long now = System.currentTimeMillis();
            // When at least one second has passed, the start time moves to now, and the leftover
            // fraction is dropped. For example, 30,700 ms adds 30 seconds. Under one second, the
            // start time stays so the time carries into the next flush.
            long elapsed = (now - websiteStartTime) / 1000;
            if (elapsed > 0) {
                websiteUsageMap.merge(currentWebsiteDomain, elapsed, Long::sum);
                websiteStartTime = now; // Reset start for next interval
            }
        }

        // With no new seconds, the stored list is left untouched.
        if (websiteUsageMap.isEmpty()) return;

        try {
            // Build the array to store
            org.json.JSONArray usageArray = new org.json.JSONArray();
            for (java.util.Map.Entry<String, Long> entry : websiteUsageMap.entrySet()) {
                org.json.JSONObject obj = new org.json.JSONObject();
                obj.put("domain", entry.getKey());
                obj.put("seconds_used", entry.getValue());
                usageArray.put(obj);
            }

            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String existingJson = prefs.getString("pending_website_usage", "[]");
            // A stored list of [{"domain":"example.org","seconds_used":60}] plus a map of
            // example.org=30 and example.net=15 becomes [{example.org,90},{example.net,15}].
            org.json.JSONArray existing = new org.json.JSONArray(existingJson);

            // Merge new usage with existing pending usage
            for (int i = 0; i < usageArray.length(); i++) {
                org.json.JSONObject newEntry = usageArray.getJSONObject(i);
                String domain = newEntry.getString("domain");
                long seconds = newEntry.getLong("seconds_used");
                
                boolean found = false;
                for (int j = 0; j < existing.length(); j++) {
                    org.json.JSONObject existingEntry = existing.getJSONObject(j);
                    if (existingEntry.getString("domain").equals(domain)) {
                        existingEntry.put("seconds_used", existingEntry.getLong("seconds_used") + seconds);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    existing.put(newEntry);
                }
            }

            prefs.edit().putString("pending_website_usage", existing.toString()).apply();
            Log.d(TAG, "Flushed website usage: " + existing.length() + " domains");

            // Clear accumulated map after flush
            websiteUsageMap.clear();
        } catch (Exception e) {
            Log.e(TAG, "Error flushing website usage: " + e.getMessage());
        }
    }

    private void stopWebsiteTracking() {
        // Removing the loop first means no scheduled flush can run after the final one below. The
        // final flush counts time on the current domain up to now.
        if (websiteTrackingHandler != null && websiteTrackingRunnable != null) {
            websiteTrackingHandler.removeCallbacks(websiteTrackingRunnable);
        }
        // Final flush - captures time for current domain up to now
        flushWebsiteUsage();
        Log.d(TAG, "Website tracking stopped");
    }

    /**
     * Check if a URL is allowed based on the website rules.
     */
    private synchronized boolean isUrlAllowed(String urlString) {
        try {
            Uri uri = Uri.parse(urlString);
            String host = uri.getHost();
            if (host == null) return false;
            host = host.toLowerCase().replaceFirst("^www\\.", "");

            String path = uri.getPath();
            if (path == null) path = "/";

            // Check blocked first
            for (String rule : blockedDomains) {
                // With blocked rule "example.org", a request for video.example.org is refused even
                // in free_time mode.
                if (matchesRule(host, path, rule)) {
                    Log.d(TAG, "URL blocked by rule: " + rule);
                    return false;
                }
            }

            if ("free_time".equals(websiteFilterMode)) {
                return true;
            }

            for (String rule : allowedDomains) {
                if (matchesRule(host, path, rule)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error checking URL: " + e.getMessage());
            return false;
        }
    }

    private boolean matchesRule(String host, String path, String rule) {
        // Text before the first "|" is the domain, and the second part, if present, is the path
        // pattern. Any further parts are ignored.
        String[] parts = rule.split("\\|");
        String domain = parts[0].toLowerCase().replaceFirst("^www\\.", "");
        String rulePath = parts.length > 1 ? parts[1] : null;

        // The leading dot in the suffix test means sub.example.org matches example.org, but
        // badexample.org does not.
        if (!host.equals(domain) && !host.endsWith("." + domain)) {
            return false;
        }

        // A rule with no path part, or an empty one, matches every path on the domain.
        if (rulePath == null || rulePath.isEmpty()) {
            return true;
        }

        try {
            String pattern = "^" + java.util.regex.Pattern.quote(rulePath).replace("*", "\\E.*\\Q") + "$";
            return java.util.regex.Pattern.matches(pattern, path);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the page shown is on the dashboard's host. Outside websites browsed in the same
     * WebView get no answer from the native bridge.
     */
    private boolean isDashboardPage() {
        // Compares hosts only, so the scheme, port and path do not matter. Before any page has
        // started loading, or before dashboardUrl is set, the answer is false.
        String pageHost = currentPageUrl == null ? null : Uri.parse(currentPageUrl).getHost();
        return pageHost != null && dashboardUrl != null && pageHost.equals(Uri.parse(dashboardUrl).getHost());
    }

    /**
     * Handle navigate request from the JS interface.
     * Validates URL against allowed domains and navigates the WebView.
     */
    private void handleNavigateRequest(String url) {
        // Runs on the bridge thread. The rule check happens right away, and all WebView and view
        // work is posted to the main thread.
        if (url == null || url.isEmpty()) return;

        // Ensure URL has protocol
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }

        // The result is read once and kept in a final local, so the rule check and the later
        // branch use the same answer.
        final boolean allowed = isUrlAllowed(url);
        Log.d(TAG, "handleNavigateRequest: URL=" + url + ", isAllowed=" + allowed 
            + ", allowedDomains=" + allowedDomains.size() + ", blockedDomains=" + blockedDomains.size());
        
        if (allowed) {
            isBrowsingMode = true;
            currentBrowsingUrl = url;

            // Start tracking this domain's time
            trackWebsiteUsage(url);

            final String finalUrl = url;
            mainHandler.post(() -> {
                Log.d(TAG, "Loading URL in WebView: " + finalUrl);
                webView.loadUrl(finalUrl);
                backButton.setVisibility(View.VISIBLE);
                Log.d(TAG, "Navigating to allowed URL: " + finalUrl);
                // The dashboard is told the host after loadUrl is called, in the same posted task.
                notifyDashboard("navigationComplete", Uri.parse(finalUrl).getHost());
            });
        } else {
            Log.d(TAG, "Blocked URL not allowed: " + url);
            final String blockedUrl = url;
            mainHandler.post(() -> {
                // A refused request still gets an answer, so the dashboard can report the block.
                notifyDashboard("navigationBlocked", Uri.parse(blockedUrl).getHost());
            });
        }
    }

    /**
     * Return from browsing mode back to the dashboard.
     */
    private void returnToDashboard() {
        // Called from the back button on the main thread or from the bridge thread; the view
        // changes are posted, so either caller is handled.
        isBrowsingMode = false;
        currentBrowsingUrl = null;

        // Stop tracking website time
        trackWebsiteUsage(null);

        mainHandler.post(() -> {
            backButton.setVisibility(View.GONE);
            loadDashboard();
        });
    }

    /**
     * Notify the dashboard JS about browser events
     */
    private void notifyDashboard(String action, String domain) {
        // Builds a script that dispatches a dravotraBrowserMessage event with detail {action,
        // data:{domain}}. A null domain is formatted as the text 'null' inside the quotes.
        try {
            String js = String.format(
                "window.dispatchEvent(new CustomEvent('dravotraBrowserMessage', { detail: { action: '%s', data: { domain: '%s' } } }));",
                escapeJs(action), escapeJs(domain)
            );
            // The script runs through the main handler, because evaluateJavascript must be called
            // on the UI thread.
            mainHandler.post(() -> {
                webView.evaluateJavascript(js, null);
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to notify dashboard: " + e.getMessage());
        }
    }

    /**
     * Escapes a value for use inside a single-quoted JS string literal.
     */
    private static String escapeJs(String value) {
        // Backslashes are escaped first so that the backslashes added for quotes and line breaks
        // are not doubled. For example, it's becomes it\'s and a\b becomes a\\b.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * JavaScript interface for communication between dashboard and native layer.
     * Dashboard sends actions like "browseUrl" or "navigate" to navigate the
     * same WebView.
     */
    public class DravotraBrowserInterface {

        @JavascriptInterface
        public void postMessage(String data) {
            if (!isDashboardPage()) {
                return;
            }
            try {
                org.json.JSONObject json = new org.json.JSONObject(data);
                String action = json.optString("action", "");

                Log.d(TAG, "Received postMessage action: " + action);

                switch (action) {
                    case "navigate":
                        String url = json.optString("url", "");
                        Log.d(TAG, "Navigate request received for URL: " + url);
                        handleNavigateRequest(url);
                        break;

                    case "updateRules":
                        // One step, as isUrlAllowed reads the rules on other threads.
                        synchronized (FocusedActivity.this) {
                            // A missing mode becomes "focused", and missing arrays leave the
                            // matching list empty. Duplicates stay in the lists but are collapsed
                            // in the stored set.
                            websiteFilterMode = json.optString("mode", "focused");
                            org.json.JSONArray allowed = json.optJSONArray("allowedDomains");
                            org.json.JSONArray blocked = json.optJSONArray("blockedDomains");

                            allowedDomains.clear();
                            java.util.Set<String> allowedSet = new java.util.HashSet<>();
                            if (allowed != null) {
                                for (int i = 0; i < allowed.length(); i++) {
                                    String domain = allowed.optString(i, "");
                                    allowedDomains.add(domain);
                                    allowedSet.add(domain);
                                }
                            }

                            blockedDomains.clear();
                            if (blocked != null) {
                                for (int i = 0; i < blocked.length(); i++) {
                                    blockedDomains.add(blocked.optString(i, ""));
                                }
                            }

                            // Save allowed domains to SharedPreferences
                            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            // Only the allowed rules are stored; the mode and blocked rules live
                            // in memory until the next updateRules.
                            prefs.edit().putStringSet("allowed_websites", allowedSet).apply();

                            Log.d(TAG, "Updated rules: mode=" + websiteFilterMode
                                + ", " + allowedDomains.size() + " allowed"
                                + ", " + blockedDomains.size() + " blocked");
                        }
                        break;

                    // Unlike navigate, this action adds no scheme, and a refused URL is dropped
                    // without notifying the dashboard. For example, "example.org" has no host, so
                    // it is ignored.
                    case "browseUrl":
                        // Navigate the SAME WebView
                        String browseUrl = json.optString("url", "");
                        if (!browseUrl.isEmpty() && isUrlAllowed(browseUrl)) {
                            Log.d(TAG, "browseUrl request: " + browseUrl);
                            // Timing is switched on the bridge thread, while the mode and the load
                            // are set inside the posted task.
                            trackWebsiteUsage(browseUrl);
                            mainHandler.post(() -> {
                                isBrowsingMode = true;
                                currentBrowsingUrl = browseUrl;
                                webView.loadUrl(browseUrl);
                                backButton.setVisibility(View.VISIBLE);
                            });
                        }
                        break;

                    case "returnToDashboard":
                        // Runs on the bridge thread; returnToDashboard posts its own view changes.
                        returnToDashboard();
                        break;

                    case "openSettings":
                        // Open MainActivity with show_settings flag to display settings UI
                        Log.d(TAG, "openSettings request received");
                        // Starts the other activity with show_settings set. This activity is not
                        // finished, so it stays in the back stack.
                        mainHandler.post(() -> {
                            Intent settingsIntent = new Intent(FocusedActivity.this, MainActivity.class);
                            settingsIntent.putExtra("show_settings", true);
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(settingsIntent);
                        });
                        break;

                    case "launchApp":
                        // Launch an installed app by package name
                        String packageName = json.optString("packageName", "");
                        // Empty package names are ignored. A package with no launcher entry is
                        // only logged.
                        if (!packageName.isEmpty()) {
                            Log.d(TAG, "launchApp request: " + packageName);
                            mainHandler.post(() -> {
                                android.content.pm.PackageManager pm = getPackageManager();
                                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                                if (launchIntent != null) {
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(launchIntent);
                                    Log.d(TAG, "Launched app: " + packageName);
                                } else {
                                    Log.w(TAG, "No launch intent for: " + packageName);
                                }
                            });
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error processing message: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public String getVersion() {
            return "1.0.0";
        }

        @JavascriptInterface
        public boolean isDravotraBrowser() {
            return true;
        }

        /**
         * Returns list of installed app package names as JSON array.
         */
        @JavascriptInterface
        public String getInstalledPackages() {
            if (!isDashboardPage()) {
                return "[]";
            }
            try {
                android.content.pm.PackageManager pm = getPackageManager();
                java.util.List<android.content.pm.ApplicationInfo> apps =
                    pm.getInstalledApplications(android.content.pm.PackageManager.GET_META_DATA);

                org.json.JSONArray packages = new org.json.JSONArray();
                for (android.content.pm.ApplicationInfo app : apps) {
                    packages.put(app.packageName);
                }
                Log.d(TAG, "Returning " + packages.length() + " installed packages to React");
                return packages.toString();
            } catch (Exception e) {
                Log.e(TAG, "Error getting installed packages: " + e.getMessage());
                return "[]";
            }
        }
    }
}
