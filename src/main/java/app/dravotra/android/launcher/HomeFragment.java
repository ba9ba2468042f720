/*
 * Builds the Apps grid from the installed launcher activities and the mode state stored in
 * preferences. refreshApps reads the mode and the allowed and blocked lists, filters the resolved
 * launcher activities, drops duplicates, sorts them by label and puts the Dashboard, Settings and
 * Personalize entries in front. AppsAdapter renders the shared apps list and sends clicks to
 * onAppClick, which opens the dashboard, hands Settings and Personalize to
 * DravotraLauncherActivity, or launches the chosen package. refreshApps needs the fragment to be
 * attached, because it calls requireContext.
 */
package app.dravotra.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dravotra.android.FocusedActivity;
import app.dravotra.android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Home Fragment - the Apps tab
 *
 * Shows Dashboard, Settings and Personalize, then the launchable apps the current mode allows:
 * in focused mode only allowed_apps, in any other mode all but blocked_apps.
 */
public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";
    private static final String PREFS_NAME = "DravotraPrefs";

    /**
     * The adapter keeps this exact list object, so it is cleared and refilled in place.
     */
    private final List<LauncherAppInfo> apps = new ArrayList<>();
    private AppsAdapter adapter;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.homeAppsRecyclerView);
        // Four icons per row.
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 4));
        adapter = new AppsAdapter();
        recyclerView.setAdapter(adapter);

        refreshApps();
    }

    /**
     * Rebuilds the list for the stored mode.
     */
    public void refreshApps() {
        Context context = requireContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored mode, the blocklist rule applies, as in free time.
        String mode = prefs.getString("current_mode", "free_time");
        // Missing lists read as empty, so focused mode without allowed_apps shows only the three
        // special entries.
        Set<String> allowedApps = prefs.getStringSet("allowed_apps", new HashSet<>());
        Set<String> blockedApps = prefs.getStringSet("blocked_apps", new HashSet<>());

        PackageManager pm = context.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<LauncherAppInfo> installed = new ArrayList<>();
        // One ResolveInfo is returned per launcher activity, so a package with several of them
        // shows up more than once here.
        for (ResolveInfo info : pm.queryIntentActivities(launcherIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            // The launcher itself is left out of its own grid.
            if (packageName.equals(context.getPackageName())) {
                continue;
            }
            // For example, in focused mode with allowed_apps {reader} only reader is shown; in
            // free_time with blocked_apps {game}, every app but game is shown.
            boolean shown = "focused".equals(mode)
                    ? allowedApps.contains(packageName)
                    : !blockedApps.contains(packageName);
            LauncherAppInfo app = new LauncherAppInfo(packageName, info.loadLabel(pm).toString(), info.loadIcon(pm));
            // An entry is skipped when it equals one already added, as judged by LauncherAppInfo's
            // equals.
            if (shown && !installed.contains(app)) {
                installed.add(app);
            }
        }
        // The sort ignores case, so "apple" comes before "Banana".
        installed.sort((a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()));

        apps.clear();
        // The special entries fill positions 0 to 2 ahead of the sorted apps.
        apps.add(LauncherAppInfo.createDashboard());
        apps.add(LauncherAppInfo.createSettings());
        apps.add(LauncherAppInfo.createPersonalization());
        apps.addAll(installed);
        Log.d(TAG, "Apps for mode " + mode + ": " + installed.size());

        // When this runs before onViewCreated there is no adapter yet; the list is still rebuilt
        // and shown once the adapter is set.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onAppClick(LauncherAppInfo app) {
        if (app.isDashboard()) {
            SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // This fallback is used when the server gave no dashboard_url, because
            // MonitoringService then removes the key.
            String dashboardUrl = prefs.getString("dashboard_url", "https://dashboard.kiosk.example");
            Intent intent = new Intent(requireContext(), FocusedActivity.class);
            intent.putExtra("dashboard_url", dashboardUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (app.isSettings()) {
            // Settings and Personalize work only when the host is DravotraLauncherActivity; with
            // any other host the click does nothing.
            if (getActivity() instanceof DravotraLauncherActivity) {
                ((DravotraLauncherActivity) getActivity()).showParentPinDialogForSettings();
            }
        } else if (app.isPersonalization()) {
            if (getActivity() instanceof DravotraLauncherActivity) {
                ((DravotraLauncherActivity) getActivity()).showPersonalization();
            }
        } else {
            // The app may have been removed since the last refresh, in which case there is no
            // launch intent and the click is only logged.
            Intent intent = requireContext().getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Log.w(TAG, "No launch intent for: " + app.getPackageName());
            }
        }
    }

    private class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder> {

        @NonNull
        @Override
        public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_app_icon, parent, false);
            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
            LauncherAppInfo app = apps.get(position);
            // The special items carry no icon, so they show stock ones.
            if (app.isDashboard()) {
                holder.appIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), android.R.drawable.ic_menu_agenda));
            } else if (app.isSettings()) {
                holder.appIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), android.R.drawable.ic_menu_manage));
            } else if (app.isPersonalization()) {
                holder.appIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), android.R.drawable.ic_menu_gallery));
            } else {
                holder.appIcon.setImageDrawable(app.getIcon());
            }
            holder.appLabel.setText(app.getLabel());
            // The listener captures this position's entry; rebinding the holder replaces it.
            holder.itemView.setOnClickListener(v -> onAppClick(app));
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        class AppViewHolder extends RecyclerView.ViewHolder {
            private final ImageView appIcon;
            private final TextView appLabel;

            AppViewHolder(@NonNull View itemView) {
                super(itemView);
                appIcon = itemView.findViewById(R.id.appIcon);
                appLabel = itemView.findViewById(R.id.appLabel);
            }
        }
    }
}
