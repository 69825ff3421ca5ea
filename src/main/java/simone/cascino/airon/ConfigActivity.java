/*
 * Configuration screen for an OffArea home-screen widget, where the user picks a color from a grid
 * and an opacity percentage. onCreate restores the values from saved state, or else from the
 * stored widget configuration, and writes defaults when nothing is stored. The two listeners write
 * into colorIndex and alpha, which setup() later reads to save the values, paint the widget and
 * return the widget id to the host.
 */
package simone.cascino.airon;

import adrt.ADRTLogCatReader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import simone.cascino.airon.adapters.ColorsAdapter;
import simone.cascino.airon.data.MyQueries;
import simone.cascino.airon.util.MyData;
import simone.cascino.airon.widget.OffArea;

public class ConfigActivity extends AppCompatActivity {
	/**
	 * On each tap it records the grid position as the chosen color and has the adapter move its
	 * check mark there.
	 */
	class ColorClickListener implements AdapterView.OnItemClickListener {

        private final ColorsAdapter adapter;

        public void onItemClick(AdapterView adapterview, View view, int position, long id)
        {
            colorIndex = position;
            adapter.setColorIndex(position);
        }

        ColorClickListener(ColorsAdapter coloradapter)
        {
            adapter = coloradapter;
        }
    
	}
	
	/**
	 * Copies the seek bar's progress into alpha as a percentage and updates the label beside it,
	 * for example "40%".
	 */
	class AlphaChangeListener implements SeekBar.OnSeekBarChangeListener {

        private final TextView alphaValue;

        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
        {
            alpha = progress;
            alphaValue.setText(progress + "%");
        }

        public void onStartTrackingTouch(SeekBar seekbar)
        {
        }

        public void onStopTrackingTouch(SeekBar seekbar)
        {
        }

        AlphaChangeListener(TextView textview)
        {
            alphaValue = textview;
        }
    
	}
	
	/**
	 * Index into colors for the chosen color; it defaults to 0.
	 */
	private int colorIndex;
    /**
     * Opacity as a percentage; it defaults to 100 (fully opaque).
     */
    private int alpha;
    /**
     * Stays 0 when the launching intent has no extras, and is INVALID_APPWIDGET_ID when the extras
     * lack the id.
     */
    private int widgetId;
    private int[] colors;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		colorIndex = 0;
		alpha = 100;
		setContentView(R.layout.activity_config);
		// Set first so that leaving without pressing setup reports cancellation to the widget
		// host.
		setResult(RESULT_CANCELED);
		Bundle bundle = getIntent().getExtras();
		SeekBar seekbar;
		TextView textview;
		GridView gridview;
		if (bundle != null)
		{
			widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		seekbar = (SeekBar)findViewById(R.id.alphaSetter);
		textview = (TextView)findViewById(R.id.alphaValue);
		gridview = (GridView)findViewById(R.id.colorGrid);
        // Values saved in onSaveInstanceState take priority over the stored configuration, so
        // choices the user has not yet confirmed survive recreation.
        if (savedInstanceState != null)
        {
            colorIndex = savedInstanceState.getInt("widget_color");
            alpha = savedInstanceState.getInt("widget_alpha");
        } else
        {
            Cursor cursor = MyQueries.getWidgetConfig(this, widgetId);
            // With no stored row, the defaults (index 0, alpha 100) are saved at once, so the
            // widget has a stored configuration from the start.
            if (cursor == null || cursor.getCount() == 0)
            {
                MyQueries.saveWidgetConfig(this, widgetId, colorIndex, alpha);
            } else
            {
                cursor.moveToFirst();
                colorIndex = cursor.getInt(cursor.getColumnIndex("widget_color"));
                alpha = cursor.getInt(cursor.getColumnIndex("widget_alpha"));
            }
            if (cursor != null)
            {
                cursor.close();
            }
        }
        // Loaded after colorIndex is decided; setup() later indexes this same array with
        // colorIndex.
        colors = getResources().getIntArray(R.array.colors);
        ColorsAdapter coloradapter = new ColorsAdapter(this, colors, colorIndex);
        gridview.setAdapter(coloradapter);
        gridview.setOnItemClickListener(new ColorClickListener(coloradapter));
        // The progress is set before the listener is attached, so the label text below is written
        // directly instead of by the listener.
        seekbar.setProgress(alpha);
        textview.setText(alpha + "%");
        seekbar.setOnSeekBarChangeListener(new AlphaChangeListener(textview));
	}
	
	public void setup(View view)
    {
        // Saves the final choice before the widget is drawn.
        MyQueries.updateWidgetConfig(this, widgetId, colorIndex, alpha);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        String pack = getPackageName();
        RemoteViews views = new RemoteViews(pack, R.layout.widget_off_area);
        int color = colors[colorIndex];
        int blue = Color.blue(color);
        int red = Color.red(color);
        int green = Color.green(color);
        // percentage (0-100) to 0-255 alpha channel
        int actualAlpha = (255 * alpha) / 100;
        int argb = Color.argb(actualAlpha, red, green, blue);
        views.setInt(R.id.area, "setBackgroundColor", argb);
        Intent intent = new Intent(this, OffArea.class);
        // The broadcast action is the preference key with a "widget_" prefix.
        intent.setAction("widget_" + MyData.PREFERENCE_TURN_OFF);
        intent.putExtra("id", widgetId);
        // The widget id is the request code because these intents differ only in their "id" extra,
        // which PendingIntent matching ignores; with one shared code, every widget would get the
        // same PendingIntent and the same id.
        PendingIntent pendingintent = PendingIntent.getBroadcast(this, widgetId, intent, 0);
        views.setOnClickPendingIntent(R.id.area, pendingintent);
        manager.updateAppWidget(widgetId, views);
        // Returning the widget id with RESULT_OK tells the host that configuration finished and
        // the widget should be kept.
        Intent intent1 = new Intent();
        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, intent1);
        finish();
    }
	
	public void expl12(View view)
    {
        ExplanationDialog.newInstance(12).show(getSupportFragmentManager(), "");
    }
	
	public void expl13(View view)
    {
        ExplanationDialog.newInstance(13).show(getSupportFragmentManager(), "");
    }
	
	protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putInt("widget_color", colorIndex);
        bundle.putInt("widget_alpha", alpha);
    }
	
	public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.config_menu, menu);
        return true;
    }
	
	/**
	 * Every menu item opens the same explanation dialog before passing to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        ExplanationDialog.newInstance(16).show(getSupportFragmentManager(), "");
        return super.onOptionsItemSelected(menuitem);
    }
}
