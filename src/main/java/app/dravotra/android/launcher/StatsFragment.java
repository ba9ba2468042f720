/*
 * Shows the device mode, the screen-time budget, game stats and task and habit counts, all from
 * one dashboard request. On view creation it first paints the mode cached in shared preferences,
 * then queues a network load on its single background thread. Parsing runs on that thread and also
 * saves the personalization fields into preferences. The computed values are then posted to the
 * main thread to update the cards. The budget and game cards are hidden when the response gives no
 * usable data for them.
 */
package app.dravotra.android.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.dravotra.android.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stats Fragment
 * 
 * Shows:
 * - Current device mode (Focused/Free Time/Quiet Time)
 * - Screen time usage and budget
 * - Habitica XP, level, HP and gold (if available)
 */
public class StatsFragment extends Fragment {
    private static final String TAG = "StatsFragment";

    // Views
    private LinearLayout modeCard;
    private TextView currentModeText;
    private TextView modeDescription;
    private LinearLayout budgetCard;
    private TextView usedTimeText;
    private TextView limitTimeText;
    private ProgressBar budgetProgressBar;
    private LinearLayout habiticaCard;
    private TextView habiticaLevelText;
    private TextView habiticaXpText;
    private TextView habiticaHpText;
    private TextView habiticaGoldText;
    private TextView tasksCompletedCount;
    private TextView habitsCount;

    // Threading
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    // Constants
    private static final String PREFS_NAME = "DravotraPrefs";
    /**
     * Resolved once at class load: the system property if set, otherwise the built-in default.
     */
    private static final String API_BASE_URL = System.getProperty("dravotra.api_base_url", "https://api.dravotra.app/v1");

    public static StatsFragment newInstance() {
        return new StatsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize views
        modeCard = view.findViewById(R.id.modeCard);
        currentModeText = view.findViewById(R.id.currentModeText);
        modeDescription = view.findViewById(R.id.modeDescription);

        budgetCard = view.findViewById(R.id.budgetCard);
        usedTimeText = view.findViewById(R.id.usedTimeText);
        limitTimeText = view.findViewById(R.id.limitTimeText);
        budgetProgressBar = view.findViewById(R.id.budgetProgressBar);

        habiticaCard = view.findViewById(R.id.habiticaCard);
        habiticaLevelText = view.findViewById(R.id.habiticaLevelText);
        habiticaXpText = view.findViewById(R.id.habiticaXpText);
        habiticaHpText = view.findViewById(R.id.habiticaHpText);
        habiticaGoldText = view.findViewById(R.id.habiticaGoldText);

        tasksCompletedCount = view.findViewById(R.id.tasksCompletedCount);
        habitsCount = view.findViewById(R.id.habitsCount);

        // Load data
        loadLocalData();
        // The cached mode is painted first so the card is not blank while the request runs; a
        // successful load then overwrites it.
        loadDashboardData();
    }

    /**
     * A missing current_mode shows Free Time.
     */
    private void loadLocalData() {
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String mode = prefs.getString("current_mode", "free_time");
        updateModeDisplay(mode);
    }

    /**
     * Reloads only the network data. The fragment must be attached and the views from
     * onViewCreated must already be set.
     */
    public void refreshData() {
        loadDashboardData();
    }

