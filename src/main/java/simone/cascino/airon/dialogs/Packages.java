/*
 * Shows a dialog where the user chooses, from the installed apps that can be launched, which ones
 * to exclude, and stores that choice. onCreateDialog builds the list view and either restores
 * appList, excludedPackages and isFinished from saved state or starts LoadPackages. LoadPackages
 * fills both lists in the background, then tells the adapter and reveals the list. The Save button
 * writes excludedPackages only after loading has set isFinished, because until then the lists are
 * incomplete.
 */
package simone.cascino.airon.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import simone.cascino.airon.R;
import simone.cascino.airon.adapters.PackagesAdapter;
import simone.cascino.airon.data.MyQueries;

public class Packages extends DialogFragment {
    private RecyclerView appListView;
    private PackagesAdapter adapter;
    private ArrayList<ApplicationInfo> appList;
    private ArrayList<String> excludedPackages;
    private ProgressBar progress;
    /**
     * Set to true only in onPostExecute. It decides whether a recreated dialog reloads and whether
     * Save writes anything, and it is kept in the saved state.
     */
    private boolean isFinished = false;
    // The loading task reads apps and stored rows through this, since it can outlive the activity.
    private Context appContext;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Must be assigned before LoadPackages runs, because the task and checkForLaunchIntent
        // read it.
        appContext = getActivity().getApplicationContext();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_packages, null);

        appListView = (RecyclerView) v.findViewById(R.id.applistView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        appListView.setHasFixedSize(true);
        appListView.setLayoutManager(mLayoutManager);
        progress = (ProgressBar) v.findViewById(R.id.progress);
        // On recreation the lists come back exactly as saved, so a finished load is not repeated.
        if(savedInstanceState != null) {
            appList = savedInstanceState.getParcelableArrayList("appList");
            isFinished = savedInstanceState.getBoolean("isFinished");
            excludedPackages = savedInstanceState.getStringArrayList("excludedPackages");
        }else {
            appList = new ArrayList<ApplicationInfo>();
            excludedPackages = new ArrayList<String>();
        }
        // The adapter is given appList and excludedPackages, which LoadPackages later fills in
        // place before calling notifyDataSetChanged.
        adapter = new PackagesAdapter(getActivity(), appList, excludedPackages);
        appListView.setAdapter(adapter);
        // A dialog recreated in the middle of a load restarts it; doInBackground clears both lists
        // first.
        if(!isFinished) {
            new LoadPackages().execute();
        }
        else {
            progress.setVisibility(View.GONE);
            appListView.setVisibility(View.VISIBLE);
        }
        builder.setView(v);
        builder.setTitle(R.string.pref_exclude_apps);
        // The positive slot closes and the negative slot saves, each with its own listener.
        builder.setPositiveButton(R.string.dialog_close, new CloseListener());
        builder.setNegativeButton(R.string.dialog_save, new SaveListener());

        return builder.create();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onCreateDialog.
        outState.putParcelableArrayList("appList", appList);
        outState.putStringArrayList("excludedPackages", excludedPackages);
        outState.putBoolean("isFinished", isFinished);
    }

    class CloseListener implements DialogInterface.OnClickListener {


        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes without touching stored data.
            dismiss();

        }
    }

    class SaveListener implements DialogInterface.OnClickListener {


        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Saving replaces the stored set: every row is deleted, then the current list is
            // written. The "packages" broadcast tells listeners the set changed. While the list is
            // still loading it is incomplete, so the stored set is kept.
            if(isFinished) {
                MyQueries.deleteAll(getActivity());
                MyQueries.savePackages(getActivity(), excludedPackages);
                Intent savePackages = new Intent("packages");
                getActivity().sendBroadcast(savePackages);
            }
            // Dismissal happens whether or not anything was written.
            dismiss();

        }
    }
    /**
     * doInBackground runs off the main thread and onPostExecute runs back on it, so the view
     * changes are made only in onPostExecute.
     */
    private class LoadPackages extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            // Clearing first keeps a rerun from duplicating entries.
            appList.clear();
            excludedPackages.clear();
            // checkForLaunchIntent appends to appList only the installed applications that have a
            // launch intent.
            checkForLaunchIntent(appContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA));
            // Sorts by visible label, ignoring case. For example, "Calendar" sorts before
            // "camera".
            Collections.sort(appList, new LabelComparator());
            // Each stored row's "packages" column is one excluded package name, and the cursor is
            // closed once all rows are read.
            Cursor allSavedPackages = MyQueries.getAllSavedPackages(appContext);
            while(allSavedPackages.moveToNext()) {
                String packageName = allSavedPackages.getString(allSavedPackages.getColumnIndex("packages"));
                excludedPackages.add(packageName);
            }
            allSavedPackages.close();
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            adapter.notifyDataSetChanged();
            // isFinished becomes true only on the main thread, after the adapter has been told
            // about the new data.
            isFinished = true;
            progress.setVisibility(View.GONE);
            appListView.setVisibility(View.VISIBLE);
        }
        class LabelComparator implements Comparator<ApplicationInfo> {


            @Override
            public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
                // Both labels are loaded again on every comparison, so the sort does a label
                // lookup for each pair it compares.
                return lhs.loadLabel(appContext.getPackageManager()).toString().compareToIgnoreCase(rhs.loadLabel(appContext.getPackageManager()).toString());
            }
        }

    }

    // Keeps only the applications that can be launched
    private void checkForLaunchIntent(List<ApplicationInfo> list) {
        // An exception for one package is printed and only that package is skipped; the rest of
        // the list is still checked.
        Iterator<ApplicationInfo> iterator = list.iterator();

        while(iterator.hasNext()) {
            ApplicationInfo info = iterator.next();

            try {
                // A null launch intent means the app has no launcher entry, so it is left out.
                if(appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null)
                    appList.add(info);
            }catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
