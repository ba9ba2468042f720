/*
 * Exercises FocusedActivity, a WebView host, across several areas: which dashboard URL it loads,
 * how messages to the dravotraBrowserNative bridge change website rules and navigation, and which
 * URLs its WebViewClient lets through. It also covers website time bookkeeping, geolocation
 * prompts, and key and close handling. Robolectric loads no pages, so the tests read the last URL
 * handed to the WebView and call the client callbacks themselves. Messages are JSON strings posted
 * through the bridge, and the main looper is idled after each one so that handlers posted there
 * run before the assertions.
 */
package app.dravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public class FocusedActivityTest extends StandInTest {

    /**
     * Idling after setup runs the work the activity posts while starting, such as the first URL
     * load.
     */
    private ActivityController<FocusedActivity> open(String browseUrl) {
        Intent intent = new Intent(app, FocusedActivity.class);
        if (browseUrl != null) {
            intent.putExtra("browse_url", browseUrl);
        }
        ActivityController<FocusedActivity> controller = Robolectric.buildActivity(FocusedActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static ShadowWebView web(FocusedActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /** The bridge as the page last loaded sees it; Robolectric loads no page, so its start is reported here. */
    private static FocusedActivity.DravotraBrowserInterface bridge(FocusedActivity activity) {
        // Replays onPageStarted for the last loaded URL because the bridge answers differently
        // depending on which page it believes is shown.
        web(activity).getWebViewClient().onPageStarted(activity.findViewById(R.id.webView), web(activity).getLastLoadedUrl(), null);
        return (FocusedActivity.DravotraBrowserInterface) web(activity).getJavascriptInterface("dravotraBrowserNative");
    }

    private static void post(FocusedActivity activity, JSONObject message) {
        bridge(activity).postMessage(message.toString());
        ShadowLooper.idleMainLooper();
    }

    private static void back(FocusedActivity activity) {
        activity.findViewById(R.id.backButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static JSONObject rules(String mode, String[] allowed, String[] blocked) throws Exception {
        return new JSONObject().put("action", "updateRules").put("mode", mode)
                .put("allowedDomains", new JSONArray(allowed)).put("blockedDomains", new JSONArray(blocked));
    }

    /**
     * shouldOverrideUrlLoading returns true when the client takes the URL away from the WebView,
     * so a URL loads only when the answer is false.
     */
    private static boolean loads(FocusedActivity activity, String url) {
        ShadowWebView web = web(activity);
        return !web.getWebViewClient().shouldOverrideUrlLoading((WebView) activity.findViewById(R.id.webView), url);
    }

    @Test
    public void dashboardUrlComesFromTheStatusAndIsSaved() throws Exception {
        register();
        FocusedActivity activity = open(null).get();
        // The dashboard URL comes from an asynchronous status call, so it appears only after the
        // reply.
        await("dashboard load", () -> web(activity).getLastLoadedUrl() != null);
        // Each load appends a _cb parameter with digits, while the saved dashboard_url keeps the
        // URL without it.
        assertTrue(web(activity).getLastLoadedUrl(), web(activity).getLastLoadedUrl()
                .matches("https://dashboard\\.kidmode\\.example/child/child-1\\?_cb=\\d+"));
        assertEquals("https://dashboard.kidmode.example/child/child-1", prefs.getString("dashboard_url", ""));
    }

    @Test
    public void withoutTheServerTheSavedOrDefaultDashboardLoads() throws Exception {
        // Before registration, the default dashboard host is loaded at once, with _cb as the first
        // query parameter.
        FocusedActivity first = open(null).get();
        assertTrue(web(first).getLastLoadedUrl().startsWith("https://dashboard.focusapp.example?_cb="));

        register();
        prefs.edit().putString("dashboard_url", "https://dashboard.focusapp.example/saved?tab=1").commit();
        // When the status call fails, the saved URL is used instead. Because that URL already has
        // the query tab=1, the suffix is joined with & rather than ?.
        serveHtmlErrors();
        FocusedActivity activity = open(null).get();
        await("dashboard load", () -> web(activity).getLastLoadedUrl() != null);
        assertTrue(web(activity).getLastLoadedUrl().startsWith("https://dashboard.focusapp.example/saved?tab=1&_cb="));
    }

    @Test
    public void browsingFollowsTheDashboardsRules() throws Exception {
        // A browse_url extra opens straight onto that page and shows the back button.
        FocusedActivity activity = open("https://www.kids.example.org/start").get();
        assertEquals("https://www.kids.example.org/start", web(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backButton).getVisibility());

        // Back returns to the dashboard and hides the button again.
        back(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.backButton).getVisibility());
        assertTrue(web(activity).getLastLoadedUrl().startsWith("https://dashboard.focusapp.example?_cb="));

        // updateRules stores the allowed entries as a string set; a bar separates a domain from
        // its path pattern.
        post(activity, rules("focused", new String[]{"kids.example.org", "video.example.com|/learn/*"},
                new String[]{"ads.kids.example.org"}));
        assertEquals(Set.of("kids.example.org", "video.example.com|/learn/*"), prefs.getStringSet("allowed_websites", null));

        post(activity, new JSONObject().put("action", "navigate").put("url", "https://video.example.com/games"));
        assertTrue(web(activity).getLastLoadedUrl().startsWith("https://dashboard.focusapp.example?_cb="));
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("action: 'navigationBlocked'"));

        post(activity, new JSONObject().put("action", "navigate").put("url", "video.example.com/learn/fractions"));
        assertEquals("https://video.example.com/learn/fractions", web(activity).getLastLoadedUrl());
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("action: 'navigationComplete', data: { domain: 'video.example.com'"));

        // The outside page now shown gets no answer from the bridge.
        post(activity, rules("free_time", new String[0], new String[0]));
        // The free_time rules were posted from the outside page and so were ignored. The focused
        // rules still refuse games.example.com, and the package query from that page returns an
        // empty list.
        assertFalse(loads(activity, "https://games.example.com/"));
        assertEquals("[]", bridge(activity).getInstalledPackages());
    }

    @Test
    public void websiteRulesPutBlockedFirstAndMatchSubdomainsAndPaths() throws Exception {
        FocusedActivity activity = open(null).get();
        post(activity, rules("focused", new String[]{"kids.example.org", "video.example.com|/learn/*"},
                new String[]{"ads.kids.example.org", "kids.example.org|/chat"}));
        post(activity, new JSONObject().put("action", "navigate").put("url", "https://kids.example.org/"));
        assertTrue(loads(activity, "https://www.maths.kids.example.org/page"));
        assertFalse(loads(activity, "https://ads.kids.example.org/banner"));
        // Blocked entries win over allowed ones: an ads. subdomain of an allowed domain is
        // refused. The path entry /chat refuses exactly /chat but not /chat/rooms.
        assertFalse(loads(activity, "https://kids.example.org/chat"));
        assertTrue(loads(activity, "https://kids.example.org/chat/rooms"));
        assertTrue(loads(activity, "https://video.example.com/learn/a/b"));
        assertFalse(loads(activity, "https://video.example.com/learning"));
        assertFalse(loads(activity, "https://notkids.example.org/"));

        back(activity);
        post(activity, rules("free_time", new String[0], new String[]{"games.example.com"}));
        post(activity, new JSONObject().put("action", "navigate").put("url", "https://anything.example.net/"));
        // In free_time anything loads except the hosts on the blocked list.
        assertTrue(loads(activity, "https://anything.example.net/"));
        assertFalse(loads(activity, "https://games.example.com/"));

        // Outside browsing mode only the dashboard and API hosts load.
        back(activity);
        // Once back has left browsing mode, only the dashboard host loads. A different host that
        // merely begins with the same name, dashboard.focusapp.example.net, is refused.
        assertFalse(loads(activity, "https://anything.example.net/"));
        assertFalse(loads(activity, "https://dashboard.focusapp.example.net/home"));
        assertTrue(loads(activity, "https://dashboard.focusapp.example/home"));
    }

    @Test
    public void bridgeOpensSettingsAppsAndAnswersQueries() throws Exception {
        FocusedActivity activity = open(null).get();
        FocusedActivity.DravotraBrowserInterface bridge = bridge(activity);
        assertEquals("1.0.0", bridge.getVersion());
        assertTrue(bridge.isDravotraBrowser());
        // The installed-packages answer is a JSON array that includes this app.
        assertTrue(new JSONArray(bridge.getInstalledPackages()).toString().contains("app.dravotra.android"));

        // openSettings starts MainActivity with show_settings set, which keeps it on its panel
        // instead of routing by mode.
        post(activity, new JSONObject().put("action", "openSettings"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("show_settings", false));

        install("org.example.reader", "Reader");
        // launchApp starts the named package's launch activity.
        post(activity, new JSONObject().put("action", "launchApp").put("packageName", "org.example.reader"));
        assertEquals("org.example.reader.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // browseUrl follows the same rules: a blocked host reloads the dashboard, while any other
        // host is loaded exactly as given.
        post(activity, rules("free_time", new String[0], new String[]{"games.example.com"}));
        post(activity, new JSONObject().put("action", "browseUrl").put("url", "https://games.example.com/"));
        assertTrue(web(activity).getLastLoadedUrl().startsWith("https://dashboard.focusapp.example?_cb="));
        post(activity, new JSONObject().put("action", "browseUrl").put("url", "https://library.example.org/"));
        assertEquals("https://library.example.org/", web(activity).getLastLoadedUrl());
    }

    @Test
    public void websiteTimeIsAddedToThePendingUsage() throws Exception {
        prefs.edit().putString("pending_website_usage", "[{\"domain\":\"kids.example.org\",\"seconds_used\":5}]").commit();
        ActivityController<FocusedActivity> controller = open("https://www.kids.example.org/");
        Thread.sleep(1100);
        // The time is written while the activity is torn down, so the full pause, stop and destroy
        // sequence is run.
        controller.pause().stop().destroy();

        JSONArray pending = new JSONArray(prefs.getString("pending_website_usage", "[]"));
        assertEquals(1, pending.length());
        assertEquals("kids.example.org", pending.getJSONObject(0).getString("domain"));
        assertTrue(pending.toString(), pending.getJSONObject(0).getLong("seconds_used") >= 6);
    }

    @Test
    public void debugLogsAndConsoleErrorsReachTheServer() throws Exception {
        register();
        FocusedActivity activity = open(null).get();
        // The activity's debug log lines are sent to the server, so the dashboard-loading message
        // appears in the server logs.
        await("dashboard log", () -> server.logs().contains("Loading dashboard URL: "));

        // An ERROR console message is forwarded in the form "JS Error: message (line N)".
        web(activity).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("weather failed", "app.js", 12, ConsoleMessage.MessageLevel.ERROR));
        await("console error", () -> server.logs().contains("JS Error: weather failed (line 12)"));
    }

    @Test
    public void geolocationAsksForTheLocationPermission() {
        // With the permission denied, the geolocation prompt must request it instead of answering
        // at once.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        FocusedActivity activity = open(null).get();
        boolean[] allowed = new boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
        web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://dashboard.focusapp.example", callback);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The permission result for request code 100 completes the saved geolocation callback with
        // allow set to true.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);
    }

    @Test
    public void closeBroadcastEndsItAndSystemKeysAreSwallowed() {
        FocusedActivity activity = open(null).get();
        // Each of these key codes must be reported as handled, and none of them may finish the
        // activity.
        for (int key : new int[]{KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_APP_SWITCH,
                KeyEvent.KEYCODE_SEARCH, 312, KeyEvent.KEYCODE_BACK}) {
            assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        assertFalse(activity.isFinishing());

        // The close broadcast is addressed to this package and handled on the main looper, hence
        // the idle before the check.
        app.sendBroadcast(new Intent("CLOSE_FOCUSED_MODE").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
