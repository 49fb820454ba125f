// The device's part under Robolectric, not a device: a text toast that carries its message view,
// as Toast.makeText gives it to an app that targets API 29 (Robolectric's own toast has no view).
package app.dranovo.stubs;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		TextView view = new TextView(context);
		view.setId(android.R.id.message);
		view.setText(text);
		toast.setView(view);
		return toast;
	}
}
