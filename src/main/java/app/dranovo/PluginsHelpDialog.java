/*
 * Opens the plugins help layout through HelpDialog. It gives each of its two text views a
 * LinkMovementMethod so that the links inside them respond to taps.
 */
package app.dranovo;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

class PluginsHelpDialog extends HelpDialog {

    PluginsHelpDialog(Context context, boolean isFullscreen) {
        super(context, R.layout.help_plugins, isFullscreen);
        TextView txtVw = dialog.findViewById(R.id.hpBWDGS);
        txtVw.setMovementMethod(LinkMovementMethod.getInstance());

        txtVw = dialog.findViewById(R.id.hpBWGNU);
        txtVw.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
