/*
 * Tests the excluded-apps features. PackageReceiver must drop an uninstalled app from the stored
 * list and announce it with a "packages" broadcast, and it must grant or revoke premium by the key
 * app's signature. The Packages dialog must list only launchable apps, sorted by label with stored
 * names ticked. Its negative button saves the ticks, while closing it, rotating or loading apps
 * late must leave the stored set as it was. ShadowPausedAsyncTask's executor is swapped so a test
 * can run the app load at once or hold it back.
 */
package simone.cascino.airon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static simone.cascino.airon.Steps.*;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.Executor;

import simone.cascino.airon.data.MyQueries;
import simone.cascino.airon.dialogs.Packages;
import simone.cascino.airon.remote.PackageReceiver;
import simone.cascino.airon.util.MyData;
import simone.cascino.airon.util.Reasons;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest {

    /**
     * A TreeSet makes the comparison independent of row order and duplicate rows; index 0 is the
     * only column queried.
     */
    private static TreeSet<String> stored() {
        TreeSet<String> names = new TreeSet<String>();
        Cursor cursor = MyQueries.getAllSavedPackages(app());
        while (cursor.moveToNext()) names.add(cursor.getString(0));
        cursor.close();
        return names;
    }

    private static void removed(String packageName, boolean replacing) {
        // Robolectric drops the manifest filter's package scheme, so the intent names its receiver.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName))
                .setClass(app(), PackageReceiver.class).putExtra(Intent.EXTRA_REPLACING, replacing));
        idle();
    }

    @Test
    public void uninstalledAppLeavesTheExcludedList() {
        // Only an actual removal (not replacing) of a stored name changes the list. An update of
        // com.one and the removal of an unknown package send no "packages" broadcast, and that
        // broadcast carries no reason extra (-1).
        MyQueries.savePackages(app(), Arrays.asList("com.one", "com.two"));
        removed("com.one", true);
        removed("com.unknown", false);
        assertEquals(0, sent("packages", -1));
        removed("com.one", false);
        assertEquals("[com.two]", stored().toString());
        assertEquals(1, sent("packages", -1));
    }

    private static Intent keyApp(String action) {
        return new Intent(action, Uri.parse("package:simone.cascino.aironplus")).setClass(app(), PackageReceiver.class);
    }

    @Test
    public void keyAppCountsOnlyWhenSignedLikeTheApp() {
        // The app itself is signed 0a0b. The key app is reinstalled each round, first signed 0c0d,
        // which must leave PREMIUM_VERIFIED false, and then signed 0a0b, which must set it.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        String[] signers = {"0c0d", "0a0b"};
        for (String signer : signers) {
            install("simone.cascino.aironplus", "key", false);
            shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("simone.cascino.aironplus").signatures = new Signature[]{new Signature(signer)};
            app().sendBroadcast(keyApp(Intent.ACTION_PACKAGE_ADDED));
            idle();
            assertEquals(signer, signer.equals("0a0b"), MyData.fetchBoolean(app(), MyData.PREMIUM_VERIFIED));
        }

        // Index 3 is stored first, so the 0 read after removal shows that removing the key app
        // resets PREFERENCE_VIBRATION_ON, besides clearing PREMIUM_VERIFIED and sending one
        // REASON_UNINSTALLED broadcast.
        MyData.saveInt(app(), MyData.PREFERENCE_VIBRATION_ON, 3);
        app().sendBroadcast(keyApp(Intent.ACTION_PACKAGE_REMOVED));
        idle();
        assertFalse(MyData.fetchBoolean(app(), MyData.PREMIUM_VERIFIED));
        assertEquals(0, MyData.fetchInt(app(), MyData.PREFERENCE_VIBRATION_ON, -1));
        assertEquals(1, sent(Reasons.ACTION_REASON, Reasons.REASON_UNINSTALLED));
    }

    /**
     * Only a launchable package gets an activity with a MAIN/LAUNCHER filter. com.hidden is
     * installed without one, and the expected rows show it is not listed even though its label
     * would sort first.
     */
    private static void install(String packageName, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Measuring and laying out at 1000 by 1000 makes the RecyclerView bind its rows; without a
     * layout getChildCount would be 0.
     */
    private static RecyclerView list() {
        RecyclerView view = (RecyclerView) dialog().findViewById(R.id.applistView);
        view.measure(0, 0);
        view.layout(0, 0, 1000, 1000);
        return view;
    }

    /** Each row as the dialog shows it: label, and a + where the box is ticked. */
    private static String rows() {
        RecyclerView view = list();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            shown.append(((TextView) view.getChildAt(i).findViewById(R.id.nameView)).getText())
                    .append(((CheckBox) view.getChildAt(i).findViewById(R.id.checkView)).isChecked() ? "+ " : " ");
        }
        return shown.toString().trim();
    }

    /**
     * com.c is stored before the dialog opens, so Gamma starts ticked. The executor decides
     * whether the app load runs at once (Runnable::run) or waits in a list (loads::add).
     */
    private static ActivityController<FragmentActivity> showDialog(Executor loads) {
        install("com.b", "beta", true);
        install("com.a", "Alpha", true);
        install("com.c", "Gamma", true);
        install("com.hidden", "Aaa service", false);
        MyQueries.savePackages(app(), Arrays.asList("com.c"));
        ShadowPausedAsyncTask.overrideExecutor(loads);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        new Packages().show(controller.get().getSupportFragmentManager(), "packages");
        idle();
        return controller;
    }

    @Test
    public void dialogListsLaunchableAppsAndSavesTheTicks() {
        showDialog(Runnable::run);
        // "Alpha", "beta", "Gamma" is case-insensitive order; by plain character codes "beta"
        // would come last.
        assertEquals("Alpha beta Gamma+", rows());

        // Clicking a name toggles its box: Alpha becomes ticked and Gamma unticked.
        list().getChildAt(0).findViewById(R.id.nameView).performClick();
        list().getChildAt(2).findViewById(R.id.nameView).performClick();
        assertEquals("Alpha+ beta Gamma", rows());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("[com.a]", stored().toString());
        assertEquals(1, sent("packages", -1));
    }

    @Test
    public void closeKeepsTheStoredSetAndRotationKeepsTheTicks() {
        ActivityController<FragmentActivity> controller = showDialog(Runnable::run);
        // Ticks beta and then recreates the activity; the ticks must survive, and the positive
        // button must close without writing or broadcasting.
        list().getChildAt(1).findViewById(R.id.nameView).performClick();
        controller.recreate();
        idle();
        assertEquals("Alpha beta+ Gamma+", rows());

        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[com.c]", stored().toString());
        assertEquals(0, sent("packages", -1));
    }

    @Test
    public void rotationOrSaveWhileAppsLoadKeepsTheStoredSet() {
        // The load never runs before the rotation, so the dialog is saved while it has no app
        // list. The stored set must still be just com.c.
        ArrayList<Runnable> loads = new ArrayList<Runnable>();
        ActivityController<FragmentActivity> controller = showDialog(loads::add);
        controller.recreate();
        idle();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("[com.c]", stored().toString());

        // Nothing is asserted after this; the test only requires that a load finishing after the
        // rotation runs without an exception.
        loads.get(0).run(); // the load started before the rotation ends after it
        idle();
    }
}
