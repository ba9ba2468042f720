/*
 * Shows a full-screen grid of tiles the user may open: fixed Dashboard and Settings entries, then
 * websites and installed apps read from shared preferences. onCreate builds the list once, passes
 * launchApp to the adapter as its click handler, and registers a receiver that finishes the
 * activity on a CLOSE_FOCUSED_MODE broadcast; onDestroy unregisters it. Back and several system
 * keys are intercepted, and Back sends the user to FocusedActivity with the dashboard. System bars
 * are hidden again on create, on resume and when window focus returns.
 */
package app.dravotra.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppLauncherActivity extends AppCompatActivity {

    private static final String TAG = "AppLauncherActivity";
    /**
     * loadAllowedApps, launchApp and returnToDashboard all read this file, using the keys
     * allowed_websites, allowed_apps and dashboard_url.
     */
    private static final String PREFS_NAME = "DravotraPrefs";

    private RecyclerView recyclerView;
    private AppGridAdapter adapter;
    private BroadcastReceiver closeReceiver;
    /**
     * Built only in onCreate, so preference changes made elsewhere appear only once the activity
     * is created again.
     */
    private List<AppItem> appItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_launcher);

        Log.d(TAG, "AppLauncherActivity onCreate");

        // Keep screen on and show over the lock screen
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        hideSystemUI();

        // Setup RecyclerView
        recyclerView = findViewById(R.id.appsRecyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4); // 4 columns
        recyclerView.setLayoutManager(layoutManager);

        // Load allowed apps
        appItems = loadAllowedApps();
        // The method reference turns launchApp into the adapter's OnAppClickListener, so every
        // tile tap comes back into this activity.
        adapter = new AppGridAdapter(appItems, this::launchApp);
        recyclerView.setAdapter(adapter);

        // Register close broadcast receiver
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received close broadcast");
                finish();
            }
        };
        IntentFilter filter = new IntentFilter("CLOSE_FOCUSED_MODE");
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it; earlier versions lack that flag and use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
    }

    /**
     * Tiles appear as Dashboard, Settings, then websites, then apps. The two preference sets have
     * no defined iteration order, so order within each group can vary. Packages that are no longer
     * installed are logged and skipped.
     */
    private List<AppItem> loadAllowedApps() {
        List<AppItem> apps = new ArrayList<>();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Add Dashboard
        Drawable dashboardIcon = ContextCompat.getDrawable(this, android.R.drawable.ic_menu_agenda);
        apps.add(new AppItem("Dashboard", dashboardIcon, true, false));

        // Add Settings
        Drawable settingsIcon = ContextCompat.getDrawable(this, android.R.drawable.ic_menu_manage);
        apps.add(new AppItem("Settings", settingsIcon, false, true));

        // Load allowed websites as app icons
        Set<String> allowedWebsites = prefs.getStringSet("allowed_websites", new HashSet<>());
        Log.d(TAG, "Loading " + allowedWebsites.size() + " allowed websites");

        Drawable websiteIcon = ContextCompat.getDrawable(this, android.R.drawable.ic_menu_mapmode);
        for (String website : allowedWebsites) {
            // Keep only the domain part before '|'
            String domain = website;
            if (website.contains("|")) {
                domain = website.split("\\|")[0];
            }

            String label = formatDomainForDisplay(domain);
            apps.add(new AppItem(label, websiteIcon, "https://" + domain));
            Log.d(TAG, "Added website: " + label);
        }

        // Load allowed apps
        Set<String> allowedApps = prefs.getStringSet("allowed_apps", new HashSet<>());
        Log.d(TAG, "Loading " + allowedApps.size() + " allowed apps");

        PackageManager pm = getPackageManager();
        for (String packageName : allowedApps) {
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                Drawable icon = pm.getApplicationIcon(appInfo);
                String label = pm.getApplicationLabel(appInfo).toString();
                apps.add(new AppItem(packageName, label, icon));
                Log.d(TAG, "Added app: " + label + " (" + packageName + ")");
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "App not found: " + packageName);
            }
        }

        return apps;
    }

    private String formatDomainForDisplay(String domain) {
        // Remove common TLDs and format nicely
        String formatted = domain.replaceFirst("\\.(com|org|net|edu|io|app|tv)$", "");

        // Capitalize first letter of each word
        StringBuilder result = new StringBuilder();
        boolean capitalizeNext = true;
        for (char c : formatted.toCharArray()) {
            // Separators that follow each other give repeated spaces, and a leading separator
            // gives a leading space.
            if (c == '.' || c == '-') {
                result.append(' ');
                capitalizeNext = true;
            } else if (capitalizeNext) {
                result.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * Dispatches on the item's kind in a fixed order: dashboard flag, settings flag, website URL,
     * and otherwise an installed package. Dashboard and website tiles both open FocusedActivity,
     * but under different extras, 'dashboard_url' and 'browse_url'.
     */
    private void launchApp(AppItem app) {
        if (app.isDashboard()) {
            // Launch dashboard in FocusedActivity
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // The built-in address is used when no dashboard_url has been saved; returnToDashboard
            // repeats the same key and default, so both must change together.
            String dashboardUrl = prefs.getString("dashboard_url", "https://dashboard.kiosk.example");

            Intent intent = new Intent(this, FocusedActivity.class);
            intent.putExtra("dashboard_url", dashboardUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            Log.d(TAG, "Launched dashboard");
        } else if (app.isSettings()) {
            // Launch settings in MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("show_settings", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            Log.d(TAG, "Launched settings");
        } else if (app.isWebsite()) {
            // Launch website in FocusedActivity
            Intent intent = new Intent(this, FocusedActivity.class);
            intent.putExtra("browse_url", app.getWebsiteUrl());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            Log.d(TAG, "Launched website: " + app.getWebsiteUrl());
        } else {
            // Launch regular Android app
            Intent intent = getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.d(TAG, "Launched app: " + app.getLabel());
            } else {
                Toast.makeText(this, "Cannot launch " + app.getLabel(), Toast.LENGTH_SHORT).show();
                Log.w(TAG, "No launch intent for: " + app.getPackageName());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "AppLauncherActivity onResume");
        hideSystemUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "AppLauncherActivity onDestroy");
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
    }

    /**
     * Back does not simply close this screen: it goes through returnToDashboard, which also
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // Back button returns to dashboard
        returnToDashboard();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Block system navigation keys
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_RECENT_APPS:
                Log.d(TAG, "System key blocked: " + keyCode);
                return true;

            // Back is consumed here on key-down as well as in onBackPressed, so the default back
            // handling does not also run.
            case KeyEvent.KEYCODE_BACK:
                returnToDashboard();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses a FocusedActivity already in the task, removes the
     * activities above it and delivers this intent through onNewIntent so it is not created again;
     * finish() then removes this screen.
     */
    private void returnToDashboard() {
        // Return to FocusedActivity with dashboard
        Log.d(TAG, "Returning to dashboard");

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String dashboardUrl = prefs.getString("dashboard_url", "https://dashboard.kiosk.example");

        Intent intent = new Intent(this, FocusedActivity.class);
        intent.putExtra("dashboard_url", dashboardUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars can reappear while a dialog or system panel has focus, so they are hidden again
        // each time the window regains focus.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * IMMERSIVE_STICKY lets a swipe show the bars for a moment before they hide again. The LAYOUT
     * flags lay out content as if the bars were absent, so it does not shift when they appear.
     */
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }
}
