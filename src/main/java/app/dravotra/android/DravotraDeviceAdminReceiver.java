package app.dravotra.android;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin that the permission wizard asks for. While it is active, MonitoringService locks
 * the screen when Quiet Time starts (the force-lock policy in res/xml/device_admin.xml).
 */
public class DravotraDeviceAdminReceiver extends DeviceAdminReceiver {
}
