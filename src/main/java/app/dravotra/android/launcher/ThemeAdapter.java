/*
 * Shows theme items as cards in a RecyclerView, each with a name, a diagonal two-color gradient, a
 * thumbnail loaded through Glide and a highlight when its id matches the selected id.
 * onCreateViewHolder inflates item_theme into a ThemeViewHolder, and onBindViewHolder passes the
 * item, the result of comparing its id with selectedThemeId, and the shared listener to bind.
 * Replacing the list or changing the selected id redraws every visible row. Taps reach the
 * listener given at construction.
 */
package app.dravotra.android.launcher;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.dravotra.android.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * Adaptador para el RecyclerView de temas.
 */
public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {

    /**
     * Receives the item of the tapped card; it is not called when the adapter was built with a
     * null listener.
     */
    public interface OnThemeClickListener {
        void onThemeClick(ThemeItem theme);
    }

    /**
     * Modelo de datos para un tema.
     */
    public static class ThemeItem {
        /**
         * Compared with selectedThemeId on each bind to decide whether the card is highlighted.
         */
        private final int id;
        private final String name;
        private final String slug;
        private final String thumbnailUrl;
        private final String imageUrl;
        /**
         * Color strings go to Color.parseColor, for example "#FF0000" and "#0000FF"; if either
         * fails to parse, the card falls back to a solid color instead of a gradient.
         */
        private final String gradientStart;
        private final String gradientEnd;
        private final String dominantColor;

        public ThemeItem(int id, String name, String slug, String thumbnailUrl, 
                        String imageUrl, String gradientStart, String gradientEnd, 
                        String dominantColor) {
            this.id = id;
            this.name = name;
            this.slug = slug;
            this.thumbnailUrl = thumbnailUrl;
            this.imageUrl = imageUrl;
            this.gradientStart = gradientStart;
            this.gradientEnd = gradientEnd;
            this.dominantColor = dominantColor;
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public String getSlug() { return slug; }
        public String getThumbnailUrl() { return thumbnailUrl; }
        public String getImageUrl() { return imageUrl; }
        public String getGradientStart() { return gradientStart; }
        public String getGradientEnd() { return gradientEnd; }
        public String getDominantColor() { return dominantColor; }
    }

    /**
     * The list is stored by reference and not copied; it may be null, which getItemCount treats as
     * empty.
     */
    private List<ThemeItem> themes;
    private final OnThemeClickListener listener;
    /**
     * With -1, no card is highlighted unless some item actually has id -1.
     */
    private int selectedThemeId = -1; // -1 = ninguno seleccionado

    public ThemeAdapter(List<ThemeItem> themes, OnThemeClickListener listener) {
        this.themes = themes;
        this.listener = listener;
    }

    /**
     * A full refresh is needed because both the previously selected row and the newly selected row
     * must be rebound.
     */
    public void setSelectedThemeId(int themeId) {
        this.selectedThemeId = themeId;
        notifyDataSetChanged();
    }

    public void updateThemes(List<ThemeItem> newThemes) {
        this.themes = newThemes;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_theme, parent, false);
        return new ThemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThemeViewHolder holder, int position) {
        ThemeItem theme = themes.get(position);
        holder.bind(theme, selectedThemeId == theme.getId(), listener);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder never reads from it.
        return themes != null ? themes.size() : 0;
    }

    static class ThemeViewHolder extends RecyclerView.ViewHolder {
        private final CardView themeCard;
        private final View themeGradient;
        private final ImageView themeThumbnail;
        private final TextView themeName;
        private final ImageView selectedIndicator;

        public ThemeViewHolder(@NonNull View itemView) {
            super(itemView);
            themeCard = itemView.findViewById(R.id.themeCard);
            themeGradient = itemView.findViewById(R.id.themeGradient);
            themeThumbnail = itemView.findViewById(R.id.themeThumbnail);
            themeName = itemView.findViewById(R.id.themeName);
            selectedIndicator = itemView.findViewById(R.id.selectedIndicator);
        }

        public void bind(ThemeItem theme, boolean isSelected, OnThemeClickListener listener) {
            // Configurar nombre
            themeName.setText(theme.getName());

            // Configurar gradiente de fondo
            try {
                // parseColor throws on a malformed or null string, and the catch covers any
                // exception; the fallback then replaces any gradient left on a recycled view.
                int startColor = Color.parseColor(theme.getGradientStart());
                int endColor = Color.parseColor(theme.getGradientEnd());

                GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{startColor, endColor}
                );
                // Converts 12dp to pixels; at density 2.0 the radius is 24px.
                gradient.setCornerRadius(12 * itemView.getContext().getResources().getDisplayMetrics().density);
                themeGradient.setBackground(gradient);
            } catch (Exception e) {
                // Fallback a color por defecto si falla el parsing
                themeGradient.setBackgroundColor(Color.parseColor("#2C3E50"));
            }

            // Cargar thumbnail con Glide
            Glide.with(itemView.getContext())
                .load(theme.getThumbnailUrl())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(themeThumbnail);

            // Mostrar indicador de selección
            selectedIndicator.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            // Estilizar la tarjeta según selección
            float density = itemView.getContext().getResources().getDisplayMetrics().density;
            // Both branches set elevation and background because holders are recycled; without the
            // else branch, a reused card would keep the previous item's highlight. At density 3.0,
            // selected cards get 24px elevation and others 12px.
            if (isSelected) {
                themeCard.setCardElevation(8 * density);
                themeCard.setCardBackgroundColor(Color.parseColor("#E8F5E9")); // Verde claro
            } else {
                themeCard.setCardElevation(4 * density);
                themeCard.setCardBackgroundColor(Color.TRANSPARENT);
            }

            // Click listener
            itemView.setOnClickListener(v -> {
                // The lambda captures the item from this bind and replaces any click handler set
                // by an earlier bind of the same holder.
                if (listener != null) {
                    listener.onThemeClick(theme);
                }
            });
        }
    }
}
