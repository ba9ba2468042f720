/*
 * Shows the child's schedules and tasks in two lists filled from one dashboard request, and sends
 * task completion toggles back to the server. onViewCreated connects each RecyclerView to an
 * adapter that holds the fragment's own list object, then starts a load. Loads and toggles run one
 * at a time on a single background thread. Parsed results are passed to the main thread, which
 * refills those same lists in place and notifies the adapters. A toggle that succeeds queues a new
 * load, so the lists change only from server data. A load is skipped when no child_id is stored in
 * preferences.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dravotra.android.R;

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

/**
 * Schedule Fragment
 * 
 * Shows:
 * - Today's schedule
 * - Pending tasks to complete
 * - Completion status
 */
public class ScheduleFragment extends Fragment {
    private static final String TAG = "ScheduleFragment";

    // Views
    private RecyclerView scheduleRecyclerView;
    private RecyclerView tasksRecyclerView;
    private LinearLayout emptyState;

    // Data
    private List<ScheduleItem> scheduleItems = new ArrayList<>();
    /**
     * scheduleItems and taskItems are created once and the adapters keep these same objects, so
     * updates must clear and refill them in place; assigning new lists would leave the adapters
     * showing the old ones.
     */
    private List<TaskItem> taskItems = new ArrayList<>();

    // Adapters
    private ScheduleAdapter scheduleAdapter;
    private TaskAdapter taskAdapter;

    // Threading
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    // Constants
    private static final String PREFS_NAME = "DravotraPrefs";
    /**
     * Read once when the class loads: the JVM system property is used if set, otherwise the
     * built-in default; every request path in this class is appended to it.
     */
    private static final String API_BASE_URL = System.getProperty("dravotra.api_base_url", "https://api.dravotra.app/v1");

    public static ScheduleFragment newInstance() {
        return new ScheduleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize views
        scheduleRecyclerView = view.findViewById(R.id.scheduleRecyclerView);
        tasksRecyclerView = view.findViewById(R.id.tasksRecyclerView);
        emptyState = view.findViewById(R.id.emptyState);

        // Setup RecyclerViews
        setupRecyclerViews();

        // Load data
        loadDashboardData();
    }

    private void setupRecyclerViews() {
        // Schedule
        scheduleRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        scheduleAdapter = new ScheduleAdapter(scheduleItems);
        scheduleRecyclerView.setAdapter(scheduleAdapter);

        // Tasks
        tasksRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // this::onTaskToggle fires for both a checkbox tap and a row tap, and receives the
        // TaskItem bound to that row.
        taskAdapter = new TaskAdapter(taskItems, this::onTaskToggle);
        tasksRecyclerView.setAdapter(taskAdapter);
    }

    /**
     * Works like the first load. The fragment must be attached, since requireContext throws
     * otherwise. It must also be called after onViewCreated, because the posted UI update uses the
     * adapters and views set there.
     */
    public void refreshData() {
        loadDashboardData();
    }

    private void loadDashboardData() {
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String childId = prefs.getString("child_id", "");
        String token = prefs.getString("device_token", "");

        // A missing child_id reads as empty and ends the load with a warning and no UI change; an
        // empty token is still sent in the header.
        if (childId.isEmpty()) {
            Log.w(TAG, "No child_id configured");
            return;
        }

        // The single-thread executor runs loads and toggles one at a time in the order they were
        // queued, so a load queued by a toggle starts only after that toggle's request has
        // finished.
        backgroundExecutor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(API_BASE_URL + "/dashboard/" + childId);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Only status 200 is parsed; any other code is logged and the lists stay as they
                // are.
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined without separators; JSON treats line breaks as whitespace,
                    // so the parsed object is the same.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    JSONObject response = new JSONObject(sb.toString());
                    parseDashboardData(response);
                } else {
                    Log.e(TAG, "Dashboard API returned: " + responseCode);
                }

