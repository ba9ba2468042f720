/*
 * Renders TaskItem rows for a RecyclerView and reports taps back to a listener. The adapter reads
 * directly from the list it is given, so the owner changes that list and calls a notify method to
 * redraw. Each bind resets every visual property of a recycled row and re-attaches the click
 * handlers for the current item.
 */
package app.dravotra.android.launcher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.dravotra.android.R;

import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {

    /**
     * This is the caller's list itself, not a copy. It must only be changed on the main thread and
     * followed by a notify call.
     */
    private final List<ScheduleFragment.TaskItem> items;
    private final OnTaskClickListener listener;

    public interface OnTaskClickListener {
        void onTaskClick(ScheduleFragment.TaskItem task);
    }

    public TaskAdapter(List<ScheduleFragment.TaskItem> items, OnTaskClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_task, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class TaskViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkbox;
        private final TextView title;
        private final TextView priority;
        private final TextView source;

        public TaskViewHolder(View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.taskCheckbox);
            title = itemView.findViewById(R.id.taskTitle);
            priority = itemView.findViewById(R.id.taskPriority);
            source = itemView.findViewById(R.id.taskSource);
        }

        public void bind(ScheduleFragment.TaskItem item, OnTaskClickListener listener) {
            title.setText(item.getTitle());
            checkbox.setChecked(item.isCompleted());

            // Both branches set the flag and alpha explicitly because rows are recycled; without
            // the else, a row reused from a completed task would keep its strike-through.
            if (item.isCompleted()) {
                title.setPaintFlags(title.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                title.setAlpha(0.5f);
            } else {
                title.setPaintFlags(title.getPaintFlags() & (~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG));
                title.setAlpha(1.0f);
            }

            // Priority
            priority.setText(item.getPriority().toUpperCase());
            int color;
            // Colour matching ignores case, so "High" and "high" both get the high colour. Any
            // value other than high or low, including an empty string, gets the medium colour.
            switch (item.getPriority().toLowerCase()) {
                case "high":
                    color = ContextCompat.getColor(itemView.getContext(), R.color.priority_high);
                    break;
                case "low":
                    color = ContextCompat.getColor(itemView.getContext(), R.color.priority_low);
                    break;
                default:
                    color = ContextCompat.getColor(itemView.getContext(), R.color.priority_medium);
                    break;
            }
            priority.getBackground().setTint(color);

            // Source
            if ("habitica".equalsIgnoreCase(item.getSource())) {
                source.setText("Habitica");
            } else {
                source.setText("Dravotra");
            }

            // The checkbox and the whole row both call the same listener with this item. Handlers
            // are replaced on every bind, so a recycled row never reports its previous item. With
            // a null listener, taps do nothing.
            checkbox.setOnClickListener(v -> {
                if (listener != null)
                    listener.onTaskClick(item);
            });

            itemView.setOnClickListener(v -> {
                if (listener != null)
                    listener.onTaskClick(item);
            });
        }
    }
}
