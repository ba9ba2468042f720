/*
 * Lets the user pick the launcher background, either one of three built-in dynamic options or a
 * curated theme fetched from the server. Every choice goes through savePersonalization, which
 * writes it to the "DravotraPrefs" SharedPreferences, asks the launcher activity to refresh,
 * redraws the preview from those preferences, and then POSTs the choice to the server on a
 * background thread. If the server replies 200 with a personalization object, its values overwrite
 * the stored ones and the preview is reloaded again. The fields currentBackgroundType and
 * currentThemeId are shared by the click handlers, the theme loader and updateSelectionIndicators,
 * and they decide which check mark or theme is highlighted. Network work runs on a single-thread
 * executor, and each result is handed back to the UI thread only while the fragment is still
 * added.
 */
package app.dravotra.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dravotra.android.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizationFragment extends Fragment {
    private static final String TAG = "PersonalizationFragment";
    private static final String PREFS_NAME = "DravotraPrefs";
    /**
     * The base URL can be overridden by a system property, with a built-in default otherwise; each
     * request appends its own path to it.
     */
    private static final String API_BASE_URL = System.getProperty("dravotra.api_base_url", "https://api.launcher-backend.example/v1");

    // Current background display
    private ImageView currentBackgroundImage;
    private TextView currentBackgroundTitle;

    // Dynamic backgrounds
    private LinearLayout optionDefault;
    /**
     * Each option row maps to one background type key, and only the check of the current type is
     * shown.
     */
    private LinearLayout optionBingDaily;
    private LinearLayout optionUnsplash;
    private ImageView checkDefault;
    private ImageView checkBingDaily;
    private ImageView checkUnsplash;

    // Curated themes
    private RecyclerView themesRecyclerView;
    private TextView curatedThemesHeader;
    private ProgressBar loadingIndicator;

    // State
    private String currentBackgroundType = "default";
    /**
     * A value of -1 means no curated theme. Only ids above zero are highlighted or sent to the
     * server.
     */
    private int currentThemeId = -1;
    private ThemeAdapter themeAdapter;
    /**
     * Starts empty and is handed to the adapter; once themes load it is replaced by the fetched
     * list.
     */
    private List<ThemeAdapter.ThemeItem> curatedThemes = new ArrayList<>();
    /**
     * With one thread, the theme fetch and every save run one at a time in submit order, so a save
     * made during the fetch waits for the fetch to finish.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    public static PersonalizationFragment newInstance() {
        return new PersonalizationFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personalization, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: views must be found before use, and the adapter must exist before
        // loadCurrentPersonalization, because updateSelectionIndicators calls themeAdapter and
        // would hit a null field otherwise.
        initViews(view);
        setupRecyclerView();
        setupClickListeners();
        loadCurrentPersonalization();
        loadThemes();
    }

    private void initViews(View view) {
        // Current background
        currentBackgroundImage = view.findViewById(R.id.currentBackgroundImage);
        currentBackgroundTitle = view.findViewById(R.id.currentBackgroundTitle);

        // Dynamic options
        optionDefault = view.findViewById(R.id.optionDefault);
        optionBingDaily = view.findViewById(R.id.optionBingDaily);
        optionUnsplash = view.findViewById(R.id.optionUnsplash);
        checkDefault = view.findViewById(R.id.checkDefault);
        checkBingDaily = view.findViewById(R.id.checkBingDaily);
        checkUnsplash = view.findViewById(R.id.checkUnsplash);

        // Curated themes
        themesRecyclerView = view.findViewById(R.id.themesRecyclerView);
        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        curatedThemesHeader = view.findViewById(R.id.curatedThemesHeader);
    }

    private void setupRecyclerView() {
        // Lays the theme cards out in two columns.
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 2);
        themesRecyclerView.setLayoutManager(layoutManager);

        // A tap on a theme card reaches onThemeSelected through this method reference.
        themeAdapter = new ThemeAdapter(curatedThemes, this::onThemeSelected);
        themesRecyclerView.setAdapter(themeAdapter);
    }

    private void setupClickListeners() {
        // These keys must match the cases in updateSelectionIndicators and
        // selectDynamicBackground, or no check mark will show.
        optionDefault.setOnClickListener(v -> selectDynamicBackground("default"));
        optionBingDaily.setOnClickListener(v -> selectDynamicBackground("bing_daily"));
        optionUnsplash.setOnClickListener(v -> selectDynamicBackground("unsplash_nature"));
    }

    private void loadCurrentPersonalization() {
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // With nothing saved yet, the type falls back to "default" and the theme id to -1, so the
        // default option is checked.
        currentBackgroundType = prefs.getString("background_type", "default");
        currentThemeId = prefs.getInt("background_theme_id", -1);

        // An empty URL means there is no image, and only the gradient is shown.
        String backgroundUrl = prefs.getString("background_url", "");
        String backgroundTitle = prefs.getString("background_title", "Dravotra Classic");
        String gradientStart = prefs.getString("gradient_start", "#1E3A2F");
        String gradientEnd = prefs.getString("gradient_end", "#2C3E50");

        // Update title
        currentBackgroundTitle.setText(backgroundTitle);

        // Load background preview
        try {
            // Create gradient drawable
            GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor(gradientStart), Color.parseColor(gradientEnd)}
            );
            // The 12 dp radius is converted to pixels; for example, a density of 2.0 gives 24 px.
            gradient.setCornerRadius(12 * getResources().getDisplayMetrics().density);
            currentBackgroundImage.setBackground(gradient);
        } catch (Exception e) {
            // A stored colour string that Color.parseColor rejects is only logged, and the preview
            // keeps its previous background.
            Log.e(TAG, "Error setting gradient: " + e.getMessage());
        }

        // If there's an image URL, load it
        if (!backgroundUrl.isEmpty()) {
            // The image is drawn as the view's content over the gradient background, and it is
            // cached on disk in both source and transformed form.
            Glide.with(this)
                    .load(backgroundUrl)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(currentBackgroundImage);
        } else {
            // Clears an earlier image, so it does not cover the gradient.
            Glide.with(this).clear(currentBackgroundImage);
        }

        // Update selection indicators
        updateSelectionIndicators();
    }

    /**
     * Shows at most one check mark for the three dynamic options and syncs the theme grid's
     * highlight with the current state.
     */
    private void updateSelectionIndicators() {
        // Hide all checks first
        checkDefault.setVisibility(View.GONE);
        checkBingDaily.setVisibility(View.GONE);
        checkUnsplash.setVisibility(View.GONE);

        // Show check for current selection
        switch (currentBackgroundType) {
            case "default":
                checkDefault.setVisibility(View.VISIBLE);
                break;
            case "bing_daily":
                checkBingDaily.setVisibility(View.VISIBLE);
                break;
            case "unsplash_nature":
                checkUnsplash.setVisibility(View.VISIBLE);
                break;
            // A curated selection has no row check; it is shown by the grid's highlight instead.
            case "curated":
                // Theme adapter will handle this
                break;
        }

        // Update theme adapter selection
        if ("curated".equals(currentBackgroundType) && currentThemeId > 0) {
            // For example, type "curated" with id 7 highlights theme 7, while any other type
            // passes -1 and clears the highlight.
            themeAdapter.setSelectedThemeId(currentThemeId);
        } else {
            themeAdapter.setSelectedThemeId(-1);
        }
    }

    private void loadThemes() {
        // The indicator is shown on the UI thread before the fetch is queued, and both the success
        // and the failure paths hide it again.
        loadingIndicator.setVisibility(View.VISIBLE);

        backgroundExecutor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(API_BASE_URL + "/themes");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();

                // Any status other than 200 is thrown as an IOException, so it shares the catch
                // path's log and toast.
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // Lines are joined without newlines, which does not affect the JSON parse.
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    // A reply without a themes array takes the catch path, like a failed request.
                    JSONArray themesArray = jsonResponse.getJSONArray("themes");

                    if (themesArray != null) {
                        List<ThemeAdapter.ThemeItem> themes = new ArrayList<>();

                        for (int i = 0; i < themesArray.length(); i++) {
                            JSONObject themeJson = themesArray.getJSONObject(i);
                            // The id, name, thumbnail_url and gradient fields are required, and
                            // one missing field throws and discards the whole list. The slug,
                            // image_url and dominant_color fields fall back to defaults.
                            ThemeAdapter.ThemeItem theme = new ThemeAdapter.ThemeItem(
                                themeJson.getInt("id"),
                                themeJson.getString("name"),
                                themeJson.optString("slug", ""),
                                themeJson.getString("thumbnail_url"),
                                themeJson.optString("image_url", ""),
                                themeJson.getString("gradient_start"),
                                themeJson.getString("gradient_end"),
                                themeJson.optString("dominant_color", "#2C3E50")
                            );
                            themes.add(theme);
                        }

                        // getActivity is null once the fragment is detached, and then the result
                        // is dropped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                // The fragment may detach between posting and running this block,
                                // so the isAdded check is repeated here.
                                if (!isAdded()) return;
                                // The field is replaced so that it refers to the same list the
                                // adapter now shows.
                                curatedThemes = themes;
                                themeAdapter.updateThemes(themes);
                                curatedThemesHeader.setText("Curated Themes (" + themes.size() + ")");
                                loadingIndicator.setVisibility(View.GONE);
                                // This runs again so that a saved curated theme is highlighted now
                                // that its item exists.
                                updateSelectionIndicators();
                            });
                        }
                    }
                } else {
                    throw new java.io.IOException("HTTP " + responseCode);
                }

                conn.disconnect();

            } catch (Exception e) {
                // Only the exception message is logged.
                Log.e(TAG, "Error loading themes: " + e.getMessage());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (!isAdded()) return;
                        loadingIndicator.setVisibility(View.GONE);
                        Toast.makeText(requireContext(), "Failed to load themes", Toast.LENGTH_SHORT).show();
                    });
                }
            } finally {
                // The connection is disconnected on every path, including after exceptions.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Maps the type key to a title and gradient pair, and any unknown key gets the default values.
     * Dynamic options always store theme id -1 and an empty URL, so only the gradient is shown.
     */
    private void selectDynamicBackground(String backgroundType) {
        String title;
        String gradientStart;
        String gradientEnd;

        switch (backgroundType) {
            case "bing_daily":
                title = "Daily Surprise";
                gradientStart = "#1A5276";
                gradientEnd = "#2E86AB";
                break;
            case "unsplash_nature":
                title = "Nature Random";
                gradientStart = "#145A32";
                gradientEnd = "#1E8449";
                break;
            case "default":
            default:
                title = "Dravotra Classic";
                gradientStart = "#1E3A2F";
                gradientEnd = "#2C3E50";
                break;
        }

        savePersonalization(backgroundType, -1, gradientStart, gradientEnd, title, "");
    }

    /**
     * A curated theme stores its thumbnail URL as the background image and its name as the title.
     */
    private void onThemeSelected(ThemeAdapter.ThemeItem theme) {
        savePersonalization("curated", theme.getId(), theme.getGradientStart(),
                          theme.getGradientEnd(), theme.getName(), theme.getThumbnailUrl());
    }

    private void savePersonalization(String backgroundType, int themeId, String gradientStart,
                                    String gradientEnd, String title, String backgroundUrl) {
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String childId = prefs.getString("child_id", "");
        String deviceToken = prefs.getString("device_token", "");

        // Without a child id, the method changes nothing: no state, no preferences and no request.
        if (childId.isEmpty()) {
            Toast.makeText(requireContext(), "Device not configured", Toast.LENGTH_SHORT).show();
            return;
        }

        // Update local state immediately
        currentBackgroundType = backgroundType;
        // The state is updated before saving so the check marks move at once, before any network
        // reply.
        currentThemeId = themeId;
        updateSelectionIndicators();

        // Save to SharedPreferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("background_type", backgroundType);
        editor.putInt("background_theme_id", themeId);
        editor.putString("gradient_start", gradientStart);
        editor.putString("gradient_end", gradientEnd);
        editor.putString("background_title", title);
        // An empty URL replaces any previously stored background_url, so the gradient shows.
        editor.putString("background_url", backgroundUrl);
        // apply updates the in-memory preferences at once and writes to disk later, so the read in
        // loadCurrentPersonalization below already sees the new values.
        editor.apply();

        // Notify launcher to refresh background
        if (getActivity() instanceof DravotraLauncherActivity) {
            ((DravotraLauncherActivity) getActivity()).refreshBackground();
        }

        // Update UI
        loadCurrentPersonalization();

        // Send to server
        backgroundExecutor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // The stored child id goes into the path and the device token into the header. An
                // empty token is still sent as "Bearer " followed by nothing.
                URL url = new URL(API_BASE_URL + "/dashboard/" + childId + "/personalization");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + deviceToken);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("background_type", backgroundType);
                // Dynamic options pass -1, so their body is only, for example,
                // {"background_type":"default"}. Theme 7 sends
                // {"background_type":"curated","theme_id":7}.
                if (themeId > 0) {
                    body.put("theme_id", themeId);
                }

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "Personalization update response: " + responseCode);

                // On any other status the local choice stays saved, because it is not rolled back.
                // The failure toast appears, and the preview reloads from the preferences, which
                // still hold that choice.
                if (responseCode == 200) {
                    // Read response and update local state with server confirmation
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject jsonResponse = new JSONObject(response.toString());
                    // If the personalization object is missing, nothing is overwritten and no
                    // toast is shown.
                    JSONObject personalization = jsonResponse.optJSONObject("personalization");

                    if (personalization != null) {
                        // Update from server response
                        SharedPreferences.Editor serverEditor = prefs.edit();
                        // Server values replace the local ones, and missing keys take defaults. A
                        // reply without background_type therefore stores "default" even after a
                        // curated pick.
                        serverEditor.putString("background_type", personalization.optString("background_type", "default"));
                        serverEditor.putInt("background_theme_id", personalization.optInt("background_theme_id", -1));
                        serverEditor.putString("background_url", personalization.optString("background_url", ""));
                        serverEditor.putString("background_title", personalization.optString("background_title", "Dravotra Classic"));

                        JSONObject gradientFallback = personalization.optJSONObject("gradient_fallback");
                        // The gradient is replaced only when the reply has a gradient_fallback
                        // object; otherwise the locally saved colours remain.
                        if (gradientFallback != null) {
                            serverEditor.putString("gradient_start", gradientFallback.optString("start", "#1E3A2F"));
                            serverEditor.putString("gradient_end", gradientFallback.optString("end", "#2C3E50"));
                        }
                        // This apply runs on the background thread, and the reload posted below
                        // reads the updated in-memory values.
                        serverEditor.apply();

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (!isAdded()) return;
                                // Reload UI with server data
                                loadCurrentPersonalization();

                                // Broadcast a mode status refresh
                                Intent refreshIntent = new Intent("REFRESH_MODE_STATUS");
                                // An implicit broadcast that carries only the action string and no
                                // extras.
                                requireContext().sendBroadcast(refreshIntent);

                                Toast.makeText(requireContext(), "Background updated!", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (!isAdded()) return;
                            Toast.makeText(requireContext(), "Failed to update background", Toast.LENGTH_SHORT).show();
                            // Reload UI from saved preferences
                            loadCurrentPersonalization();
                        });
                    }
                }

                conn.disconnect();

            } catch (Exception e) {
                // Network and JSON failures end up here. The preview reloads from the preferences,
                // which still hold the local choice.
                Log.e(TAG, "Error saving personalization: " + e.getMessage());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (!isAdded()) return;
                        Toast.makeText(requireContext(), "Connection error", Toast.LENGTH_SHORT).show();
                        loadCurrentPersonalization();
                    });
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets already queued tasks finish; their UI work is skipped by the isAdded
        // checks. It waits for the fragment's end, as a recreated view loads through it again.
        if (!backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }
    }
}