                conn.disconnect();
            } catch (Exception e) {
                // Network, stream and JSON errors all land here, so a failed load leaves the
                // current lists on screen.
                Log.e(TAG, "Error loading dashboard: " + e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Runs on the executor thread. It builds complete new lists first and changes the
     * adapter-backed lists only on the main thread, so the RecyclerViews never see a half-filled
     * list. A missing key gives an empty list. A key present with a non-array value throws and
     * aborts the whole update, which leaves both lists unchanged.
     */
    private void parseDashboardData(JSONObject response) {
        try {
            // Parse schedules
            List<ScheduleItem> newSchedules = new ArrayList<>();
            if (response.has("schedules")) {
                JSONArray schedules = response.getJSONArray("schedules");
                for (int i = 0; i < schedules.length(); i++) {
                    JSONObject s = schedules.getJSONObject(i);
                    // optString without a default turns each missing field into an empty string,
                    // never null.
                    newSchedules.add(new ScheduleItem(
                            s.optString("id"),
                            s.optString("name"),
                            s.optString("mode"),
                            s.optString("start_time"),
                            s.optString("end_time")));
                }
            }

            // Parse tasks
            List<TaskItem> newTasks = new ArrayList<>();
            if (response.has("tasks")) {
                JSONArray tasks = response.getJSONArray("tasks");
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject t = tasks.getJSONObject(i);
                    // A missing completed is false, priority is "medium", source is "dravotra" and
                    // due_date is empty. A missing id or title becomes an empty string.
                    newTasks.add(new TaskItem(
                            t.optString("id"),
                            t.optString("title"),
                            t.optBoolean("completed", false),
                            t.optString("priority", "medium"),
                            t.optString("due_date", ""),
                            t.optString("source", "dravotra")));
                }
            }

            // Update UI
            if (getActivity() != null) {
                // Adapters and views may only be touched on the main thread; the fragment can be
                // detached by the time this runs, hence the isAdded check.
                getActivity().runOnUiThread(() -> {
                    if (!isAdded())
                        return;

                    // clear and addAll keep the object the adapter holds, and notifyDataSetChanged
                    // redraws every row. The empty-state view below shows only when both lists are
                    // empty: zero schedules and one task keeps it hidden.
                    scheduleItems.clear();
                    scheduleItems.addAll(newSchedules);
                    scheduleAdapter.notifyDataSetChanged();

                    taskItems.clear();
                    taskItems.addAll(newTasks);
                    taskAdapter.notifyDataSetChanged();

                    // Show/hide empty state
                    emptyState.setVisibility(
                            taskItems.isEmpty() && scheduleItems.isEmpty() ? View.VISIBLE : View.GONE);
                });
            }

        } catch (Exception e) {
            // A JSON failure while building the lists skips the UI post entirely, so nothing on
            // screen changes.
            Log.e(TAG, "Error parsing dashboard data: " + e.getMessage());
        }
    }

    /**
     * Asks the server to flip one task and then reloads; nothing local is changed. The item is
     * never modified here, so isCompleted() returns the value from before the tap throughout this
     * method and in the posted toast check.
     */
    private void onTaskToggle(TaskItem task) {
        // Toggle task completion via API
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String childId = prefs.getString("child_id", "");
        String token = prefs.getString("device_token", "");

        backgroundExecutor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(API_BASE_URL + "/dashboard/" + childId + "/toggle-task");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("task_id", task.getId());
                // Sends the opposite of the item's current state: a task shown unchecked is posted
                // as completed true.
                body.put("completed", !task.isCompleted());

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes());
                os.flush();
                os.close();

                // Only a 200 triggers the reload and the toast; other codes are dropped without a
                // log entry. The reload's request is queued behind this task on the one executor
                // thread. The reload calls requireContext from this thread, so if the fragment is
                // detached it throws into the catch below.
                if (conn.getResponseCode() == 200) {
                    // Refresh data
                    loadDashboardData();

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (!isAdded())
                                return;
                            // The toast shows only when the task was open before the tap, meaning
                            // it has just been marked complete; unchecking shows nothing.
                            if (!task.isCompleted()) {
                                Toast.makeText(requireContext(), "Task completed!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                conn.disconnect();
            } catch (Exception e) {
                // Failures in building, sending or reading the request, and in starting the
                // reload, are only logged.
                Log.e(TAG, "Error toggling task: " + e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * shutdown rejects new tasks. Tasks already queued still run to the end. It waits for the
     * fragment's end, as a view recreated later loads through the same executor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }
    }

    // Schedule Item POJO
    public static class ScheduleItem {
        /**
         * Values are stored exactly as parsed; a field missing from the response is an empty
         * string.
         */
        private final String id;
        private final String name;
        private final String mode;
        private final String startTime;
        private final String endTime;

        public ScheduleItem(String id, String name, String mode, String startTime, String endTime) {
            this.id = id;
            this.name = name;
            this.mode = mode;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getMode() {
            return mode;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }
    }

    // Task Item POJO
    public static class TaskItem {
        private final String id;
        private final String title;
        /**
         * Only the constructor sets this. A toggle shows up as a new TaskItem from the next load,
         * not as a change to this field.
         */
        private boolean completed;
        private final String priority;
        private final String dueDate;
        private final String source;

        public TaskItem(String id, String title, boolean completed, String priority, String dueDate, String source) {
            this.id = id;
            this.title = title;
            this.completed = completed;
            this.priority = priority;
            this.dueDate = dueDate;
            this.source = source;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public boolean isCompleted() {
            return completed;
        }

        public String getPriority() {
            return priority;
        }

        public String getDueDate() {
            return dueDate;
        }

        public String getSource() {
            return source;
        }
    }
}
