/*
 * Records whether the separate key package is installed, in the "premium_is_present" flag that
 * ExplanationDialog reads. checkPremium sets the flag and broadcasts ACTION on a signature match.
 * In every other case it calls restoreDefault, which clears the flag and resets related settings.
 */
package simone.cascino.airon.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Utilities for premium purchase
 *
 */
public class PremiumUtils {
	
	/**
	 * Action of the broadcast sent once premium is confirmed, with extra "Reason" set to
	 * "installed".
	 */
	private static final String ACTION = "simone.cascino.airon.confirmation.check";
	
	public static void checkPremium (Context ctx) {
		String mine = ctx.getPackageName();
		PackageManager pm = ctx.getPackageManager();
		
		try {
			PackageInfo app = pm.getPackageInfo("simone.cascino.aironplus", 0);
			// The key app only counts when signed with the same certificate
	        int sign = pm.checkSignatures(mine, app.packageName);
	        
	        
	        switch (sign) {
        	case  PackageManager.SIGNATURE_MATCH: 
	        	MyData.saveBoolean(ctx, "premium_is_present", true);
	        	
	        	Intent i = new Intent(ACTION);
	            i.putExtra("Reason", "installed");
	            ctx.sendBroadcast(i);
	            
        		break;
	        // Any result other than SIGNATURE_MATCH, such as a mismatch or an unsigned package,
	        // resets like a missing key.
	        default: restoreDefault(ctx);
	        }
	        
		} catch (PackageManager.NameNotFoundException notPresent) {
			// Key package not installed, so the same reset applies.
			restoreDefault(ctx);
		}
	}
	

	/**
	 * Writes fixed values: vibration 0, swipe_num 2, voice off and premium off.
	 */
	public static void restoreDefault (Context ctx) {
		MyData.saveInt(ctx, "vibration", 0);
		MyData.saveInt(ctx, "swipe_num", 2);
		MyData.saveBoolean(ctx, "voice", false);
		MyData.saveBoolean(ctx, "premium_is_present", false);
	}
	
	public static void buyKey (Context app) {
		Intent viewIntent = 
		        new Intent("android.intent.action.VIEW", 
		        		Uri.parse("market://details?id=simone.cascino.aironplus"));
		app.startActivity(viewIntent);
	}

}
