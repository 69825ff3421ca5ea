/*
 * Helpers shared across the app: premium verification, resetting premium-only preferences, opening
 * the store page, enabling modes, and finding the foreground app's package. Each enable method
 * first writes a flag through MyData and then broadcasts an intent whose action is that same key,
 * so a receiver that reads the flag on receipt already sees true. checkPremium and restoreDefault
 * together decide PREMIUM_VERIFIED: a signature match sets it and announces it, while any other
 * outcome resets the related settings to their base values.
 */
package simone.cascino.airon.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.List;

public class Utils {

    /**
     * Counts as premium only if the companion package is installed and signed with the same
     * certificate as this app; the REASON_INSTALLED broadcast tells listeners the status changed.
     */
    public static void checkPremium(Context context) {
        String ouroboros = context.getPackageName();
        PackageManager p = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = p.getPackageInfo("simone.cascino.aironplus", 0);
            if (p.checkSignatures(ouroboros, packageInfo.packageName) == PackageManager.SIGNATURE_MATCH) {
                MyData.saveBoolean(context, MyData.PREMIUM_VERIFIED, true);
                Intent intent = new Intent(Reasons.ACTION_REASON);
                intent.putExtra(Reasons.REASON, Reasons.REASON_INSTALLED);
                context.sendBroadcast(intent);

            } else {
                restoreDefault(context);
            }
        } catch (PackageManager.NameNotFoundException e) {
            restoreDefault(context);
        }
    }

    /**
     * Clears PREMIUM_VERIFIED and puts the vibration, detection, strategy and voice settings back
     * to their base values.
     */
    public static void restoreDefault(Context context) {
        MyData.saveInt(context, MyData.PREFERENCE_VIBRATION_ON, 0);

        if (MyData.fetchBoolean(context, MyData.PREFERENCE_M_FIX)) {
            MyData.saveInt(context, MyData.PREFERENCE_DETECTIONS_ON, 1);
            MyData.saveInt(context, MyData.PREFERENCE_DETECTIONS_OFF, 1);
        } else {
            MyData.saveInt(context, MyData.PREFERENCE_DETECTIONS_ON, 2);
            MyData.saveInt(context, MyData.PREFERENCE_DETECTIONS_OFF, 2);
        }

        MyData.saveInt(context, MyData.PREFERENCE_VIBRATION_OFF, 0);
        MyData.saveInt(context, MyData.PREFERENCE_STRATEGY, 0);
        MyData.saveBoolean(context, MyData.PREFERENCE_VOICE, false);
        MyData.saveBoolean(context, MyData.PREMIUM_VERIFIED, false);
    }

    public static void buyKey(Context context) {
        // Opens the store details page for the companion package through an ACTION_VIEW intent
        // with a market: URI.
        Intent store = new Intent(Intent.ACTION_VIEW);
        store.setData(Uri.parse("market://details?id=simone.cascino.aironplus"));
        context.startActivity(store);
    }

    public static void enableFlipMode(Context context) {
        MyData.saveBoolean(context, MyData.PREFERENCE_FLIP, true);
        context.sendBroadcast(new Intent(MyData.PREFERENCE_FLIP));
    }

    public static void enableOffMode(Context context) {
        MyData.saveBoolean(context, MyData.PREFERENCE_TURN_OFF, true);
        context.sendBroadcast(new Intent(MyData.PREFERENCE_TURN_OFF));
    }

    public static void enableOnMode(Context context) {
        MyData.saveBoolean(context, MyData.PREFERENCE_TURN_ON, true);
        context.sendBroadcast(new Intent(MyData.PREFERENCE_TURN_ON));
    }

    private static ActivityManager activityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Asks for at most one running task, the most recent, and returns the package of its top
     * activity.
     */
    public static String getPreLollipop(Context context) {
        List<ActivityManager.RunningTaskInfo> tasks = activityManager(context).getRunningTasks(1);
        ActivityManager.RunningTaskInfo ar = tasks.get(0);

        return ar.topActivity.getPackageName();
    }

    /**
     * Scans running processes for one in the foreground and returns its first package, or an empty
     * string when no process passes every check.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getLollipop(final Context context) {
        try {
            Field processState = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            ActivityManager am = activityManager(context);
            for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
                // Larger importance values mean less important, so every process ranked below
                // foreground is skipped.
                if (appProcess.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    continue;
                }
                // Only processes with no recorded importance reason code are considered.
                if (appProcess.importanceReasonCode != ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                    continue;
                }
                // hidden field, read through reflection
                int state = processState.getInt(appProcess);
                if (state != 2) {
                    continue;
                }
                return appProcess.pkgList[0];
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return "";
    }
}
