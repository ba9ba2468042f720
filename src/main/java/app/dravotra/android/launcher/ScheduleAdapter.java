/*
 * Binds a list of schedule items to rows that show the start and end times in 12-hour form, the
 * schedule's name, and a colour bar and label for its mode. The adapter keeps the caller's list
 * reference, so its item count and each bound row always reflect that list as it is at bind time.
 * Each ViewHolder caches its five child views once and formats each item in bind.
 */
package app.dravotra.android.launcher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.dravotra.android.R;

import java.util.List;

/**
 * ScheduleAdapter - RecyclerView adapter for displaying a list of schedules
 */
public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {
    
    /**
     * This is the caller's list, not a copy, so later changes the caller makes to it are what the
     * adapter reads.
     */
    private final List<ScheduleFragment.ScheduleItem> items;
    
    public ScheduleAdapter(List<ScheduleFragment.ScheduleItem> items) {
        this.items = items;
    }
    
    @NonNull
    @Override
    public ScheduleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_schedule, parent, false);
        return new ScheduleViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ScheduleViewHolder holder, int position) {
        // The position must be below items.size(); the RecyclerView keeps it within the count from
        // getItemCount.
        ScheduleFragment.ScheduleItem item = items.get(position);
        holder.bind(item);
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    /**
     * ViewHolder for schedule items
     */
    static class ScheduleViewHolder extends RecyclerView.ViewHolder {
        private final TextView startTime;
        private final TextView endTime;
        private final View modeIndicator;
        private final TextView scheduleName;
        private final TextView scheduleMode;
        
        public ScheduleViewHolder(@NonNull View itemView) {
            super(itemView);
            startTime = itemView.findViewById(R.id.scheduleStartTime);
            endTime = itemView.findViewById(R.id.scheduleEndTime);
            modeIndicator = itemView.findViewById(R.id.modeIndicator);
            scheduleName = itemView.findViewById(R.id.scheduleName);
            scheduleMode = itemView.findViewById(R.id.scheduleMode);
        }
        
        /**
         * The same holder is reused for other items, so every field is set on each bind and no
         * value from a previous item stays.
         */
        public void bind(ScheduleFragment.ScheduleItem item) {
            // Format and set times (24-hour to 12-hour conversion for display)
            startTime.setText(formatTime(item.getStartTime()));
            endTime.setText(formatTime(item.getEndTime()));
            
            // Set name and mode
            scheduleName.setText(item.getName());
            
            // Set mode indicator color and text
            String mode = item.getMode();
            int color;
            String modeText;
            
            // Only "quiet_time" and "focused" are matched; any other mode string, including an
            // unknown one, shows as Free Time. A null mode makes the switch throw a
            // NullPointerException.
            switch (mode) {
                case "quiet_time":
                    color = ContextCompat.getColor(itemView.getContext(), R.color.dravotra_quiet_time);
                    modeText = "Quiet Time";
                    break;
                case "focused":
                    color = ContextCompat.getColor(itemView.getContext(), R.color.dravotra_focused);
                    modeText = "Focused Mode";
                    break;
                default:
                    color = ContextCompat.getColor(itemView.getContext(), R.color.dravotra_free_time);
                    modeText = "Free Time";
                    break;
            }
            
            modeIndicator.setBackgroundColor(color);
            scheduleMode.setText(modeText);
        }
        
        /**
         * Format time from 24-hour (HH:MM) to 12-hour with AM/PM
         */
        private String formatTime(String time) {
            // A null or empty time shows as blank text.
            if (time == null || time.isEmpty()) return "";
            
            try {
                // For example, "13:05" gives hours 13, which is PM, and 13 % 12 = 1, so it shows
                // "1:05 PM".
                String[] parts = time.split(":");
                int hours = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                
                String amPm = hours >= 12 ? "PM" : "AM";
                hours = hours % 12;
                // Midnight and noon give 0 after the modulo and are shown as 12, so "00:30"
                // becomes "12:30 AM" and "12:00" becomes "12:00 PM".
                if (hours == 0) hours = 12;
                
                return String.format("%d:%02d %s", hours, minutes, amPm);
            } catch (Exception e) {
                // Input that cannot be parsed is shown unchanged; for example, "9" has no minutes
                // part, so parts[1] throws and "9" is returned.
                return time;
            }
        }
    }
}
