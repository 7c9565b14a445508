/*
 * Holds static lookup tables used across the app. LINK, NAMES and REALNAMES are index-aligned:
 * entry i gives an endpoint, the key its JSON response is stored and read under, and a display
 * label. For example, ListFragment reads NAMES[3] both to fetch the sales object and to pick the
 * array inside it. Changing the order of any one of these arrays breaks the others.
 */
package me.selbemex.elevator.other;

import android.graphics.Color;

import me.selbemex.elevator.R;

public class Constants {

	/**
	 * MARKETICONS and IMAGES both have nine entries and are paired by index. ENVATOCOMMUNITY holds
	 * lowercase forms of the first eight.
	 */
	public static final String[] MARKETICONS = new String[]{"GraphicRiver", "CodeCanyon", "PhotoDune", "3DOcean", "AudioJungle", "ThemeForest", "VideoHive", "Envato", "Application"};
	public static final String[] ENVATOCOMMUNITY = new String[]{"graphicriver", "codecanyon", "photodune", "3docean", "audiojungle", "themeforest", "videohive", "envato"};
	public static final int[] IMAGES = {R.drawable.icon0, R.drawable.icon1, R.drawable.icon2, R.drawable.icon3, R.drawable.icon4, R.drawable.icon5, R.drawable.icon6, R.drawable.icon7, R.drawable.icon8};
	/**
	 * Entries containing %s must be formatted with the right number of values before use. The last
	 * one takes two.
	 */
	public static String[] LINK = new String[]{
			"https://api.envato.com/v1/market/private/user/account.json",
			"https://api.envato.com/v1/market/private/user/username.json",
			"https://api.envato.com/v3/market/user/statement",
			"https://api.envato.com/v3/market/author/sales",
			"https://api.envato.com/v1/market/private/user/earnings-and-sales-by-month.json",
			"https://api.envato.com/v1/market/user-badges:%s.json",
			"https://api.envato.com/v1/market/user-items-by-site:%s.json",
			"https://api.envato.com/v1/market/user:%s.json",
			"https://api.envato.com/v1/market/new-files-from-user:%s,%s.json"
	};
	public static final String[] NAMES = new String[]{
			"account",
			"username",
			"statement",
			"sales",
			"earnings-and-sales-by-month",
			"user-badges",
			"user-items-by-site",
			"user",
			"new-files-from-user"
	};
	public static final String[] REALNAMES = new String[]{
			"Account",
			"Username",
			"Statements",
			"Sales",
			"Monthly sales data",
			"List of badges",
			"Number of items",
			"User details",
			"Newest files"
	};
	/**
	 * This is a separate cycle of seven colors, not aligned with the tables above.
	 */
	public static final int[] LEDCOLOR = new int[]{
			Color.RED,
			Color.YELLOW,
			Color.GREEN,
			Color.CYAN,
			Color.BLUE,
			Color.MAGENTA,
			Color.WHITE
	};
}
