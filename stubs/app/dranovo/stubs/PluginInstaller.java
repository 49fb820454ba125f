// The device's part under Robolectric, not a device: it installs a stand-in plugin service so that
// the app finds it with queryIntentServices(PICK_PLUGIN, GET_RESOLVED_FILTER) and binds to it.
package app.dranovo.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

public final class PluginInstaller {
	static final String ACTION = "mco.prj.srv.bwplugin.PICK_PLUGIN";

	private PluginInstaller() {}

	/**
	 * Installs serviceClass (in the app's own package) with a PICK_PLUGIN filter whose first and only
	 * category is id ("GOBOT_x" or "TURNBASED_x"), and returns the created service. Call it again for
	 * each test: Robolectric resets the package manager between tests. Binding is answered on the main
	 * looper, as are the stand-ins' replies.
	 */
	public static <T extends Service> T install(Class<T> serviceClass, String id) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName(app.getPackageName(), serviceClass.getName());
		ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
		pm.addServiceIfNotPresent(component);
		IntentFilter filter = new IntentFilter(ACTION);
		filter.addCategory(id);
		pm.addIntentFilterForService(component, filter);
		// The app binds with the action, the category and the resolved component; Robolectric looks the
		// binder up by Intent.filterEquals, so this is the same intent.
		Intent bind = new Intent(ACTION).addCategory(id).setComponent(component);
		T service = Robolectric.buildService(serviceClass, bind).create().get();
		ShadowApplication shadowApp = Shadows.shadowOf(app);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
		// As on a device: unbindService does not call onServiceDisconnected.
		shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
		return service;
	}
}
