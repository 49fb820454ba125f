/*
 * A help dialog built from the nag layout. Its paid-tip text view shows the tip_paid string, and
 * LinkMovementMethod makes the links in it clickable.
 */
package app.dranovo;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

class PaidTipDialog extends HelpDialog {

    PaidTipDialog(Context context, boolean fromMenu) {
        super(context, R.layout.help_nag, fromMenu);
        TextView tvPaid = dialog.findViewById(R.id.tipPaid);
        tvPaid.setText(context.getText(R.string.tip_paid));
        tvPaid.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
