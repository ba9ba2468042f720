/*
 * Hosts the launcher screen. On creation it reads the stored mode and, if that mode is quiet time,
 * hands off to the blocked screen and finishes. Otherwise it builds the tab fragments, the bottom
 * navigation, the mode header and a receiver for mode-change broadcasts. Tabs stay added in one
 * container and are switched by hide and show, with activeFragment tracking the visible tab and a
 * personalization panel layered over it. Settings access goes through a PIN dialog whose digits
 * live in shared fields and are checked by a POST on one background thread, with results posted
 * back to the UI thread and lockouts kept in preferences.
 */
package app.dravotra.android.launcher;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dravotra.android.BlockedActivity;
import app.dravotra.android.MainActivity;
import app.dravotra.android.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * DravotraLauncherActivity - Custom launcher UI for Dravotra.
 * Uses bottom navigation with fragments for:
 * - Home (Widgets)
 * - Apps (Home grid)
 * - Schedule
 * - Chat
 * - Stats
 */
public class DravotraLauncherActivity extends AppCompatActivity {

    private static final String TAG = "DravotraLauncher";
    /**
     * Every preference read and write in this class uses this one file: mode, background URL and
     * colours, child id, device token and the PIN lockout deadline.
     */
    private static final String PREFS_NAME = "DravotraPrefs";
    /**
     * The base address for the PIN check comes from a JVM system property, falling back to the
     * built-in default when the property is unset.
     */
    private static final String API_BASE_URL = System.getProperty("dravotra.api_base_url", "https://api.launcher-service.example/v1");

    // Background defaults
    // Unsplash scenic image for default background
    private static final String DEFAULT_BACKGROUND_URL = "https://images.unsplash.com/photo-1441974231531-c6227db76b6e?w=1920&q=80";
    /**
     * These fallback gradient colours apply when no gradient is stored, and they must be strings
     * Color.parseColor accepts, such as "#RRGGBB".
     */
    private static final String DEFAULT_GRADIENT_START = "#1E3A2F";
    private static final String DEFAULT_GRADIENT_END = "#2C3E50";

    // Views
    private ImageView backgroundImage;
    /**
     * updateHeader recolours this pill's background to match the current mode.
     */
    private View modeIndicatorPill;
    private View modeDot;
    private TextView modeStatusText;
    private BottomNavigationView bottomNavigation;

    // Fragments
    private WidgetFragment widgetFragment;
    private HomeFragment appsFragment;
    private ScheduleFragment scheduleFragment;
    private ChatFragment chatFragment;
    private StatsFragment statsFragment;
    private PersonalizationFragment personalizationFragment;
    /**
     * This is the tab currently shown, not counting the personalization overlay. Every hide/show
     * transaction and the back handling compare against it, so it must change with each switch.
     */
    private Fragment activeFragment;

    // State
    private boolean isPersonalizationShowing = false;
    /**
     * This is the mode key as stored. "quiet_time" sends the user to the blocked screen, "focused"
     * gets its own header colour, and any unknown value is shown as Free Time.
     */
    private String currentMode = "free_time";
    /**
     * The receiver is kept so onDestroy can unregister the same instance.
     */
    private BroadcastReceiver modeChangeReceiver;

