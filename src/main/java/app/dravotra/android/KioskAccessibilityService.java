/*
 * Enforces the app's current mode by watching window-state changes and relaunching one of the
 * app's own screens when a window that is not allowed comes to the front. The mode is read from
 * the shared preferences on every event, so a change to "current_mode" takes effect on the next
 * window change. Quiet time allows only a few of the app's own screens. Focused mode allows its
 * own screens, fixed system and communication packages, and the "allowed_apps" set. Free time
 * blocks only the "blocked_apps" set. Any other mode value enforces nothing. Both relaunch paths
 * share one cooldown timestamp, and focused-mode checks record when an installer or the system UI
 * was last seen.
 */
package app.dravotra.android;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import app.dravotra.android.launcher.DravotraLauncherActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * KioskAccessibilityService - enforces the current mode on window changes
 *
 * 1. Immediate enforcement - no retry delays
 * 2. Cooldown/deduplication - ignores rapid-fire window events (300ms window)
 * 3. Grace period after a package installer or system UI/launcher is seen
 */
public class KioskAccessibilityService extends AccessibilityService {
    private static final String TAG = "KioskAccessibility";
    private static final String PREFS_NAME = "DravotraPrefs";

    // Last foreground package, for logging
    private String lastForegroundPackage = "";

    // Time a package installer or system UI/launcher was last seen
    private long lastSystemAppDetectedTime = 0;
    /**
     * Grace window in milliseconds, measured from lastSystemAppDetectedTime.
     */
    private static final long SYSTEM_APP_GRACE_PERIOD = 30000; // 30 seconds in milliseconds

    // Cooldown to drop rapid-fire window events
    private long lastEnforcementTime = 0;
    /**
     * Minimum gap between two relaunches; it applies across both relaunch methods.
     */
    private static final long ENFORCEMENT_COOLDOWN_MS = 300; // 300ms cooldown between enforcements

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // All other event types, and events without a package name, are ignored.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && event.getPackageName() != null) {
            String packageName = event.getPackageName().toString();
            // A null class name becomes "", so the substring checks below never see null.
            String className = event.getClassName() != null ?
                    event.getClassName().toString() : "";

            // Preferences are read on every event rather than cached, so this service holds no
            // copy of the mode.
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String currentMode = prefs.getString("current_mode", "");