    private void loadDashboardData() {
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String childId = prefs.getString("child_id", "");
        String token = prefs.getString("device_token", "");

        // Without a child_id no request is sent, and only the cached mode is on screen.
        if (childId.isEmpty()) {
            Log.w(TAG, "No child_id configured");
            return;
        }

        backgroundExecutor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(API_BASE_URL + "/dashboard/" + childId);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Any status but 200 is ignored without a log entry, and the previous values stay
                // shown.
                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined without separators, which JSON parsing treats the same as
                    // the original whitespace.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    JSONObject response = new JSONObject(sb.toString());
                    parseStatsData(response);
                }

                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Error loading dashboard: " + e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Runs on the executor thread. Every value the UI needs is worked out here into final locals,
     * which the posted lambda captures, so the main thread only sets text and visibility. Missing
     * objects fall back to defaults: no child object gives free_time, and no budget object gives a
     * limit of zero, which hides the budget card.
     */
    private void parseStatsData(JSONObject response) {
        try {
            // Parse child data
            JSONObject child = response.optJSONObject("child");
            String mode = child != null ? child.optString("mode", "free_time") : "free_time";

            // Save personalization data
            savePersonalizationData(response);

            // Parse budget
            JSONObject budget = response.optJSONObject("budget");
            // optInt turns absent or unparsable values into 0; a limit of 0 hides the budget card
            // in the UI step below.
            int limitSeconds = budget != null ? budget.optInt("limit_seconds", 0) : 0;
            int usedSeconds = budget != null ? budget.optInt("used_seconds", 0) : 0;

            // Parse Habitica
            JSONObject habitica = response.optJSONObject("habitica");
            // The game card shows only with a level above zero. Absent fields keep defaults such
            // as 100 max XP and 50 HP.
            boolean hasHabitica = habitica != null && habitica.optInt("level", 0) > 0;
            int level = habitica != null ? habitica.optInt("level", 0) : 0;
            int xp = habitica != null ? habitica.optInt("experience", 0) : 0;
            int xpMax = habitica != null ? habitica.optInt("max_experience", 100) : 100;
            // health and gold may be fractional; the cast truncates, so 42.9 health shows as 42.
            int hp = habitica != null ? (int) habitica.optDouble("health", 50) : 50;
            int hpMax = habitica != null ? habitica.optInt("max_health", 50) : 50;
            int gold = habitica != null ? (int) habitica.optDouble("gold", 0) : 0;

            // Count completed tasks
            int tasksToday = countCompletedTasks(response);

            // Count habits
            int habitCount = countHabits(response);

            // Update UI
            if (getActivity() != null) {
                // isAdded guards against the fragment being detached between parsing and this post
                // running.
                getActivity().runOnUiThread(() -> {
                    if (!isAdded())
                        return;

                    // Mode
                    updateModeDisplay(mode);

                    // Budget
                    if (limitSeconds > 0) {
                        budgetCard.setVisibility(View.VISIBLE);
                        usedTimeText.setText(formatDuration(usedSeconds));
                        limitTimeText.setText("/ " + formatDuration(limitSeconds) + " limit");

                        // Integer percentage, truncated: 5400 used of 7200 gives 75, and 9000 of
                        // 7200 gives 125, which min caps at 100 for the bar. The used and limit
                        // texts are not capped.
                        int percentage = limitSeconds > 0 ? (usedSeconds * 100 / limitSeconds) : 0;
                        budgetProgressBar.setProgress(Math.min(percentage, 100));
                    } else {
                        budgetCard.setVisibility(View.GONE);
                    }

                    // Habitica
                    if (hasHabitica) {
                        habiticaCard.setVisibility(View.VISIBLE);
                        habiticaLevelText.setText("Level " + level);
                        habiticaXpText.setText(xp + " / " + xpMax + " XP");
                        habiticaHpText.setText(hp + " / " + hpMax + " HP");
                        habiticaGoldText.setText(gold + " Gold");
                    } else {
                        habiticaCard.setVisibility(View.GONE);
                    }

                    // Task and habit counts
                    tasksCompletedCount.setText(String.valueOf(tasksToday));
                    habitsCount.setText(String.valueOf(habitCount));
                });
            }

        } catch (Exception e) {
            // Any failure here happens before the post, so every card stays as it was.
            Log.e(TAG, "Error parsing stats data: " + e.getMessage());
        }
    }

