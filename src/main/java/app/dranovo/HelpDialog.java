/*
 * Creates a dialog with no title from a layout resource and stretches it over the whole screen. It
 * wires an optional close button and sets the window to forced fullscreen or forced
 * non-fullscreen. Subclasses find their views through the shared dialog field and call show() once
 * they are set up.
 */
package app.dranovo;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

public class HelpDialog 
{
	Dialog dialog;

	HelpDialog(Context context, int dialogRid, boolean isFullscreen) 
	{
		dialog = new Dialog(context, R.style.PopupHelp);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
		ViewGroup loDlg = (ViewGroup)inf.inflate(dialogRid,null);
		dialog.setContentView(loDlg);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		final ImageButton btClose = dialog.findViewById(R.id.haButtonClose);  // close button
		// A layout without this button gets no close handler.
		if (btClose != null) btClose.setOnClickListener(v -> dialog.dismiss());
		
		// Each branch sets one window flag and clears the other, so the two flags are never set
		// together.
		if (isFullscreen) 
		{
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} 
		else 
		{
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	public void show()
	{
		dialog.show();
	}
}
