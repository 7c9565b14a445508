/*
 * Builds the home screen for the stored user: name, country, balance, avatar, a grid of badge
 * icons and a grid of item tiles, all read from shared preferences holding JSON. onCreate puts the
 * default preferences into a static field that showProfile reads, so onCreate has to run before
 * onCreateView. onCreateView inflates the layout, attaches a one-shot circular reveal and calls
 * showProfile. Tapping an item tile switches MainActivity into a list state and starts
 * LoadJsonFromUrlTask with this fragment as its delegate. parseJsonResponse takes a response
 * holding "new-files-from-user", publishes it through static MainActivity fields and fills the
 * file list.
 */
package me.selbemex.elevator.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import me.selbemex.elevator.JSONfunctions;
import me.selbemex.elevator.LoadJsonFromUrlTask;
import me.selbemex.elevator.R;
import me.selbemex.elevator.ShowFilesFromUser;
import me.selbemex.elevator.activity.MainActivity;
import me.selbemex.elevator.other.Constants;
import me.selbemex.elevator.svg.SvgDecoder;
import me.selbemex.elevator.svg.SvgDrawableTranscoder;
import me.selbemex.elevator.svg.SvgSoftwareLayerSetter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment contains profile cover, badges and items of the user.
 */
public class HomeFragment extends Fragment {
    private static final String LOG_TAG = "##HomeFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * json is reused: it holds the badge JSON first and is then overwritten with the item JSON.
     */
    JSONObject json = null, profile;
    /**
     * These are fields rather than locals because the click listeners read them later, by the
     * index stored as the tapped view's id.
     */
    JSONArray badges = null, items = null;
    /**
     * Static, so every instance shares the value; it is assigned in onCreate.
     */
    static SharedPreferences preferences;
    private OnFragmentInteractionListener mListener;
    /**
     * The empty defaults mean a failed profile parse shows blanks rather than null. An empty
     * balance also skips the balance text.
     */
    private String _firstname = "", _surname = "", _balance = "", _country = "", _image = "";
    /**
     * Looked up in the activity's view tree, not in this fragment's layout.
     */
    ListView listFiles;

    public HomeFragment() {
        Log.e(LOG_TAG, "HomeFragment");
    }

