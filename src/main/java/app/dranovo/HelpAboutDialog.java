/*
 * Builds the about screen: it fills in the app version and makes two text blocks follow their
 * links. It then connects to every loaded plugin, and PluginInfoListener fills the shared text
 * buffer and counter as each plugin replies.
 */
package app.dranovo;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.List;

public class HelpAboutDialog extends HelpDialog
{
	String helpText;
	int pendingCount;

	public HelpAboutDialog(Context context, boolean isFullscreen)
	{
		super(context, R.layout.help_about, isFullscreen);

		TextView ver = dialog.findViewById(R.id.haAppVer);
		if (ver != null) ver.setText(String.format(context.getString(R.string.ha_version_fmt), AppBWGo.instance.getVersionName()));
		((TextView) dialog.findViewById(R.id.haKJDthx)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView) dialog.findViewById(R.id.haJUCharDet)).setMovementMethod(LinkMovementMethod.getInstance());

		TextView pluginsView = dialog.findViewById(R.id.haPlugins);

		// Cleared before any plugin connects, because each reply appends its line to this text.
		helpText = "";
		List<Plugin> plugs = Plugin.loadPlugins();
		// Set before the first connect so the listener can tell which reply is the last one.
		pendingCount = plugs.size();
		for (Plugin plugin : plugs)
			plugin.connect(new PluginInfoListener(this, pluginsView, context));
	}
}
