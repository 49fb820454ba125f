/*
 * Opens the what's-new help layout and, if it has a wnAppVer view, fills it with the app's version
 * name formatted by wn_ver_fmt.
 */
package app.dranovo;

import android.content.Context;
import android.widget.TextView;

class WhatsNewDialog extends HelpDialog {

    WhatsNewDialog(Context context, boolean isFullscreen) {
        super(context, R.layout.help_whatsnew, isFullscreen);

        TextView tvAppVer = dialog.findViewById(R.id.wnAppVer);
        if (tvAppVer != null) {
            String ver = String.format(context.getString(R.string.wn_ver_fmt), AppBWGo.instance.getVersionName());
            tvAppVer.setText(ver);
        }
    }

}
