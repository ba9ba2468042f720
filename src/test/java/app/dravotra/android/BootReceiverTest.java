/*
 * Sends boot and package-replaced broadcasts to the app's receiver and checks that both start the
 * watchdog and monitoring services in that order, while only the boot broadcast runs an update
 * check whose result reaches the server log.
 */
package app.dravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class BootReceiverTest extends StandInTest {

    /**
     * Returns the short class names of every service started so far, in start order.
     */
    private List<String> startedServices() {
        return shadowOf(app).getAllStartedServices().stream()
                .map(intent -> intent.getComponent().getShortClassName()).collect(Collectors.toList());
    }

    @Test
    public void bootChecksForUpdatesAndStartsBothServices() throws Exception {
        register();
        prefs.edit().putString("device_id", "device-1").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the looper runs the work the receiver posted before the started services are
        // read.
        idleFor(0);
        assertEquals(List.of(".UpdateWatchdogService", ".MonitoringService"), startedServices());
        // The boot update check completes asynchronously, so the log line is awaited rather than
        // asserted straight away.
        await("boot log", () -> server.logs().contains("Boot: Update v2.12.0 available"));
    }

    @Test
    public void packageReplacedStartsBothServicesWithoutACheck() throws Exception {
        register();
        prefs.edit().putString("device_id", "device-1").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idleFor(0);
        assertEquals(List.of(".UpdateWatchdogService", ".MonitoringService"), startedServices());
        // The package-replaced path is told apart by its log lines: the restart message is present
        // and the boot-check message is absent.
        assertTrue(logged("DravotraBootReceiver", "App updated - restarting services"));
        assertTrue(!logged("DravotraBootReceiver", "Boot update check starting"));
    }
}
