package app.dravotra.android.launcher;

import android.graphics.drawable.Drawable;

/**
 * LauncherAppInfo - Model class for an app displayed in the launcher.
 *
 * Contains the app's package name, display label, and icon.
 */
public class LauncherAppInfo {

    private final String packageName;
    private final String label;
    private final Drawable icon;
    private final boolean isDashboard;
    private final boolean isSettings;
    private final boolean isPersonalization;

    public LauncherAppInfo(String packageName, String label, Drawable icon) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.isDashboard = false;
        this.isSettings = false;
        this.isPersonalization = false;
    }

    /**
     * Special items never carry a package name, so only the three flags tell them apart from one
     * another and from ordinary apps.
     */
    private LauncherAppInfo(String label, Drawable icon, boolean isDashboard, boolean isSettings, boolean isPersonalization) {
        this.packageName = null;
        this.label = label;
        this.icon = icon;
        this.isDashboard = isDashboard;
        this.isSettings = isSettings;
        this.isPersonalization = isPersonalization;
    }

    /**
     * Factory method to create a "Dashboard" special item for the app list
     */
    public static LauncherAppInfo createDashboard() {
        return new LauncherAppInfo("Dashboard", null, true, false, false);
    }

    /**
     * Factory method to create a "Settings" special item for the app list
     */
    public static LauncherAppInfo createSettings() {
        return new LauncherAppInfo("Settings", null, false, true, false);
    }

    /**
     * Factory method to create a "Personalization" special item for the app list
     */
    public static LauncherAppInfo createPersonalization() {
        return new LauncherAppInfo("Personalize", null, false, false, true);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isDashboard() {
        return isDashboard;
    }

    public boolean isSettings() {
        return isSettings;
    }

    public boolean isPersonalization() {
        return isPersonalization;
    }

    /**
     * Check if this is a special item (Dashboard, Settings, or Personalization)
     */
    public boolean isSpecialItem() {
        // True for items built by the three factory methods, false for items from the public
        // constructor.
        return isDashboard || isSettings || isPersonalization;
    }

    @Override
    public String toString() {
        return "LauncherAppInfo{" +
                "label='" + label + '\'' +
                ", packageName='" + packageName + '\'' +
                ", isDashboard=" + isDashboard +
                ", isSettings=" + isSettings +
                ", isPersonalization=" + isPersonalization +
                '}';
    }

    /**
     * Equality uses the package name and the three flags only; label and icon are ignored, so the
     * same package with a different label or icon still compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LauncherAppInfo that = (LauncherAppInfo) o;

        if (isDashboard != that.isDashboard) return false;
        if (isSettings != that.isSettings) return false;
        if (isPersonalization != that.isPersonalization) return false;
        // Special items all have a null package name, so the flag checks above are what separate
        // Dashboard, Settings and Personalization.
        return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal items always share a hash code.
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + (isDashboard ? 1 : 0);
        result = 31 * result + (isSettings ? 1 : 0);
        result = 31 * result + (isPersonalization ? 1 : 0);
        return result;
    }
}
