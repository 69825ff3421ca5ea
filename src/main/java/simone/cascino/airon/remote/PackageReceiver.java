/*
 * Reacts to package install and removal broadcasts. It drops a fully removed app from the stored
 * excluded set, and it reacts when the companion "plus" package is added or removed.
 */
package simone.cascino.airon.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import simone.cascino.airon.data.MyQueries;
import simone.cascino.airon.util.Utils;

public class PackageReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // EXTRA_REPLACING is true during an update, so only a real uninstall is handled here.
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            String pkg = intent.getDataString();
            // The data string looks like "package:com.example.app", and stripping the prefix
            // leaves the bare name. A "packages" broadcast is sent only if at least one stored row
            // was deleted.
            int code = MyQueries.deletePackages(context, pkg.replace("package:", ""));
            if(code > 0) context.sendBroadcast(new Intent("packages"));
        }
        /* install or removal of the plus app: on removal the default settings of the application are restored */
        if(intent.getDataString().equals("package:"+context.getPackageName()+"plus"))
        {
            if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) Utils.checkPremium(context);
            else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                Utils.restoreDefault(context);
                Intent confirm = new Intent("simone.cascino.airon.confirmation.check");
                // Uses the literal reason value 1 rather than a Reasons constant.
                confirm.putExtra("reason", 1);
                context.sendBroadcast(confirm);
            }
        }
    }
}
