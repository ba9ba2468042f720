/*
 * Shows the family chat for the child set in preferences and sends new messages. Messages load
 * when the view is created and again each time the tab is shown; a successful send clears the
 * input and reloads. All network calls run on one background thread, and their results go back to
 * the UI thread only while the fragment is still added. The messages list is shared with the
 * adapter and is only changed on the UI thread.
 */
package app.dravotra.android.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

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
 * Chat Fragment
 *
 * Shows the family's messages from the child's dashboard and sends new ones.
 */
public class ChatFragment extends Fragment {
    private static final String TAG = "ChatFragment";
    private static final String PREFS_NAME = "DravotraPrefs";
    /**
     * The base URL comes from a JVM system property when set; otherwise the built-in default is
     * used.
     */
    private static final String API_BASE_URL = System.getProperty("dravotra.api_base_url", "https://api.dravotra.app/v1");

    private EditText messageInput;
    /**
     * The adapter keeps this exact list object, so it is cleared and refilled in place.
     */
    private final List<String> messages = new ArrayList<>();
    private ArrayAdapter<String> messagesAdapter;

    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView messagesList = view.findViewById(R.id.messagesList);
        // The adapter wraps the messages field itself, so later in-place changes show after
        // notifyDataSetChanged.
        messagesAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, messages);
        messagesList.setAdapter(messagesAdapter);

        messageInput = view.findViewById(R.id.messageInput);
        view.findViewById(R.id.sendButton).setOnClickListener(v -> sendMessage());

        // The first load starts as soon as the views exist.
        loadMessages();
    }

    /**
     * The home screen hides and shows its tabs, so the messages reload each time this tab is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadMessages();
        }
    }

    /**
     * An empty child_id sends no request. Non-200 codes and exceptions are only logged.
     */
    private void loadMessages() {
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String childId = prefs.getString("child_id", "");
        // An empty token is not checked; the request then carries "Bearer " with no value.
        String token = prefs.getString("device_token", "");

        if (childId.isEmpty()) {
            Log.w(TAG, "No child_id configured");
            return;
        }

        backgroundExecutor.execute(() -> {
            try {
                URL url = new URL(API_BASE_URL + "/dashboard/" + childId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    // A reply without "messages" gives an empty list, which clears what is shown.
                    JSONArray messagesArray = new JSONObject(sb.toString()).optJSONArray("messages");
                    List<String> newMessages = new ArrayList<>();
                    if (messagesArray != null) {
                        for (int i = 0; i < messagesArray.length(); i++) {
                            JSONObject message = messagesArray.getJSONObject(i);
                            // Each entry becomes "sender: text", for example
                            // {"sender":"Mom","text":"Hi"} gives "Mom: Hi"; a missing field turns
                            // into an empty string.
                            newMessages.add(message.optString("sender") + ": " + message.optString("text"));
                        }
                    }

                    // The reply can arrive after the fragment left its activity, so both the
                    // activity and isAdded are checked before touching views.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (!isAdded())
                                return;
                            // Replacing the contents in place keeps the adapter bound to the same
                            // list.
                            messages.clear();
                            messages.addAll(newMessages);
                            messagesAdapter.notifyDataSetChanged();
                        });
                    }
                } else {
                    Log.e(TAG, "Dashboard API returned: " + conn.getResponseCode());
                }

                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Error loading messages: " + e.getMessage());
            }
        });
    }

    /**
     * Empty text sends nothing. On 200 the field is cleared and the messages reload.
     */
    private void sendMessage() {
        // Surrounding whitespace is dropped, so " hi " sends "hi" and a message of only spaces
        // sends nothing.
        String text = messageInput.getText().toString().trim();
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String childId = prefs.getString("child_id", "");
        String token = prefs.getString("device_token", "");

        if (text.isEmpty() || childId.isEmpty()) {
            return;
        }

        backgroundExecutor.execute(() -> {
            try {
                URL url = new URL(API_BASE_URL + "/dashboard/" + childId + "/messages");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                // A POST with a body needs output enabled before getOutputStream is called.
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("text", text);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes());
                os.flush();
                os.close();

                if (conn.getResponseCode() == 200) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (!isAdded())
                                return;
                            messageInput.setText("");
                            // This load is queued on the same executor, so it runs after the send
                            // that triggered it has finished.
                            loadMessages();
                        });
                    }
                } else {
                    Log.e(TAG, "Sending message failed: " + conn.getResponseCode());
                }

                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Error sending message: " + e.getMessage());
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Work still queued when the view goes away may finish, but no new work is accepted after
        // this.
        if (!backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }
    }
}