            // An empty or unknown mode matches none of the branches, and the window is left alone.
            if ("quiet_time".equals(currentMode)) {
                // QUIET TIME: User should ONLY see BlockedActivity or IME keyboard
                if (isInputMethod(packageName, className)) {
                    // Keyboard windows would otherwise fail the allowed-activity check and trigger
                    // a relaunch.
                    Log.d(TAG, "Ignoring IME window in Quiet Time: " + packageName);
                    return;
                }

                // Only the app's own package can pass this check; every other package is a
                // violation.
                if (isQuietTimeAllowedActivity(packageName, className)) {
                    Log.d(TAG, "✓ Correctly in BlockedActivity (Quiet Time)");
                } else {
                    Log.d(TAG, "✗ Quiet Time violation: User in " + packageName + " / " + className);
                    bringBackBlockedActivity();
                }

            } else if ("focused".equals(currentMode)) {
                // FOCUSED MODE: User should only see specific activities

                if (isInputMethod(packageName, className)) {
                    Log.d(TAG, "Ignoring IME window: " + packageName);
                    return;
                }

                // Lock, PIN, pattern and biometric windows are skipped before the allowed check,
                // so they never cause a relaunch in focused mode.
                if (isSystemSecurityScreen(packageName, className)) {
                    Log.d(TAG, "Ignoring system security screen: " + packageName + " / " + className);
                    return;
                }

                // Recorded only so the relaunch log can name the window being left.
                lastForegroundPackage = packageName;

                Log.d(TAG, "Window changed: package=" + packageName + ", class=" + className);

                if (isAllowedApp(packageName, className)) {
                    Log.d(TAG, "✓ Correctly in allowed app: " + packageName);
                } else {
                    Log.d(TAG, "✗ User in disallowed app: " + packageName);
                    bringBackFocusedMode();
                }

            } else if ("free_time".equals(currentMode)) {
                // FREE TIME MODE: Enforce blocked apps list

                if (isInputMethod(packageName, className)) {
                    return;
                }

                // In free time the exemptions are checked in this order: keyboard, installer,
                // system UI or launcher, then this app itself. Only after all of them is the
                // blocked list consulted.
                if (isPackageInstaller(packageName)) {
                    Log.d(TAG, "Package installer detected in Free Time - allowing for updates");
                    return;
                }

                if (isSystemUIOrLauncher(packageName)) {
                    Log.d(TAG, "System UI detected in Free Time - allowing");
                    return;
                }

                if ("app.dravotra.android".equals(packageName)) {
                    return;
                }

                lastForegroundPackage = packageName;

                // The default empty set means "no blocked apps", so nothing is enforced. The set
                // returned by getStringSet must not be modified.
                Set<String> blockedApps = prefs.getStringSet("blocked_apps", new HashSet<>());
                boolean hasBlockedApps = !blockedApps.isEmpty();

                if (hasBlockedApps && blockedApps.contains(packageName)) {
                    Log.d(TAG, "✗ Blocked app detected in Free Time: " + packageName);
                    // Free-time violations reuse the quiet-time relaunch, including its cooldown
                    // and its "reason" extra.
                    bringBackBlockedActivity();
                }
            }
        }
    }

    private boolean isQuietTimeAllowedActivity(String packageName, String className) {
        if (!"app.dravotra.android".equals(packageName)) {
            return false;
        }

        // These are substring matches on the class name. For example, a class named
        // app.dravotra.android.BlockedActivity passes, as would any own class whose name contains
        // one of these words.
        return className.contains("BlockedActivity") ||
                className.contains("AlertDialog") ||
                className.contains("DravotraLauncherActivity");
    }

    /**
     * Check if app is allowed in Focused Mode
     */
    private boolean isAllowedApp(String packageName, String className) {
        // The app's own windows are decided here alone. An own class not matching these names is
        // rejected, even if the package appears in "allowed_apps".
        if ("app.dravotra.android".equals(packageName)) {
            return className.contains("AppLauncherActivity") ||
                    className.contains("FocusedActivity") ||
                    className.contains("MainActivity") ||
                    className.contains("DravotraLauncherActivity") ||
                    className.contains("AlertDialog");
        }

        // Search packages are rejected before the communication and allowed-list checks, so
        // listing one in "allowed_apps" has no effect.
        if (isGoogleSearchWidget(packageName)) {
            Log.d(TAG, "Google Search widget detected - BLOCKING (bypass attempt)");
            return false;
        }

        // Allow system package installer (for APK updates) and start the grace period
        if (isPackageInstaller(packageName)) {
            Log.d(TAG, "Package installer detected - allowing with grace period");
            // Installer and system UI or launcher windows return true and also start the grace
            // window.
            lastSystemAppDetectedTime = System.currentTimeMillis();
            return true;
        }

        if (isSystemUIOrLauncher(packageName)) {
            Log.d(TAG, "System UI/Launcher detected - allowing with grace period");
            lastSystemAppDetectedTime = System.currentTimeMillis();
            return true;
        }

        // Within 30 seconds of a package installer or system UI/launcher being seen
        long currentTime = System.currentTimeMillis();
        // Example: a launcher seen at t=1000 and this event at t=25000 gives 24000 ms, which is
        // under 30000 and so inside the grace window. A stored time of 0 means none has been seen
        // yet.
        long timeSinceSystemApp = currentTime - lastSystemAppDetectedTime;

        if (lastSystemAppDetectedTime > 0 && timeSinceSystemApp < SYSTEM_APP_GRACE_PERIOD) {
            if (isPackageInstaller(packageName) || isSystemUIOrLauncher(packageName)) {
                Log.d(TAG, "Within grace period (" + timeSinceSystemApp + "ms) - allowing system app: " + packageName);
                return true;
            } else {
                Log.d(TAG, "Within grace period but " + packageName + " is not a system app - checking allowed list");
                // Fall through to normal allowed apps check below
            }
        }

        // The fixed dialer and messaging packages are always allowed in focused mode, regardless
        // of "allowed_apps".
        if (isCommunicationApp(packageName)) {
            return true;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> allowedPackages = prefs.getStringSet("allowed_apps", new HashSet<>());

        // Matching is on the exact package name; class names are not considered.
        return allowedPackages.contains(packageName);
    }

    private boolean isCommunicationApp(String packageName) {
        return packageName.equals("com.android.dialer") ||
                packageName.equals("com.android.phone") ||
                packageName.equals("com.google.android.dialer") ||
                packageName.equals("com.samsung.android.dialer") ||
                packageName.equals("com.android.mms") ||
                packageName.equals("com.google.android.apps.messaging") ||
                packageName.equals("com.samsung.android.messaging") ||
                packageName.equals("com.facebook.orca") ||
                packageName.equals("com.whatsapp") ||
                packageName.equals("org.thoughtcrime.securesms") ||
                packageName.equals("org.telegram.messenger");
    }

    private boolean isInputMethod(String packageName, String className) {
        // The matching is broad: any class containing "keyboard" or any package containing "emoji"
        // counts as an input method, and that exempts it in every mode.
        return className.contains("InputMethod") ||
                className.contains("inputmethod") ||
                className.contains("Keyboard") ||
                className.contains("keyboard") ||
                packageName.startsWith("com.google.android.inputmethod") ||
                packageName.equals("com.android.inputmethod.latin") ||
                packageName.equals("com.samsung.android.honeyboard") ||
                packageName.equals("com.sec.android.inputmethod") ||
                packageName.equals("com.touchtype.swiftkey") ||
                packageName.equals("com.google.android.apps.inputmethod.zhuyin") ||
                packageName.contains(".inputmethod") ||
                packageName.contains("emoji");
    }

    private boolean isSystemSecurityScreen(String packageName, String className) {
        // Class-name markers are checked first, in any package. Then come the system UI packages
        // with their own markers, and finally package names containing lockscreen or keyguard.
        if (className.contains("LockScreen") ||
                className.contains("lockscreen") ||
                className.contains("Keyguard") ||
                className.contains("keyguard") ||
                className.contains("PinEntry") ||
                className.contains("PasswordEntry") ||
                className.contains("PatternView")) {
            return true;
        }

        if (className.contains("Biometric") ||
                className.contains("biometric") ||
                className.contains("Fingerprint") ||
                className.contains("fingerprint") ||
                className.contains("FaceUnlock")) {
            return true;
        }

        if (packageName.equals("com.android.systemui") ||
                packageName.equals("com.samsung.android.systemui")) {
            if (className.contains("Keyguard") ||
                    className.contains("keyguard") ||
                    className.contains("LockScreen") ||
                    className.contains("lockscreen") ||
                    className.contains("Biometric") ||
                    className.contains("biometric") ||
                    className.contains("Fingerprint") ||
                    className.contains("fingerprint")) {
                return true;
            }
        }

        if (packageName.contains("lockscreen") || packageName.contains("keyguard")) {
            return true;
        }

        return false;
    }

    private boolean isPackageInstaller(String packageName) {
        // Prefix matches also cover vendor package names that carry extra suffixes.
        return packageName.equals("com.android.packageinstaller") ||
                packageName.equals("com.google.android.packageinstaller") ||
                packageName.equals("com.android.permissioncontroller") ||
                packageName.startsWith("com.samsung.android.packageinstaller") ||
                packageName.startsWith("com.miui.packageinstaller") ||
                packageName.startsWith("com.oppo.safe") ||
                packageName.startsWith("com.coloros.safecenter");
    }

    private boolean isSystemUIOrLauncher(String packageName) {
        return packageName.equals("com.android.systemui") ||
                packageName.equals("com.android.launcher") ||
                packageName.equals("com.android.launcher3") ||
                packageName.equals("com.google.android.apps.nexuslauncher") ||
                packageName.startsWith("com.samsung.android.launcher") ||
                packageName.startsWith("com.huawei.android.launcher") ||
                packageName.startsWith("com.miui.home") ||
                packageName.startsWith("com.oppo.launcher") ||
                packageName.startsWith("com.bbk.launcher");
    }

    private boolean isGoogleSearchWidget(String packageName) {
        return packageName.equals("com.google.android.googlequicksearchbox") ||
                packageName.equals("com.android.quicksearchbox") ||
                packageName.equals("com.google.android.apps.searchlite");
    }

    /**
     * Bring DravotraLauncherActivity back to foreground (Focused Mode)
     *
     * Immediate enforcement with a cooldown against rapid-fire window events
     */
    private void bringBackFocusedMode() {
        // The cooldown timestamp is shared with bringBackBlockedActivity, so a relaunch by either
        // method suppresses both for 300 ms.
        long currentTime = System.currentTimeMillis();

        // Deduplicate rapid-fire window events (300ms cooldown)
        if (currentTime - lastEnforcementTime < ENFORCEMENT_COOLDOWN_MS) {
            // Example: the last relaunch at t=1000 and now t=1200 gives 200, which is under 300,
            // so this is skipped and the log shows 100 ms remaining.
            Log.d(TAG, "Skipping enforcement - cooldown active (" +
                    (ENFORCEMENT_COOLDOWN_MS - (currentTime - lastEnforcementTime)) + "ms remaining)");
            return;
        }

        // The timestamp is set before the launch, so the cooldown starts even if startActivity
        // throws.
        lastEnforcementTime = currentTime;
        Log.d(TAG, "Bringing back Focused Mode (was in: " + lastForegroundPackage + ")");

        // Immediate launch with CLEAR_TASK flag
        Intent intent = new Intent(this, DravotraLauncherActivity.class);
        // NEW_TASK is required when starting an activity from a service context. CLEAR_TASK clears
        // the target's existing task so the activity starts fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        Log.d(TAG, "✓ Launched DravotraLauncherActivity with CLEAR_TASK");
    }

    /**
     * Bring BlockedActivity back to foreground (Quiet Time)
     *
     * Immediate enforcement with a cooldown against rapid-fire window events
     */
    private void bringBackBlockedActivity() {
        long currentTime = System.currentTimeMillis();

        // Deduplicate rapid-fire window events (300ms cooldown)
        if (currentTime - lastEnforcementTime < ENFORCEMENT_COOLDOWN_MS) {
            Log.d(TAG, "Skipping enforcement - cooldown active (" +
                    (ENFORCEMENT_COOLDOWN_MS - (currentTime - lastEnforcementTime)) + "ms remaining)");
            return;
        }

        lastEnforcementTime = currentTime;
        Log.d(TAG, "Bringing back BlockedActivity - Quiet Time (was in: " + lastForegroundPackage + ")");

        // Immediate launch with CLEAR_TASK flag
        Intent intent = new Intent(this, BlockedActivity.class);
        // The extra is always "quiet_time", including when the call comes from the free-time
        // blocked-list path.
        intent.putExtra("reason", "quiet_time");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        Log.d(TAG, "✓ Launched BlockedActivity (Quiet Time enforcement)");
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "Accessibility service interrupted");
    }

    @Override
    protected void onServiceConnected() {
        // Calls the base implementation before logging.
        super.onServiceConnected();
        Log.d(TAG, "Kiosk Accessibility Service connected - v2.10.8 immediate+dedupe enforcement");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Accessibility service destroyed");
    }
}
