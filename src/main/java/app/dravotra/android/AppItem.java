/*
 * Describes one launcher tile of one of four kinds: an installed app named by package, the
 * Dashboard entry, the Settings entry, or a website. Each constructor fixes the kind and leaves
 * the other fields null or false. launchApp checks the flags in the order dashboard, settings,
 * website, and otherwise launches by package name.
 */
package app.dravotra.android;

import android.graphics.drawable.Drawable;

public class AppItem {
    
    private String packageName;
    private String label;
    private Drawable icon;
    private boolean isDashboard;
    private boolean isSettings;
    private String websiteUrl;
    
    public AppItem(String packageName, String label, Drawable icon) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.isDashboard = false;
        this.isSettings = false;
        this.websiteUrl = null;
    }
    
    /**
     * Passing true for both flags is accepted; launchApp then treats the item as Dashboard because
     * it checks that flag first.
     */
    public AppItem(String label, Drawable icon, boolean isDashboard, boolean isSettings) {
        this.packageName = null;
        this.label = label;
        this.icon = icon;
        this.isDashboard = isDashboard;
        this.isSettings = isSettings;
        this.websiteUrl = null;
    }
    
    public AppItem(String label, Drawable icon, String websiteUrl) {
        this.packageName = null;
        this.label = label;
        this.icon = icon;
        this.isDashboard = false;
        this.isSettings = false;
        this.websiteUrl = websiteUrl;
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
    
    /**
     * A website is recognised only by a non-null URL, so passing null to the third constructor
     * gives an item with no package name that launchApp handles as an installed app.
     */
    public boolean isWebsite() {
        return websiteUrl != null;
    }
    
    public String getWebsiteUrl() {
        return websiteUrl;
    }
}
