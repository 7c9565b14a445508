/*
 * Lists the selectable widget icons and saves the one tapped. onCreate applies a dark or light
 * theme from preferences, reads the saved index "icon_num" and fills the list with one row per
 * name in Constants.MARKETICONS. The adapter pairs each row position with the drawable at the same
 * index in IMAGES and highlights the saved row. A tap stores the position, pushes that drawable to
 * every WidgetElevator instance through RemoteViews, and closes the activity.
 */
package me.selbemex.elevator.activity;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import me.selbemex.elevator.R;
import me.selbemex.elevator.other.Constants;
import me.selbemex.elevator.widget.WidgetElevator;

public class IconSelect extends ListActivity {

	static SharedPreferences preferences;
	private static final String LOG_TAG = "##IconSelect";
	/**
	 * Default 8 points at the last entry of IMAGES, icon8.
	 */
	int selectedIcon = 8;
	/**
	 * The index into this array is the value saved as icon_num; rows are matched by position, so
	 * MARKETICONS names must follow this order and have no more than nine entries, or getView and
	 * the click handler index past the end.
	 */
	public static final int IMAGES[] = {R.drawable.icon0, R.drawable.icon1,
			R.drawable.icon2, R.drawable.icon3, R.drawable.icon4,
			R.drawable.icon5, R.drawable.icon6, R.drawable.icon7,
			R.drawable.icon8};
	ArrayList<HashMap<String, String>> items = new ArrayList<>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// An unset preference means the dark theme; the theme is applied before setContentView so
		// the layout inflates with it.
		boolean themeDark = preferences.getBoolean("pref_theme", true);
		Log.e(LOG_TAG, "themeDark ");
		if (themeDark) {
			setTheme(R.style.AppThemeBlack);
		} else {
			setTheme(R.style.AppTheme);

			Window window = getWindow();

			// Opaque status bar painted in the primary colour
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// The status bar colour only takes effect with translucent status cleared and this
			// flag set.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.color_primary));
		}
		setContentView(R.layout.listplaceholder);

		findViewById(R.id.textSummary).setVisibility(View.VISIBLE);

		// Read before drawItem so the first adapter pass can already highlight the saved row.
		selectedIcon = preferences.getInt("icon_num", 8);
		drawItem();
	}

	private void drawItem() {
		for (String s : Constants.MARKETICONS) {
			HashMap<String, String> item = new HashMap<>();
			item.put("name", s);

			items.add(item);

		}
		IconListAdapter adapter = new IconListAdapter(this,
				R.layout.icon_list, items);

		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.e(LOG_TAG, "onListItemClick");

		super.onListItemClick(l, v, position, id);

		selectedIcon = position;
		Log.e(LOG_TAG, " " + selectedIcon + " " + position);

		// apply writes the new index asynchronously, so the change is not blocked on disk.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("icon_num", selectedIcon).apply();

		//Update Widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.watcher_widget);
		ComponentName componentName = new ComponentName(this,
				WidgetElevator.class);
		// updateAppWidget with a ComponentName replaces the views of every widget instance of that
		// provider with this RemoteViews.
		views.setImageViewResource(R.id.widget_icon, IMAGES[selectedIcon]);
		appWidgetManager.updateAppWidget(componentName, views);

		// Closes right after saving, so one tap both selects and exits.
		finish();
	}

	/**
	 * Typed for String but given the list of maps; getView reads each name from the outer items
	 * list by position rather than through getItem.
	 */
	public class IconListAdapter extends ArrayAdapter<String> {

		public IconListAdapter(Context context, int resource,
							ArrayList items) {
			super(context, resource, items);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View populatedView = convertView;
			// Only inflates when no recycled row is offered; otherwise the old row is rebound.
			if (populatedView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				populatedView = inflater.inflate(R.layout.icon_list, parent, false);
			}


			((TextView) populatedView.findViewById(R.id.text1))
					.setText(items.get(position).get("name"));

			((ImageView) populatedView.findViewById(R.id.icon))
					.setBackgroundResource(IMAGES[position]);
			LinearLayout listLinearLayout = (LinearLayout) populatedView.findViewById(R.id.iconlist);
			// A recycled row may still carry the highlight from another position, so it is cleared
			// before the selected row gets it again.
			listLinearLayout.setBackgroundResource(0);
			if (position == selectedIcon)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					listLinearLayout.setBackgroundColor(ContextCompat.getColor(IconSelect.this, R.color.color4_a));
				} else {
					listLinearLayout.setBackgroundColor(getResources().getColor(R.color.color4_a));
				}

			return populatedView;
		}
	}
}
