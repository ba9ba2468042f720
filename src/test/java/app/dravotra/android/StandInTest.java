package app.dravotra.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.dravotra.stub.StandInApiServer;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: a fresh stand-in API server for each test, the app's preferences, and waits
 * for the app's network threads that come back through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected static final String BASE = System.getProperty("dravotra.api_base_url");
    protected StandInApiServer server;
    protected Application app;
    protected SharedPreferences prefs;
    private HttpServer htmlServer;

    @Before
    public void startStandIn() throws Exception {
        server = StandInApiServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DravotraPrefs", 0);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopStandIn() {
        server.stop();
        if (htmlServer != null) {
            htmlServer.stop(0);
        }
    }

    /** Puts a fresh stand-in back in place of the error server. */
    protected void restartStandIn() throws Exception {
        htmlServer.stop(0);
        htmlServer = null;
        server = StandInApiServer.start();
    }

    /** Whether the app has logged a line containing the text under the tag. */
    protected static boolean logged(String tag, String text) {
        return org.robolectric.shadows.ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    /** In place of the stand-in, a server that answers every call with a non-JSON error page. */
    protected void serveHtmlErrors() throws Exception {
        server.stop();
        htmlServer = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(BASE).getPort()), 0);
        htmlServer.createContext("/", exchange -> {
            byte[] page = "<html>Bad gateway</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        htmlServer.start();
    }

    /** Registers with the seeded code and stores what registration and the first status store. */
    protected void register() throws Exception {
        JSONObject reply = call("POST", "/devices/register", new JSONObject().put("code", "FAMILY42"));
        prefs.edit().putString("api_url", reply.getString("api_check_url"))
                .putString("device_token", reply.getString("device_token"))
                .putBoolean("configured", true)
                .putString("child_id", "child-1")
                .putString("background_url", "")
                .commit();
    }

    /** Calls the stand-in as the registered device; answers {"status": N, ...body}. */
    protected JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", "Bearer " + prefs.getString("device_token", ""));
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        byte[] bytes = (status < 400 ? conn.getInputStream() : conn.getErrorStream()).readAllBytes();
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8)).put("status", status);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Runs the main looper's clock forward. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The row of a list at the given position, after laying the list out on a phone-sized screen. */
    protected static View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Installs an app with a launcher activity. */
    protected void install(String packageName, String label) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        android.content.ComponentName main = new android.content.ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        filter.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Every view of the given type below root, in layout order. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
