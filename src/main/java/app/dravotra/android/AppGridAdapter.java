/*
 * Shows a list of AppItem entries as RecyclerView cells, each with the item's icon and label, and
 * passes taps to a listener supplied by the caller. RecyclerView calls onCreateViewHolder to
 * inflate a cell, then onBindViewHolder to fill it for a position; the holder binds the data and
 * attaches the click handler.
 */
package app.dravotra.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AppGridAdapter extends RecyclerView.Adapter<AppGridAdapter.AppViewHolder> {
    
    /**
     * The constructor keeps the caller's list reference, and getItemCount and onBindViewHolder
     * read it directly, so later changes to that list need an adapter notification before they
     * show.
     */
    private List<AppItem> apps;
    private OnAppClickListener listener;
    
    public interface OnAppClickListener {
        void onAppClick(AppItem app);
    }
    
    public AppGridAdapter(List<AppItem> apps, OnAppClickListener listener) {
        this.apps = apps;
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_app_icon, parent, false);
        return new AppViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        AppItem app = apps.get(position);
        holder.bind(app, listener);
    }
    
    @Override
    public int getItemCount() {
        return apps.size();
    }
    
    static class AppViewHolder extends RecyclerView.ViewHolder {
        
        private ImageView appIcon;
        private TextView appLabel;
        
        public AppViewHolder(@NonNull View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.appIcon);
            appLabel = itemView.findViewById(R.id.appLabel);
        }
        
        public void bind(AppItem app, OnAppClickListener listener) {
            appIcon.setImageDrawable(app.getIcon());
            appLabel.setText(app.getLabel());
            
            // The handler is set again on every bind because holders are recycled across
            // positions; the lambda captures the item for this position, and a null listener makes
            // taps do nothing.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAppClick(app);
                }
            });
        }
    }
}
