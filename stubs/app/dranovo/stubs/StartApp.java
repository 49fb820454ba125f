// The start command, not a test: it starts the program under Robolectric the way a device does (the
// Application, then the manifest's launcher activity) and writes a picture of the main screen to
// target/screens/main.png. Run it with: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package app.dranovo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import app.dranovo.ActNewSgf;
import app.dranovo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The device's part: the plugins are installed apps.
		PluginInstaller.install(BotPluginService.class, "GOBOT_stub");
		PluginInstaller.install(ServerPluginService.class, "TURNBASED_stub");
		ServerPluginService.clear();
		ServerPluginService.addGame("g1", "Alice", true, true, "(;GM[1]SZ[9];B[ee];W[cc])");
		ServerPluginService.addGame("g2", "Bob", false, false, "(;GM[1]SZ[9];B[ee];W[cc];B[gg])").scoring = true;
		ServerPluginService.addMessage("m1", "Good game", "2024-05-01 10:00", "<p>Good game</p>");

		// A stored game, made by the program's own new-game screen in an earlier session.
		Robolectric.buildActivity(ActNewSgf.class).setup().get().findViewById(R.id.ngBtnStart).performClick();

		// The prefs a second start has: the tutorial was dismissed, this version was seen, and the
		// tips were switched off with their own "stop" box.
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showTut", false)
				.putString("lastVer", version).putBoolean("showTipScreens", false).commit();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View decor = main.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File out = new File("target/screens/main.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Main screen: " + out.getAbsolutePath());
	}
}