    /**
     * Puts the two strings into the argument bundle under the param keys before returning the
     * fragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        Log.e(LOG_TAG, "newInstance");
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows profile of the selected user's badges and some information
     *
     * @param v Profile fragment
     */
    private void showProfile(final View v) {
        Log.e(LOG_TAG, "| showProfile |");
        String username;
        String nickname = null;

        // Falls back to an empty string when no username is stored.
        username = preferences.getString("username", "");
        try {
            // The profile object is nested under the same key as the stored JSON it sits in. A
            // missing field throws at that point, so the later fields keep their previous values.
            profile = JSONfunctions.getJSONObject(Constants.NAMES[0], getActivity()).getJSONObject(Constants.NAMES[0]);
            _firstname = profile.getString("firstname");
            _surname = profile.getString("surname");
            _balance = profile.getString("balance");
            _country = profile.getString("country");
            _image = profile.getString("image");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This second source is the "user" preferences file. Its "user" string holds JSON that
        // wraps an inner object also named "user".
        SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        String restoredText = prefs.getString("user", "");
        JSONObject user_json;

        // A missing or blank string skips this whole block. The nickname, balance and sales views
        // then keep their layout defaults.
        if (!restoredText.trim().isEmpty()) {
            try {
                user_json = new JSONObject(restoredText).getJSONObject("user");

                if (user_json.has("username")) {
                    // The key's presence only gates this; the text shown is the username from the
                    // default preferences, not the value inside user_json.
                    nickname = username;
                    ((TextView) v.findViewById(R.id.pr_nickname)).setText(nickname);
                }

                if (user_json.has("location")) {
                    // Appends the location to the country, so "Spain" and "Madrid" become "Spain /
                    // Madrid".
                    _country += " / " + JSONfunctions.getJSONField(user_json, "location");
                }

                if (!_balance.isEmpty()) {
                    // Substitutes the balance into the price_pattern resource.
                    String money = String.format(getString(R.string.price_pattern), _balance);
                    ((TextView) v.findViewById(R.id.pr_balance)).setText(money);
                }

                if (user_json.has("sales")) {
                    ((TextView) v.findViewById(R.id.pr_sales)).setText(JSONfunctions.getJSONField(user_json, "sales"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // If both names are empty, a single space is shown.
        String names = _firstname + " " + _surname;
        ((TextView) v.findViewById(R.id.pr_realname)).setText(names);
        ((TextView) v.findViewById(R.id.pr_country)).setText(_country);
        ((TextView) v.findViewById(R.id.pr_total)).setText(preferences.getString("total_value", getString(R.string.balance)));

        ImageView avatar = (ImageView) v.findViewById(R.id.avatar);

        // Loads the avatar URL through Glide with the application context. DiskCacheStrategy.ALL
        // keeps both the downloaded and the resized image on disk.
        Glide.with(getActivity().getApplicationContext())
                .load(_image)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(avatar);

        // badges section
        final TableRow tableRow1 = (TableRow) v.findViewById(R.id.tableRow1);
        final TableRow tableRow2 = (TableRow) v.findViewById(R.id.tableRow2);
        // Both rows are cleared first so that rebuilding the profile does not add the badges a
        // second time.
        tableRow1.removeAllViews();
        tableRow2.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();

        final View[] bViews = new View[20];
        ImageView[] bImage = new ImageView[20];

        try {
            // Badges come from the preferences file and key NAMES[5]. An empty string makes the
            // JSONObject constructor throw, which jumps to the catch and leaves the widget's
            // visibility as it is in the layout.
            json = new JSONObject(getActivity()
                    .getSharedPreferences(Constants.NAMES[5], Context.MODE_PRIVATE)
                    .getString(Constants.NAMES[5], ""));

            badges = json.getJSONArray(Constants.NAMES[5]);

            // The badge widget is hidden when the array is empty.
            if (badges.length() == 0) {
                v.findViewById(R.id.badgetwidget).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.badgetwidget).setVisibility(View.VISIBLE);
            }

            for (int x = 0; x < badges.length(); x++) {
                bViews[x] = inflater.inflate(R.layout.badges, null, false);
                bImage[x] = (ImageView) bViews[x].findViewById(R.id.imageBadges);
                // The view id is set to the badge's index so the click listener can find its badge
                // through getId().
                bViews[x].setId(x);
                bViews[x].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Shows the badge's "label" in a short toast.
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), badges.getJSONObject(view.getId()).getString("label"), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0); // top of the screen, centered horizontally
                            toast.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Indices 0 to 9 go into the first row and the rest into the second; for example,
                // badge 12 goes into tableRow2.
                if (x >= 10) {
                    tableRow2.addView(bViews[x]);
                } else {
                    tableRow1.addView(bViews[x]);
                }

                // A Glide request that reads each Uri as an InputStream is built anew for each
                // badge.
                RequestManager.GenericModelRequest<Uri, InputStream>.GenericTypeRequest requestBuilder = Glide.with(this)
                        .using(Glide.buildStreamModelLoader(Uri.class, getActivity()), InputStream.class)
                        .from(Uri.class);

                // The stream is decoded into an SVG by SvgDecoder and transcoded to a
                // PictureDrawable. The cache decoder runs the cached file back through SvgDecoder.
                // Failures show ic_denied, and SvgSoftwareLayerSetter is attached as the request
                // listener.
                GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> loadSVG = requestBuilder
                        .as(SVG.class)
                        .transcode(new SvgDrawableTranscoder(), PictureDrawable.class)
                        .sourceEncoder(new StreamEncoder())
                        .cacheDecoder(new FileToStreamDecoder<>(new SvgDecoder()))
                        .decoder(new SvgDecoder())
                        .error(R.drawable.ic_denied)
                        .animate(android.R.anim.fade_in)
                        .listener(new SvgSoftwareLayerSetter<Uri>());

                Uri uri = Uri.parse(badges.getJSONObject(x).getString("image"));

                // DiskCacheStrategy.SOURCE caches only the downloaded SVG data, which is what the
                // cache decoder above expects to read back.
                loadSVG.diskCacheStrategy(DiskCacheStrategy.SOURCE).load(uri).into(bImage[x]);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException user-badges\n" + e.getMessage());
            e.printStackTrace();
        }

        // user items
        final View[] items_v = new View[7];
        ImageView[] img_items = new ImageView[7];
        TextView[] m_names = new TextView[7];

        // Items use the same scheme as badges: clear the rows, read the JSON from preferences,
        // then inflate one tile per entry.
        final TableRow itemRow1 = (TableRow) v.findViewById(R.id.itemRow1);
        final TableRow itemRow2 = (TableRow) v.findViewById(R.id.itemRow2);
        listFiles = (ListView) getActivity().findViewById(R.id.listFiles);

        itemRow1.removeAllViews();
        itemRow2.removeAllViews();

        try {
            // Items come from the preferences file and key NAMES[6]. As with badges, an empty
            // string throws and skips the whole section.
            json = new JSONObject(getActivity()
                    .getSharedPreferences(Constants.NAMES[6], Context.MODE_PRIVATE)
                    .getString(Constants.NAMES[6], ""));

            items = json.getJSONArray(Constants.NAMES[6]);

            if (items.length() == 0) {
                v.findViewById(R.id.itemswidget).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.itemswidget).setVisibility(View.VISIBLE);
            }

            for (int x = 0; x < items.length(); x++) {
                items_v[x] = inflater.inflate(R.layout.user_items, null, false);
                img_items[x] = (ImageView) items_v[x].findViewById(R.id.imageSite);

                // The site name is lowercased with Locale.US so the lookup does not depend on the
                // device locale.
                final String site = items.getJSONObject(x).getString("site").toLowerCase(Locale.US);
                // IMAGES is indexed by the site's position in ENVATOCOMMUNITY, so the two arrays
                // are read as parallel.
                img_items[x].setBackgroundResource(Constants.IMAGES[Arrays.asList(Constants.ENVATOCOMMUNITY).indexOf(site)]);
                items_v[x].setId(x);

                // The same m_names slot is used twice: first for the "items" label, then replaced
                // by the site-name view.
                m_names[x] = (TextView) items_v[x].findViewById(R.id.m_label);
                m_names[x].setText(items.getJSONObject(x).getString("items"));

                m_names[x] = (TextView) items_v[x].findViewById(R.id.site_name);
                m_names[x].setText(items.getJSONObject(x).getString("site"));

                items_v[x].setId(x);

                items_v[x].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On a tap, the site is read by the view's id. The activity then switches
                        // view, locks the drawer and shows the site as its title. The list gets an
                        // empty adapter so earlier results are not shown while the new ones load.
                        String s = null;
                        try {
                            s = items.getJSONObject(view.getId()).getString("site");

                            ((MainActivity) getActivity()).viewAnimation(1);
                            ((MainActivity) getActivity()).setDrawerLock(true, 1);
                            ((MainActivity) getActivity()).setTitleActionBar(s);

                            listFiles.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, new String[]{}));

                            loadSiteItems(s);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The first five tiles (indices 0 to 4) fill itemRow1 and later ones go to
                // itemRow2.
                if (x >= 5) {
                    itemRow2.addView(items_v[x]);
                } else {
                    itemRow1.addView(items_v[x]);
                }
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException user-badges\n" + e.getMessage());
            e.printStackTrace();
        }

        Log.e(LOG_TAG, "||||||||||||| showProfile-end");
    }

    /**
     * Starts the task with this context, the code 8 and the site. The delegate is set to this
     * fragment before execute().
     */
    void loadSiteItems(String site) {
        Log.e(LOG_TAG, "||||||||||||| callTask");
        LoadJsonFromUrlTask loadTask = new LoadJsonFromUrlTask(getContext(), 8, site);
        loadTask.delegate = this;
        loadTask.execute();
    }

    @Override
    public void onAttach(Context context) {
        Log.e(LOG_TAG, "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // This assignment must happen before onCreateView, because showProfile reads the static
        // preferences field.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(LOG_TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        // On its first call the listener removes itself, so the reveal runs once, after the view
        // has a size; before layout, right and bottom are still 0.
        v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                view.removeOnLayoutChangeListener(this);
                // circular reveal starting from the centre of the view
                int cx = right / 2;
                int cy = bottom / 2;

                // With left 0, right 1080 and bottom 1920: cx is 540, cy is 960 and radius is 1920
                // / 2 + (1920 − 960) = 1920.
                int radius = Math.max(left, bottom) / 2 + Math.max(0, bottom - cy);
                Animator reveal = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0F, radius);

                reveal.setDuration(500).start();
            }
        });

        // The views are filled here, before the fragment's view is attached.
        showProfile(v);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Send request to parse JSON response with user files from task
     *
     * @param json response with user item files
     * @see LoadJsonFromUrlTask
     */
    public void parseJsonResponse(JSONObject json) {
        Log.e(LOG_TAG, "||||||||||||| parseJsonResponse");
        try {
            // listFiles is published first, so it is set even when getJSONArray throws because the
            // key is missing. The same array is then handed to ShowFilesFromUser to fill the list.
            MainActivity.listFiles = listFiles;
            MainActivity.newFiles = json.getJSONArray("new-files-from-user");
            new ShowFilesFromUser(getActivity(), json.getJSONArray("new-files-from-user"), listFiles).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