    // Background executor for network tasks
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    // PIN dialog state
    private StringBuilder enteredPin = new StringBuilder();
    /**
     * There is one view per dot for PIN lengths up to six, and the dots are rebound from the
     * dialog layout each time the dialog opens.
     */
    private View[] pinDots = new View[6];
    private LinearLayout pinDotsContainer;
    private TextView pinErrorText;
    private Button pinSubmitButton;
    /**
     * This flag is true while a verification request is in flight. Digit, backspace and submit
     * input are ignored until a callback clears it.
     */
    private boolean isVerifyingPin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dravotra_launcher);

        Log.d(TAG, "DravotraLauncherActivity onCreate");

        initViews();
        loadCurrentMode();

        // Check if Quiet Time is active - redirect to blocked screen
        if ("quiet_time".equals(currentMode)) {
            redirectToBlockedActivity();
            return;
        }

        // This is reached only outside quiet time. The receiver is registered last, so a broadcast
        // cannot arrive before the fragments and header exist.
        setupFragments();
        setupBottomNavigation();
        updateHeader();
        registerModeChangeReceiver();
    }

    private void initViews() {
        backgroundImage = findViewById(R.id.backgroundImage);
        modeIndicatorPill = findViewById(R.id.modeIndicatorPill);
        modeDot = findViewById(R.id.modeDot);
        modeStatusText = findViewById(R.id.modeStatusText);
        bottomNavigation = findViewById(R.id.bottomNavigation);
        // Not restored after a recreation either, so it stays on Home with the tabs
        bottomNavigation.setSaveEnabled(false);

        // The load starts as soon as the image view is found. It is also rerun by
        // refreshBackground and refreshLauncher, so it must cope with repeated calls.
        loadBackgroundImage();
    }

    /**
     * Load background image from SharedPreferences, or default if not set
     */
    private void loadBackgroundImage() {
        // Safety check
        if (backgroundImage == null) {
            Log.e(TAG, "backgroundImage is null - cannot load background");
            return;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Missing keys yield the defaults above, so a fresh install gets the default image over
        // the default gradient. A stored empty URL skips the image and leaves only the gradient.
        String bgUrl = prefs.getString("background_url", DEFAULT_BACKGROUND_URL);
        String gradientStart = prefs.getString("gradient_start", DEFAULT_GRADIENT_START);
        String gradientEnd = prefs.getString("gradient_end", DEFAULT_GRADIENT_END);

        Log.d(TAG, "loadBackgroundImage - URL: " + bgUrl);
        Log.d(TAG, "loadBackgroundImage - Gradient: " + gradientStart + " -> " + gradientEnd);

        try {
            // Always set gradient as fallback background
            setGradientBackground(gradientStart, gradientEnd);

            // Clear existing image
            backgroundImage.setImageDrawable(null);

            // A null or empty URL means gradient only, and Glide is not started.
            if (bgUrl != null && !bgUrl.isEmpty()) {
                // Glide is bound to this activity, so the request follows its lifecycle.
                // DiskCacheStrategy.ALL caches both the source and the transformed result for
                // later loads.
                Glide.with(this)
                        .load(bgUrl)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                            @Override
                            public boolean onLoadFailed(
                                    com.bumptech.glide.load.engine.GlideException e,
                                    Object model,
                                    com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target,
                                    boolean isFirstResource) {
                                Log.e(TAG, "Glide load FAILED: " + (e != null ? e.getMessage() : "null"));
                                // Returning true marks the failure as handled, so Glide sets no
                                // error drawable and the gradient background stays visible.
                                return true; // Keep the gradient visible
                            }

                            @Override
                            public boolean onResourceReady(
                                    android.graphics.drawable.Drawable resource,
                                    Object model,
                                    com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target,
                                    com.bumptech.glide.load.DataSource dataSource,
                                    boolean isFirstResource) {
                                Log.d(TAG, "Glide load SUCCESS from: " + dataSource.name());
                                return false; // Let Glide set the image
                            }
                        })
                        .into(backgroundImage);
            }

            Log.d(TAG, "Glide load initiated successfully");

        } catch (Exception e) {
            Log.e(TAG, "Error loading background image: " + e.getMessage(), e);
            // If anything in the chain throws, the gradient is applied again so the view is not
            // left without a background.
            setGradientBackground(gradientStart, gradientEnd);
        }
    }

    /**
     * Set gradient background with given colors
     */
    private void setGradientBackground(String startColor, String endColor) {
        try {
            Log.d(TAG, "setGradientBackground: " + startColor + " -> " + endColor);
            // Color.parseColor throws IllegalArgumentException for malformed strings; for example
            // "1E3A2F" without the hash drops to the solid slate colour in the catch.
            int startColorInt = Color.parseColor(startColor);
            int endColorInt = Color.parseColor(endColor);

            int[] colors = { startColorInt, endColorInt };
            // TL_BR runs the gradient from the top-left to the bottom-right corner of the image
            // view.
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    colors);
            // The gradient goes on the view's background layer, so an image Glide later sets as
            // the foreground covers it without removing it.
            backgroundImage.setBackground(gradient);
            // Clearing the foreground here means a call made after an image has loaded hides that
            // image and exposes the gradient.
            backgroundImage.setImageDrawable(null);
            Log.d(TAG, "Gradient background set successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error setting gradient: " + e.getMessage());
            backgroundImage.setBackgroundColor(getResources().getColor(R.color.dravotra_slate, getTheme()));
        }
    }

    /**
     * New instances are created each time onCreate passes the mode check.
     */
    private void setupFragments() {
        widgetFragment = WidgetFragment.newInstance();
        appsFragment = HomeFragment.newInstance();
        scheduleFragment = ScheduleFragment.newInstance();
        chatFragment = ChatFragment.newInstance();
        statsFragment = StatsFragment.newInstance();
        personalizationFragment = PersonalizationFragment.newInstance();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Tabs restored after a recreation are dropped, so each tab exists once and Home shows
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            // getFragments lists whatever the manager restored from saved state. Removing them in
            // the same transaction, before the fresh ones are added, keeps one instance per tag.
            transaction.remove(restored);
        }

        // Add all fragments, hide all except Home
        transaction.add(R.id.fragmentContainer, personalizationFragment, "personalization").hide(personalizationFragment);
        transaction.add(R.id.fragmentContainer, statsFragment, "stats").hide(statsFragment);
        transaction.add(R.id.fragmentContainer, chatFragment, "chat").hide(chatFragment);
        transaction.add(R.id.fragmentContainer, scheduleFragment, "schedule").hide(scheduleFragment);
        transaction.add(R.id.fragmentContainer, appsFragment, "apps").hide(appsFragment);
        // The home tab is the only fragment added without hide, so it is the sole visible one
        // after commit. Each fragment gets a tag so the manager can find it by name.
        transaction.add(R.id.fragmentContainer, widgetFragment, "home");

        transaction.commit();
        // activeFragment is set right after commit even though the transaction runs later. Later
        // transactions are queued behind this one, so hiding activeFragment still acts on an added
        // fragment.
        activeFragment = widgetFragment;
    }

    /**
     * Show Personalization fragment over the active one
     */
    public void showPersonalization() {
        // The flag guard makes a second call while open do nothing. activeFragment is left
        // unchanged so hidePersonalization can restore exactly the tab that was covered.
        if (personalizationFragment != null && !isPersonalizationShowing) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(activeFragment);
            transaction.show(personalizationFragment);
            transaction.commit();
            isPersonalizationShowing = true;
        }
    }

    /**
     * Hide Personalization fragment and return to previous fragment
     */
    public void hidePersonalization() {
        // Mirroring showPersonalization, the flag guard keeps an extra call from re-showing
        // activeFragment.
        if (personalizationFragment != null && isPersonalizationShowing) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(personalizationFragment);
            transaction.show(activeFragment);
            transaction.commit();
            isPersonalizationShowing = false;
        }
    }

    /**
     * Reload the background from the stored preferences
     */
    public void refreshBackground() {
        // This method is public so code holding this activity can re-apply the background after
        // the stored URL or colours change. It reruns the full load, gradient included.
        Log.d(TAG, "refreshBackground called");
        loadBackgroundImage();
    }

    private void setupBottomNavigation() {
        // The listener returns true for every item, so the navigation marks the tapped item
        // selected even when its id matches no tab.
        bottomNavigation.setOnItemSelectedListener(item -> {
            // Dismiss personalization if showing
            if (isPersonalizationShowing) {
                // Closing the overlay first re-shows activeFragment, which switchFragment then
                // hides in its own transaction.
                hidePersonalization();
            }

            Fragment selectedFragment = null;
            int itemId = item.getItemId();

            if (itemId == R.id.nav_home) {
                selectedFragment = widgetFragment;
            } else if (itemId == R.id.nav_apps) {
                selectedFragment = appsFragment;
                if (selectedFragment != null) {
                    // The apps, schedule and stats tabs refresh on each selection before being
                    // shown. Home and chat are shown as they are.
                    appsFragment.refreshApps();
                }
            } else if (itemId == R.id.nav_schedule) {
                selectedFragment = scheduleFragment;
                if (selectedFragment != null) {
                    scheduleFragment.refreshData();
                }
            } else if (itemId == R.id.nav_chat) {
                selectedFragment = chatFragment;
            } else if (itemId == R.id.nav_stats) {
                selectedFragment = statsFragment;
                if (selectedFragment != null) {
                    statsFragment.refreshData();
                }
            }

            // Picking the tab already showing only runs its refresh, and no transaction is issued.
            if (selectedFragment != null && selectedFragment != activeFragment) {
                switchFragment(selectedFragment);
            }

            return true;
        });
    }

    private void switchFragment(Fragment toFragment) {
        // Only visibility changes here. The fragments stay added, so their state survives tab
        // switches.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(activeFragment);
        transaction.show(toFragment);
        transaction.commit();
        activeFragment = toFragment;
    }

    private void loadCurrentMode() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The mode defaults to "free_time" when nothing is stored.
        currentMode = prefs.getString("current_mode", "free_time");
        Log.d(TAG, "Current mode: " + currentMode);
    }

    private void redirectToBlockedActivity() {
        Log.d(TAG, "Quiet Time active, redirecting to BlockedActivity");
        Intent intent = new Intent(this, BlockedActivity.class);
        intent.putExtra("reason", "quiet_time");
        // The blocked screen starts with CLEAR_TOP and NEW_TASK, and finish removes this launcher,
        // so back cannot return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void updateHeader() {
        int dotColor;
        String modeText;

        switch (currentMode) {
            case "focused":
                dotColor = getResources().getColor(R.color.dravotra_focused, getTheme());
                modeText = "Focused Mode";
                break;
            case "quiet_time":
                dotColor = getResources().getColor(R.color.dravotra_quiet_time, getTheme());
                modeText = "Quiet Time";
                break;
            case "free_time":
            default:
                dotColor = getResources().getColor(R.color.dravotra_free_time, getTheme());
                modeText = "Free Time";
                break;
        }

        modeStatusText.setText(modeText);

        // A fresh rounded drawable is built on each call. The radius of 40 is in pixels, and alpha
        // 180 of 255 leaves the pill about 70% opaque over the background.
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setShape(GradientDrawable.RECTANGLE);
        pillBg.setCornerRadius(40);
        pillBg.setColor(dotColor);
        pillBg.setAlpha(180);
        modeIndicatorPill.setBackground(pillBg);
    }

    /**
     * Show PIN entry dialog for settings access.
     * On success, launches MainActivity with show_settings extra.
     */
    public void showParentPinDialogForSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String childId = prefs.getString("child_id", "");
        // The request needs a child id, so with none stored the method only shows a toast.
        if (childId.isEmpty()) {
            Toast.makeText(this, "Device not configured", Toast.LENGTH_SHORT).show();
            return;
        }

        // The stored value is an epoch-millisecond deadline written when the server reports a
        // lock. It reads as 0 when absent, so the check passes.
        long lockedUntil = prefs.getLong("pin_locked_until", 0);
        if (System.currentTimeMillis() < lockedUntil) {
            // The remaining time is rounded up to whole minutes: 90 000 ms left gives 1.5 and
            // shows 2 minute(s), so the message never reads 0 while still locked.
            int remaining = (int) Math.ceil((lockedUntil - System.currentTimeMillis()) / 60000.0);
            new AlertDialog.Builder(this)
                    .setTitle("PIN Locked")
                    .setMessage("Too many incorrect attempts.\nCheck your email to unlock, or wait "
                            + remaining + " minute(s).")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Each call inflates a fresh layout and rebinds the shared PIN fields to it, so the
        // helpers below act on the newest dialog.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pin_entry, null);

        // Reset state
        enteredPin = new StringBuilder();
        // Dots are bound in layout order, with index 0 holding the first digit entered.
        pinDots[0] = dialogView.findViewById(R.id.pinDot1);
        pinDots[1] = dialogView.findViewById(R.id.pinDot2);
        pinDots[2] = dialogView.findViewById(R.id.pinDot3);
        pinDots[3] = dialogView.findViewById(R.id.pinDot4);
        pinDots[4] = dialogView.findViewById(R.id.pinDot5);
        pinDots[5] = dialogView.findViewById(R.id.pinDot6);
        pinDotsContainer = dialogView.findViewById(R.id.pinDotsContainer);
        pinErrorText = dialogView.findViewById(R.id.pinErrorText);
        pinSubmitButton = dialogView.findViewById(R.id.btnSubmit);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // The dialog is cancelable, so back or an outside tap closes it. The digits are not kept,
        // because the next open resets them.
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        // Digit buttons
        int[] digitIds = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
                          R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        // Array index equals the digit, so btn0 enters 0 and btn9 enters 9. Each lambda captures
        // its own copy of i.
        for (int i = 0; i < digitIds.length; i++) {
            final int digit = i;
            dialogView.findViewById(digitIds[i]).setOnClickListener(v -> onPinDigitPressed(digit));
        }

        // Backspace
        dialogView.findViewById(R.id.btnBackspace).setOnClickListener(v -> onPinBackspacePressed());

        // Submit triggers verification
        pinSubmitButton.setOnClickListener(v -> {
            // The rule is checked again at click time: at least four digits and no request already
            // running.
            if (enteredPin.length() >= 4 && !isVerifyingPin) {
                onPinSubmitForSettings(dialog, childId);
            }
        });

        // Cancel only dismisses the dialog. A request already sent still runs and still calls
        // back.
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        // All dots are drawn empty and submit is disabled before the dialog appears.
        updatePinDotsDisplay();
        updatePinSubmitButton();
        dialog.show();
    }

    private void onPinDigitPressed(int digit) {
        // Input is capped at six digits and blocked while a request runs. Each accepted digit also
        // hides the previous error message.
        if (enteredPin.length() >= 6 || isVerifyingPin) return;
        enteredPin.append(digit);
        updatePinDotsDisplay();
        updatePinSubmitButton();
        if (pinErrorText != null) pinErrorText.setVisibility(View.GONE);
    }

    private void onPinBackspacePressed() {
        // Backspace does nothing on an empty entry or during verification.
        if (enteredPin.length() > 0 && !isVerifyingPin) {
            enteredPin.deleteCharAt(enteredPin.length() - 1);
            updatePinDotsDisplay();
            updatePinSubmitButton();
        }
    }

    private void updatePinDotsDisplay() {
        for (int i = 0; i < 6; i++) {
            if (pinDots[i] != null) {
                // Dots below the current length are filled. With three digits, indices 0 to 2 use
                // the filled drawable and 3 to 5 the empty one.
                pinDots[i].setBackgroundResource(i < enteredPin.length()
                        ? R.drawable.pin_dot_filled : R.drawable.pin_dot_empty);
            }
        }
    }

    private void updatePinSubmitButton() {
        if (pinSubmitButton != null) {
            // Submit is enabled from four digits with no request pending, and the disabled state
            // also shows as half opacity.
            boolean canSubmit = enteredPin.length() >= 4 && !isVerifyingPin;
            pinSubmitButton.setEnabled(canSubmit);
            pinSubmitButton.setAlpha(canSubmit ? 1.0f : 0.5f);
        }
    }

    /** Called when Submit is pressed; verifies the PIN with the server */
    private void onPinSubmitForSettings(AlertDialog dialog, String childId) {
        // The flag is set and the button refreshed before the request, so a double tap cannot send
        // a second verification.
        isVerifyingPin = true;
        updatePinSubmitButton();
        if (pinSubmitButton != null) pinSubmitButton.setText("...");

        // The PIN string is captured now, so later edits to the builder don't change what is sent.
        verifyParentPinWithCallback(enteredPin.toString(), childId, new PinVerifyCallback() {
            @Override
            public void onSuccess() {
                // onSuccess is invoked through runOnUiThread, so the dismiss and the activity
                // launch happen on the UI thread.
                isVerifyingPin = false;
                dialog.dismiss();
                // Launch MainActivity with show_settings flag
                Intent intent = new Intent(DravotraLauncherActivity.this, MainActivity.class);
                intent.putExtra("show_settings", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onFailure(String errorMsg, boolean isLocked, int attemptsRemaining) {
                // The flag is cleared before posting, so the button state computed inside the
                // posted block allows input again.
                isVerifyingPin = false;
                runOnUiThread(() -> {
                    // This restores the submit label that was replaced with "..." during the
                    // request.
                    if (pinSubmitButton != null) pinSubmitButton.setText("\u2713");
                    updatePinSubmitButton();
                    if (isLocked) {
                        // A lock closes the PIN dialog entirely. The stored pin_locked_until then
                        // makes the next open show the lock message instead.
                        dialog.dismiss();
                        new AlertDialog.Builder(DravotraLauncherActivity.this)
                                .setTitle("PIN Locked")
                                .setMessage("Too many incorrect attempts.\nCheck your email to unlock.")
                                .setPositiveButton("OK", null)
                                .show();
                    } else {
                        // Otherwise the error is shown, the dots shake and the entry is wiped, so
                        // the user retypes every digit.
                        showPinError(errorMsg, attemptsRemaining);
                        shakePinDotsAnimation();
                        clearPinEntry();
                    }
                });
            }
        });
    }

    private void showPinError(String message, int attemptsRemaining) {
        if (pinErrorText != null) {
            String errorMsg = message;
            // The count is appended only for 1 or 2, as in "message - 2 attempt(s) remaining". A
            // value of -1 (unknown) or a larger count shows the bare message.
            if (attemptsRemaining > 0 && attemptsRemaining <= 2) {
                errorMsg += " - " + attemptsRemaining + " attempt(s) remaining";
            }
            pinErrorText.setText(errorMsg);
            pinErrorText.setVisibility(View.VISIBLE);
        }
    }

    private void shakePinDotsAnimation() {
        if (pinDotsContainer != null) {
            // The platform slide-in animation is reused at 100 ms and played four times in
            // alternating direction (one run plus three reversed repeats), so the dots jerk back
            // and forth.
            Animation shake = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            shake.setDuration(100);
            shake.setRepeatMode(Animation.REVERSE);
            shake.setRepeatCount(3);
            pinDotsContainer.startAnimation(shake);
        }
    }

    private void clearPinEntry() {
        // A new builder replaces the old one. The dialog lambdas read the field on each use, so
        // they see the new instance.
        enteredPin = new StringBuilder();
        updatePinDotsDisplay();
        updatePinSubmitButton();
    }

    private void verifyParentPinWithCallback(String pin, String childId, PinVerifyCallback callback) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Preferences and the token are read on the calling thread. The request itself runs on the
        // single-thread executor, so verifications never overlap.
        String deviceToken = prefs.getString("device_token", "");

        backgroundExecutor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // The request is a JSON POST carrying pin and child_id, with the stored device
                // token sent as a bearer credential.
                URL url = new URL(API_BASE_URL + "/parent/verify-pin");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + deviceToken);
                // Connect and read are each limited to 10 seconds. A timeout throws and is
                // reported as "Network error".
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("pin", pin);
                body.put("child_id", childId);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "PIN verification response: " + responseCode);

                // Only status 200 counts as success, and it clears any stored lockout.
                if (responseCode == 200) {
                    prefs.edit().remove("pin_locked_until").apply();
                    runOnUiThread(() -> callback.onSuccess());
                } else {
                    // Any other status is expected to carry a JSON error body. If that body can't
                    // be read or parsed, the catch below reports a generic network error instead.
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    StringBuilder errorResponse = new StringBuilder();
                    String line;
                    while ((line = errorReader.readLine()) != null) {
                        errorResponse.append(line);
                    }
                    errorReader.close();

                    JSONObject errorJson = new JSONObject(errorResponse.toString());
                    String err = errorJson.optString("error", "PIN verification failed");
                    boolean isLocked = errorJson.optBoolean("locked", false);
                    // A value of -1 means the server gave no count, and showPinError then leaves
                    // the count out.
                    int remaining = errorJson.optInt("attempts_remaining", -1);

                    if (isLocked) {
                        // The lock length defaults to 900 s and is stored as an absolute deadline,
                        // for example now + 900 000 ms, which the dialog check shows as 15
                        // minute(s).
                        long lockoutSeconds = errorJson.optLong("lockout_seconds", 900L);
                        prefs.edit().putLong("pin_locked_until",
                                System.currentTimeMillis() + lockoutSeconds * 1000L).apply();
                    }

                    // Every outcome is posted back with runOnUiThread, so callbacks can touch
                    // views.
                    runOnUiThread(() -> callback.onFailure(err, isLocked, remaining));
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Error verifying PIN: " + e.getMessage());
                // Any exception, including one from a malformed error body, is reported as an
                // unlocked failure with no attempt count.
                runOnUiThread(() -> callback.onFailure("Network error", false, -1));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Both methods are invoked on the UI thread. attemptsRemaining is -1 when unknown.
     */
    private interface PinVerifyCallback {
        void onSuccess();
        void onFailure(String error, boolean locked, int attemptsRemaining);
    }

    private void registerModeChangeReceiver() {
        modeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Mode change broadcast received");
                refreshLauncher();
            }
        };

        // This is the action the receiver listens for. On Android 13 and later it is registered as
        // not exported, so only broadcasts from this app reach it.
        IntentFilter filter = new IntentFilter("REFRESH_MODE_STATUS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(modeChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(modeChangeReceiver, filter);
        }
    }

    private void refreshLauncher() {
        // The mode is re-read, and the method either leaves for the blocked screen or redraws the
        // header and background. The apps tab refreshes whether or not it is visible, while stats
        // refreshes only when it is the visible tab.
        loadCurrentMode();

        if ("quiet_time".equals(currentMode)) {
            redirectToBlockedActivity();
            return;
        }

        updateHeader();
        loadBackgroundImage();

        if (appsFragment != null) {
            appsFragment.refreshApps();
        }

        if (statsFragment != null && activeFragment == statsFragment) {
            statsFragment.refreshData();
        }

        Log.d(TAG, "Launcher refreshed for mode: " + currentMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // After onCreate redirects, the activity is finishing, so onResume skips the mode work.
        if (isFinishing()) {
            return;
        }

        // The stored mode is compared with the one loaded earlier, so the refresh runs only if it
        // changed while away, for example free_time to focused. On the first resume after onCreate
        // both values match.
        String previousMode = currentMode;
        loadCurrentMode();

        if (!previousMode.equals(currentMode)) {
            refreshLauncher();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This runs only for changes the activity handles itself. It just logs and leaves views
        // and fragments as they are.
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "Configuration changed");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            // Shutdown stops the executor from accepting new verifications but lets one already
            // queued finish.
            backgroundExecutor.shutdown();
        }
        if (modeChangeReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
                // registered, which is logged and ignored.
                unregisterReceiver(modeChangeReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Receiver was not registered", e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Dismiss personalization if showing
        if (isPersonalizationShowing) {
            // Back first closes the personalization overlay, if it is open.
            hidePersonalization();
            return;
        }

        // Don't allow back when at root of launcher
        // But if not on home fragment, go to home
        if (activeFragment != widgetFragment) {
            // super.onBackPressed is never called, so back never leaves the launcher. From another
            // tab, selecting the home item runs the navigation listener, which switches to the
            // widget tab.
            bottomNavigation.setSelectedItemId(R.id.nav_home);
        }
        Log.d(TAG, "Back pressed on home screen");
    }
}
