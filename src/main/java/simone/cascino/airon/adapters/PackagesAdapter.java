/*
 * Binds a list of installed applications to RecyclerView rows, each with a name, an icon and a
 * checkbox. It keeps the caller's packages list matched to the boxes that are checked. LoadData
 * loads labels and icons off the main thread and sets them on the row's views when done. Tapping
 * the name toggles the box, and the box's listener adds or removes the package name. The
 * constructor keeps the caller's packages list itself, so selections made here show up in it.
 */
package simone.cascino.airon.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import simone.cascino.airon.R;

public class PackagesAdapter extends RecyclerView.Adapter<PackagesAdapter.ViewHolder> {
	public static class ViewHolder extends RecyclerView.ViewHolder {
		
		TextView nameView;
		ImageView iconView;
		CheckBox checkView;

		public ViewHolder(View view) {
			super(view);
			nameView = (TextView) view.findViewById(R.id.nameView);
			iconView = (ImageView) view.findViewById(R.id.iconView);
			checkView = (CheckBox) view.findViewById(R.id.checkView);
		}
		
	}
	
	/**
	 * doInBackground loads the label and icon on a worker thread because PackageManager lookups
	 * can be slow; onPostExecute then sets both on the UI thread.
	 */
	private class LoadData extends AsyncTask<Void, Void, Drawable> {
		private TextView nameView;
		private ImageView iconView;
		private String name = "";
		private ApplicationInfo info;
		
        public LoadData(ApplicationInfo inf, ImageView icon, TextView txt) {
			info = inf;
			iconView = icon;
			nameView = txt;
		}

		@Override
		protected Drawable doInBackground(Void[] p1) {
			name = info.loadLabel(context.getPackageManager()).toString();
			
			return info.loadIcon(context.getPackageManager());
		}

		@Override
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);
			
			nameView.setText(name);
			iconView.setImageDrawable(result);
		}
		
    }

    class CheckToggleListener implements View.OnClickListener {

        private final ViewHolder viewHolder;

        public void onClick(View view)
        {
            // Calling setChecked fires the PackageCheckListener attached in onBindViewHolder, so
            // tapping the name also updates packages.
            viewHolder.checkView.setChecked(!viewHolder.checkView.isChecked());
        }

        CheckToggleListener(ViewHolder viewholder)
        {
            super();
            viewHolder = viewholder;
        }
    }
	
	class PackageCheckListener implements CompoundButton.OnCheckedChangeListener {

        private final String packageName;

        /**
         * Adds the package when checked and removes its first match when unchecked.
         */
        public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
        {
            if(flag)
            {
                packages.add(packageName);
            } else
            {
                packages.remove(packageName);
            }
        }

        PackageCheckListener(String s)
        {
            super();
            packageName = s;
        }
    }

    private ArrayList<ApplicationInfo> applist;
    private ArrayList<String> packages;
    private Context context;

    public PackagesAdapter(Context context, ArrayList<ApplicationInfo> applist, ArrayList<String> packages)
    {
        this.applist = applist;
        this.context = context;
        this.packages = packages;
    }

	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_package, parent, false);
		return new ViewHolder(view);
	}

	public void onBindViewHolder(ViewHolder holder, int position) {
		ApplicationInfo item = applist.get(position);
		
		// Each bind starts a new task for this row's label and icon.
		new LoadData(item, holder.iconView, holder.nameView).execute();

        // detach the old listener so recycling the view does not alter the selection
        holder.checkView.setOnCheckedChangeListener(null);

        holder.nameView.setOnClickListener(new CheckToggleListener(holder));

        String s = item.packageName;
        // The checked state is set while no listener is attached, so binding only shows membership
        // in packages and does not change it.
        if(packages.contains(s))
            holder.checkView.setChecked(true);
        else
            holder.checkView.setChecked(false);
        // The listener is attached last, so only the user's toggles afterwards change packages.
        holder.checkView.setOnCheckedChangeListener(new PackageCheckListener(s));
	}

	public int getItemCount() {
		return applist.size();
	}

	
}
