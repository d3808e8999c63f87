package app.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Detecção do build de desenvolvimento: o dev launcher do Expo está presente,
 * ou o app é depurável e tem o endereço do servidor de desenvolvimento do
 * React Native configurado.
 */
public final class DevLauncherDetector {
	private DevLauncherDetector() {
	}

	public static final DevLauncherDetector instance = new DevLauncherDetector();

	public boolean isDevLauncherAvailable(Context context) {
		boolean available = false;
		try {
			// If the class is present, that alone is enough.
			Class.forName("expo.modules.devlauncher.DevLauncherController");
			return true;
		} catch (ClassNotFoundException e) {
			// A resource ID of 0 means the string resource does not exist.
			if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && context.getResources().getIdentifier("react_native_dev_server_ip", "string", context.getPackageName()) != 0) {
				available = true;
			}
			return available;
		}
	}
}
