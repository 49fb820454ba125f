/*
 * Gathers plugin captions for the about dialog. Each ready callback adds one HTML line and
 * detaches that plugin. The callback that brings the dialog's pending count to zero writes the
 * whole list under a heading.
 */
package app.dranovo;

import android.content.Context;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

class PluginInfoListener implements Plugin.ReadyListener
{
	final HelpAboutDialog dialog;
	final TextView pluginsView;
	final Context context;

	PluginInfoListener(HelpAboutDialog dialog, TextView pluginsView, Context context)
	{
		this.dialog = dialog;
		this.pluginsView = pluginsView;
		this.context=context;
	}
	
	@Override
	public void onReady(Plugin plugin)
	{
		if (plugin.getCaption() != null)
		{
			dialog.helpText += String.format("<br>%s %s", plugin.getCaption(), plugin.getDescription());
			plugin.detach();
		}

		// Plugins without a caption still count down. With no captions at all, the view is left
		// unchanged.
		if (--dialog.pendingCount == 0 && dialog.helpText.length() > 0)
		{
			pluginsView.setText(HtmlCompat.fromHtml(
					String.format("<i>%s</i>%s", context.getText(R.string.ha_plugins), dialog.helpText), HtmlCompat.FROM_HTML_MODE_LEGACY));
		}
	}
}
