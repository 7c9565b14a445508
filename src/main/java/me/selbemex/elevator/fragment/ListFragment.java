/*
 * Shows one of three lists in a swipe-to-refresh screen, picked by the navigation index read from
 * the fragment arguments: sales, statements or monthly earnings and sales. onCreate stores that
 * index, and onCreateView inflates the layout, starts a one-time circular reveal and calls the
 * matching show method. Each show method loads a JSON object through JSONfunctions and reads the
 * array under the same NAMES key. It then either builds an adapter from parallel arrays or hands
 * the array to ShowStatement. The sales array is kept in a field so row clicks can pass it to the
 * host activity.
 */
package me.selbemex.elevator.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import me.selbemex.elevator.JSONfunctions;
import me.selbemex.elevator.ListEarnings;
import me.selbemex.elevator.ListSales;
import me.selbemex.elevator.R;
import me.selbemex.elevator.ShowStatement;
import me.selbemex.elevator.activity.MainActivity;
import me.selbemex.elevator.other.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private static final String NAV_ITEM_INDEX = "navItemIndex";
	private static final String LOG_TAG = "##ListFragment";
	ListView listView;
	SwipeRefreshLayout refreshLayout;
	/**
	 * Both scales stay 1 until showMonthlySales computes them.
	 */
	float salesScale = 1;
	float earningsScale = 1;
	private int navItemIndex;
	private JSONArray _sales;
	private String mParam1;
	private String mParam2;

	private void _loadData() {
		Log.e(LOG_TAG, "_loadData");
	}

	public static ListFragment newInstance(String param1, String param2) {
		ListFragment fragment = new ListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The rows are built newest-first by walking the JSON array backwards, and each value is
	 * scaled so the largest earnings and largest sales map to 100.
	 */
	private void showMonthlySales(View inflatedView) {
		listView = (ListView) inflatedView.findViewById(R.id.list);
		Log.e(LOG_TAG, "showMonthlySales");
		try {
			JSONObject json = JSONfunctions.getJSONObject(Constants.NAMES[4], getActivity());
			JSONArray _earnings = json.getJSONArray(Constants.NAMES[4]);
			Log.e(LOG_TAG, "_earnings: " + _earnings.toString());
			int len = _earnings.length();
			Float[] earnings_q = new Float[len];
			Float[] sales_q = new Float[len];
			String[] months = new String[len];
			String[] earnings = new String[len];
			String[] sales = new String[len];
			String[] dateParts;
			for (int i = 0; i < len; i++) {
				// Reversal example: with len 3, rows 0, 1 and 2 take elements 2, 1 and 0.
				JSONObject obj = _earnings.getJSONObject(len - i - 1);
				earnings[i] = "$" + obj.getString("earnings");
				sales[i] = obj.getString("sales");
				// The month string must have at least six space-separated tokens, because tokens 1
				// and 5 are used. Fewer tokens, or a non-numeric earnings or sales value, throws
				// an exception that the JSONException catch does not handle.
				dateParts = obj.getString("month").split(" ");
				months[i] = dateParts[1] + "\n" + dateParts[5];
				earnings_q[i] = Float.parseFloat(obj.getString("earnings"));
				sales_q[i] = Float.parseFloat(obj.getString("sales"));
			}
			// An empty array falls back to a maximum of 1, which gives a scale of 100 and avoids
			// calling Collections.max on an empty list.
			Float maxEarnings = len > 0 ? Collections.max(Arrays.asList(earnings_q)) : 1f;
			Float maxSales = len > 0 ? Collections.max(Arrays.asList(sales_q)) : 1f;
			// Example: a maximum earnings of 250 gives a scale of 0.4, so that month draws at 100.
			earningsScale = 100f / maxEarnings;
			salesScale = 100f / maxSales;
			ListEarnings adapter = new ListEarnings(getActivity(), earnings, sales, months, earnings_q, sales_q, earningsScale, salesScale);
			listView.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void showSales(View inflatedView) {
		listView = (ListView) inflatedView.findViewById(R.id.list);
		Log.e(LOG_TAG, "showSales");
		SharedPreferences prefs = getActivity().getSharedPreferences("additional", Context.MODE_PRIVATE);
		// The output pattern can be overridden through the "additional" preferences. Input
		// timestamps must match the ISO-like pattern on the next line.
		String dateFormat = prefs.getString("sale_date_format", "HH:mm\ndd MMM");
		SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
		SimpleDateFormat newFormat = new SimpleDateFormat(dateFormat, Locale.US);
		try {
			JSONObject json = JSONfunctions.getJSONObject(Constants.NAMES[3], getActivity());
			// This is kept in a field because the click listener below passes it to
			// MainActivity.showDetails. Row positions equal array indices because rows are added
			// in array order.
			_sales = json.getJSONArray(Constants.NAMES[3]);
			int len = _sales.length();
			String[] previews = new String[len];
			String[] items = new String[len];
			String[] amount = new String[len];
			String[] date = new String[len];
			for (int i = 0; i < len; i++) {
				JSONObject sale = _sales.getJSONObject(i);
				previews[i] = sale.getJSONObject("item").getJSONObject("previews").getJSONObject("icon_preview").getString("icon_url");
				items[i] = sale.getJSONObject("item").getString("name");
				amount[i] = "$" + sale.getString("amount");
				// One sale that is missing any of these nested keys, or has an unparseable date,
				// aborts the whole loop, so no adapter is set for any sale.
				date[i] = newFormat.format(oldFormat.parse(sale.getString("sold_at")));
			}
			ListSales adapter = new ListSales(getActivity(), previews, items, amount, date);
			listView.setAdapter(adapter);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "1==JSONException: " + e.getMessage());
			e.printStackTrace();
		} catch (ParseException e) {
			Log.e(LOG_TAG, "1==ParseException: " + e.getMessage());
			e.printStackTrace();
		}
		// The listener is attached even when loading failed.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Log.e(LOG_TAG, "position " + position);
				((MainActivity) getActivity()).showDetails(_sales, position);
			}
		});
	}

	private void showStatement(View inflatedView) {
		listView = (ListView) inflatedView.findViewById(R.id.list);
		try {
			JSONObject json = JSONfunctions.getJSONObject(Constants.NAMES[2], getActivity());
			JSONArray statements = json.getJSONArray(Constants.NAMES[2]);
			ShowStatement showStatement = new ShowStatement(getActivity(), statements, listView);
			showStatement.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Bundle.getInt returns 0 when the key is absent, and 0 matches no branch in
			// onCreateView, so the list stays empty.
			navItemIndex = getArguments().getInt(NAV_ITEM_INDEX);
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflatedView = inflater.inflate(R.layout.fragment_list, container, false);
		inflatedView.addOnLayoutChangeListener(
				new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int prevLeft, int prevTop, int prevRight, int prevBottom) {
						// The listener removes itself so the reveal runs only on the first layout
						// pass.
						v.removeOnLayoutChangeListener(this);
						int cx = (right) / 2;
						int cy = bottom / 2;
						// Example: left 0 and bottom 1000 give cy 500, so the radius is 1000/2 +
						// max(0, 1000 - 500) = 1000.
						int finalRadius = Math.max(left, bottom) / 2 + Math.max(0, bottom - cy);
						Animator anim =
								ViewAnimationUtils.createCircularReveal(v, cx, cy, 0, finalRadius);
						anim.setDuration(500);
						anim.start();
					}
				});
		if (navItemIndex == 1) {
			showSales(inflatedView);
		} else if (navItemIndex == 2) {
			showStatement(inflatedView);
		} else if (navItemIndex == 3) {
			showMonthlySales(inflatedView);
		}
		refreshLayout = (SwipeRefreshLayout) inflatedView.findViewById(R.id.swiperefresh);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
				android.R.color.holo_green_dark,
				android.R.color.holo_orange_dark,
				android.R.color.holo_red_dark);
		return inflatedView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onRefresh() {
		((MainActivity) getContext()).getDataFromUrl();
		// The spinner stops after a fixed 10 seconds whether or not the request has finished.
		// _loadData only logs.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				_loadData();
				refreshLayout.setRefreshing(false);
			}
		}, 10000); // 10000 for 10secs
	}

	interface OnFragmentInteractionListener {
	}
}