    /**
     * Maps a mode string to card text, description and colour. Matching is exact and
     * case-sensitive, so an unknown or differently cased value such as "Focused" falls through to
     * Free Time. It is called on the main thread, both from onViewCreated and from the posted
     * update.
     */
    private void updateModeDisplay(String mode) {
        int color;
        String text;
        String desc;

        switch (mode) {
            case "focused":
                color = ContextCompat.getColor(requireContext(), R.color.dravotra_focused);
                text = "Focused Mode";
                desc = "Learning time - only approved apps";
                break;
            case "quiet_time":
                color = ContextCompat.getColor(requireContext(), R.color.dravotra_quiet_time);
                text = "Quiet Time";
                desc = "Rest time - device is paused";
                break;
            case "free_time":
            default:
                color = ContextCompat.getColor(requireContext(), R.color.dravotra_free_time);
                text = "Free Time";
                desc = "All apps available";
                break;
        }

        currentModeText.setText(text);
        currentModeText.setTextColor(color);
        modeDescription.setText(desc);
    }

    /**
     * Counts the entries in the whole tasks array whose completed flag is true; no date is
     * checked. A missing array, or any parse error, gives 0 instead of failing the stats update.
     */
    private int countCompletedTasks(JSONObject response) {
        try {
            if (response.has("tasks")) {
                JSONArray tasks = response.getJSONArray("tasks");
                int count = 0;
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject task = tasks.getJSONObject(i);
                    if (task.optBoolean("completed", false)) {
                        count++;
                    }
                }
                return count;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error counting tasks: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Counts entries regardless of their content, so three habit objects give 3; a missing or
     * non-array habits value gives 0.
     */
    private int countHabits(JSONObject response) {
        try {
            if (response.has("habits")) {
                JSONArray habits = response.getJSONArray("habits");
                return habits.length();
            }
        } catch (Exception e) {
            Log.w(TAG, "Error counting habits: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Copies the background choice into preferences. This runs on the executor thread, and apply()
     * makes the disk write asynchronous. With no personalization object nothing is written, and
     * earlier saved values stay.
     */
    private void savePersonalizationData(JSONObject response) {
        try {
            JSONObject personalization = response.optJSONObject("personalization");

            if (personalization == null) {
                Log.d(TAG, "No personalization data in dashboard response");
                return;
            }

            String backgroundUrl = personalization.optString("background_url", "");

            // Get gradient from fallback object or top-level
            String gradientStart = personalization.optString("dominant_color", "#1E3A2F");
            // Start colour is gradient_fallback.start if present, else dominant_color, else the
            // built-in default; end colour is gradient_fallback.end if present, else the built-in
            // default. For example, dominant_color plus a fallback object that has only end keeps
            // dominant_color as the start.
            String gradientEnd = "#2C3E50";

            JSONObject gradientFallback = personalization.optJSONObject("gradient_fallback");
            if (gradientFallback != null) {
                gradientStart = gradientFallback.optString("start", gradientStart);
                gradientEnd = gradientFallback.optString("end", "#2C3E50");
            }

            // All five keys go through one editor, so they are applied together.
            SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("background_url", backgroundUrl)
                    .putString("gradient_start", gradientStart)
                    .putString("gradient_end", gradientEnd)
                    .putString("background_title", personalization.optString("background_title", "Dravotra Classic"))
                    .putString("background_type", personalization.optString("background_type", "default"))
                    .apply();

            Log.d(TAG, "Saved personalization: " + backgroundUrl);

        } catch (Exception e) {
            // Errors are caught here so a bad personalization object does not stop the budget,
            // game and count parsing that follows.
            Log.e(TAG, "Error saving personalization: " + e.getMessage());
        }
    }

    /**
     * Leftover seconds are dropped: 3725 gives "1h 2m" and 59 gives "0m"; the hours part appears
     * only from 3600 upward.
     */
    private String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load already queued still runs after shutdown; its posted UI update then stops at the
        // isAdded check.
        if (!backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }
    }
}
