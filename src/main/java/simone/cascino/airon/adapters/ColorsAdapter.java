/*
 * Supplies the color grid: one cell per entry in colors, each filled with its color, with a check
 * mark shown only at the selected index. setColorIndex moves the selection and calls
 * notifyDataSetChanged so the grid redraws its cells and the mark moves.
 */
package simone.cascino.airon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import simone.cascino.airon.R;

public class ColorsAdapter extends BaseAdapter
{

    private int colorIndex;
    private int colors[];
    private Context context;

    public ColorsAdapter(Context context, int colors[], int colorIndex)
    {
        this.context = context;
        this.colors = colors;
        this.colorIndex = colorIndex;
    }

    public int getCount()
    {
        return colors.length;
    }

    public Object getItem(int position)
    {
        return colors[position];
    }

    public long getItemId(int position)
    {
        return 0L;
    }

    public View getView(int position, View view, ViewGroup viewgroup)
    {
        // Each call inflates a new cell, and the view passed in is not reused.
        View view1 = LayoutInflater.from(context).inflate(R.layout.item_color, null);
        view1.findViewById(R.id.cell).setBackgroundColor(colors[position]);
        ImageView imageview = (ImageView)view1.findViewById(R.id.check);
        // GONE hides the check mark on every other cell, so at most one cell shows it.
        if(position == colorIndex)
            imageview.setVisibility(View.VISIBLE);
        else
            imageview.setVisibility(View.GONE);
        return view1;
    }

    public void setColorIndex(int colorIndex)
    {
        this.colorIndex = colorIndex;
        notifyDataSetChanged();
    }
}
