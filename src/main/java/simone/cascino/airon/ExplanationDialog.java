/*
 * Shows an explanation dialog whose title and message are picked by an integer type stored in the
 * fragment arguments. It always has a close button. It also has an unlock button when the stored
 * premium flag is false and the type is not 3; that button opens the key's store page through
 * PremiumUtils.buyKey. Instances should come from newInstance so that onCreateDialog finds the
 * "type" argument.
 */
package simone.cascino.airon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import simone.cascino.airon.util.MyData;
import simone.cascino.airon.util.PremiumUtils;

public class ExplanationDialog extends DialogFragment {
	
	class CloseClickListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			dismiss();
		}
		
	}
	
	class UnlockClickListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			// This only opens the store listing; the flag changes later, when checkPremium runs
			// again.
			PremiumUtils.buyKey(getActivity());

		}
		
	}
	
	/**
	 * The id goes into the arguments Bundle, which the framework keeps when it re-creates the
	 * fragment; onCreateDialog reads it back under the same "type" key.
	 */
	public static ExplanationDialog newInstance (int id) {
		Bundle args = new Bundle();
	    args.putInt("type", id);
	    
	    ExplanationDialog frag = new ExplanationDialog();
	    frag.setArguments(args);
	    return frag;
	}
	

	@Override
	public Dialog onCreateDialog(Bundle savedInstance) {

		
		// Types 0 to 4, and 12, 13 and 16 of the setup screen, are handled. Any other value shows
		// an empty title and message.
		int type = getArguments().getInt("type");
		
		// Both strings start empty, so an unhandled type still builds a valid dialog.
		String dialogText = "";
		String title = "";
		switch (type) {
		case 0:
			dialogText = getString(R.string.expl_vib);
			title = getString(R.string.pref_vibration);
			break;
			
		case 1:
			dialogText = getString(R.string.expl_detection);
			title = getString(R.string.pref_swipe);
			break;
			
		case 2:
			dialogText = getString(R.string.expl_voice);
			title = getString(R.string.pref_voice);
			break;
		case 3:
			dialogText = getString(R.string.expl_main);
			title = getString(R.string.expl);
			break;
		case 4:

			title = getString(R.string.premium);
			// The premium flag written by PremiumUtils.checkPremium picks the message: true shows
			// the done text, false shows the pitch to buy.
			boolean p = MyData.fetchBoolean(getActivity(), "premium_is_present");
			
			if (p)
				dialogText = getString(R.string.expl_premium_done);
			else
				dialogText = getString(R.string.expl_premium);
			break;
		case 12:
			dialogText = getString(R.string.expl_color);
			title = getString(R.string.pref_color);
			break;
		case 13:
			dialogText = getString(R.string.expl_alpha);
			title = getString(R.string.pref_alpha);
			break;
		case 16:
			dialogText = getString(R.string.expl_area);
			title = getString(R.string.pref_area);
			break;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(dialogText);
		builder.setTitle(title);
		// Add the buttons
		builder.setPositiveButton(R.string.dialog_close, new CloseClickListener());

		// The same flag decides the button, so a user who already has premium never sees the
		// unlock option.
		boolean p = MyData.fetchBoolean(getActivity(), "premium_is_present");

		// The main explanation never offers the unlock button
		if (!p && type != 3) {
			builder.setNegativeButton(R.string.dialog_unlock, new UnlockClickListener());
		} 
		
		
		return builder.create();
		
	
	}

}
