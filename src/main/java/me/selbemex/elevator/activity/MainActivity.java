/*
 * Hosts the signed-in screen. It has a navigation drawer with a profile header, a fragment area
 * swapped by drawer choice, a sliding content panel and a details area, plus dialogs for search
 * filters, date formats and page choice. On creation it starts LoginActivity when no token is
 * stored; otherwise it builds the drawer and loads the section saved under nav_index. Sections
 * change through loadHomeFragment, which removes the current fragment and posts its replacement
 * 400 ms later. A data refresh walks loadStep from 0 to 7, and parseJsonResponse stores each
 * step's result and starts a LoadJsonFromUrlTask for the next step. pageMode, written by
 * setDrawerLock, decides how back presses and the toolbar button behave.
 */
package me.selbemex.elevator.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.heinrichreimersoftware.materialdrawer.DrawerView;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerItem;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerProfile;
import com.heinrichreimersoftware.materialdrawer.theme.DrawerTheme;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import me.selbemex.elevator.JSONfunctions;
import me.selbemex.elevator.LoadJsonFromUrlTask;
import me.selbemex.elevator.R;
import me.selbemex.elevator.ShowFilesFromUser;
import me.selbemex.elevator.fragment.HomeFragment;
import me.selbemex.elevator.fragment.ItemDetailsFragment;
import me.selbemex.elevator.fragment.ListFragment;
import me.selbemex.elevator.other.CircleTransform;
import me.selbemex.elevator.other.Constants;
import me.selbemex.elevator.other.UseBase64;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {
    static String logTag = "##MainActivity";
    /**
     * Account object read in onCreate from the first stored entry; its firstname, surname, country
     * and image fill the drawer profile.
     */
    private JSONObject _json_account;
    private String _firstname = "";
    private String _surname = "";
    private String _balance = "";
    private String _country = "";
    private String _image = "";
    /**
     * Replaced in onCreate by a six-entry array; entries 0 to 3 line up with navItemIndex and are
     * used as toolbar titles.
     */
    private String[] activityTitles = new String[4];
    /**
     * One slot per load step, 0 to 7. onCreate fills each slot from stored data by
     * Constants.NAMES, and parseJsonResponse overwrites the slot for the step that just returned.
     */
    private JSONObject[] jsonObjects = new JSONObject[8];
    /**
     * Created only when a load chain starts at step 0, and dismissed by stopLoaded.
     */
    private ProgressDialog progressDialog = null;

    Fragment currentFragment;

    /**
     * Assigned only in loadHomeFragment. showDetails posts on it, so loadHomeFragment must have
     * run before any details are shown.
     */
    private Handler mHandler;
    private DrawerView drawer;
    DrawerProfile drawerProfile;
    ImageView backgroundImage;
    ImageView avatarImage;
    Menu optionsMenu;
    /**
     * Public static. The site-preview menu toggle passes listFiles and newFiles, as they stand, to
     * ShowFilesFromUser.
     */
    public static ListView listFiles;
    public static JSONArray newFiles;

    /**
     * Default preferences hold the token, theme, header colors and nav_index. additionalPrefs, the
     * file named additional, hold the filter, preview and date-format choices.
     */
    static SharedPreferences prefs;
    static SharedPreferences additionalPrefs;
    Toolbar toolbar;
    ListView filesList;
    String androidId;
    String androidIdKey;
    DrawerLayout drawerLayout;

    /**
     * Set together by showDetails and read back through getDetailsJson and getDetailsPosition.
     */
    public int _position;
    public JSONArray _sales;

    /**
     * 0 is the main view, 1 the sliding content panel and 2 the details view. Only setDrawerLock
     * writes it here; back presses and the toolbar button branch on it.
     */
    int pageMode = 0;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Gap between the finger's raw X and the panel's left margin at touch-down, so the panel keeps
     * the same offset under the finger while it moves.
     */
    private int _xDelta;

    /**
     * dragging becomes true once a gesture is judged vertical, and moved once it is judged
     * horizontal. Within one gesture they exclude each other: moved blocks dragging, and dragging
     * stops horizontal tracking.
     */
    int dragX;
    int downX;
    int downY;
    boolean dragging;
    boolean moved;

    RelativeLayout.LayoutParams contentParams;
    LinearLayout contentLayout;
    FrameLayout blackOutLayout;
    Display display;
    Point screenSize;

    /**
     * Starts at 0, which makes onCreate read the account fields; each drawer section click sets it
     * to -1.
     */
    private int typeOfLink = 0;
    boolean darkTheme = true;
    TextView soldAtText;
    /**
     * True means the next back press on the main view only shows a warning. getHomeFragment and
     * opening the drawer set it back to true, so a later first press warns again.
     */
    boolean exitPending = true;

    public static int navItemIndex = 0;
    /**
     * The fragment swap built by loadHomeFragment and posted with a delay by _afterLoadFragment.
     */
    Runnable pendingHomeLoad;
    String authToken = "";
    boolean tokenEmpty = true;
    /**
     * Current step of the load chain, 0 to 7. It indexes jsonObjects and Constants.NAMES, and
     * Constants.REALNAMES one place ahead.
     */
    int loadStep;

    /*filter dialog*/
    int pageIndex = 0;
    NumberPicker pagePicker;
    TextView pageText;
    TextView fromDateText;
    TextView toDateText;
    /**
     * Each date is kept twice: as yyyy-MM-dd text that is shown and sent, and as millis used for
     * picker limits and storage. Empty text and 0 millis both mean no date.
     */
    String fromDate = "";
    String toDate = "";
    long fromDateMillis = 0;
    long toDateMillis = 0;
    DatePicker datePicker;
    TextView typeText;
    TextView siteText;
    /**
     * Index 0 of each list means no filter, so Search leaves that parameter out.
     */
    int typeIndex = 0;
    int siteIndex = 0;
    LayoutInflater layoutInflater;
    View statementDialogView;
    View dateFormatView;
    /**
     * Chooses which list showChoiceDialog shows, and which index and label a pick updates.
     */
    boolean pickingType = true;
    CharSequence[] listItems;
    /**
     * Set in onCreate before any menu is built; both menu callbacks do nothing while it is false.
     */
    boolean menuReady = false;
    /*------------*/

    SwipeRefreshLayout swipeRefresh;

    /**
     * Loaded from additionalPrefs in onCreate. The two preview flags set the check marks in
     * onPrepareOptionsMenu and flip in onOptionsItemSelected.
     */
    int salePage = 0;
    boolean salesImagePreview = true;
    boolean siteImagePreview = true;

    /**
     * Second half of a section change: it fades out whatever sits in R.id.frame, saves the index,
     * schedules the pending swap and closes the drawer. The remove runs only when a fragment was
     * loaded before, so the first load just waits for the posted replace.
     */
    private void _afterLoadFragment (){
        if (currentFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out)
                    .remove(getSupportFragmentManager().findFragmentById(R.id.frame))
                    .commit();
        }

        // Saving nav_index here lets onCreate reopen the same section next time.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putInt("nav_index", navItemIndex)
                .apply();

        // The 400 ms delay lets the fade-out and the drawer close finish before the new fragment
        // is put into the frame.
        if (pendingHomeLoad != null) mHandler.postDelayed(pendingHomeLoad, 400);

        drawerLayout.closeDrawer(drawer);
    }

    /**
     * Dims the blackout layer as the panel slides in. With a width of 1080: margin 1080 (panel
     * off-screen) gives -0.1, margin 540 gives about 0.233, and margin 0 (panel fully shown) gives
     * about 0.567.
     */
    private float _getAlpha (){
        return (screenSize.x - contentParams.leftMargin) / (screenSize.x * 1.5f) - 0.1f;
    }

    /**
     * Works only after showFilterDialog has found the form views. The type and site labels come
     * from the listType and listSite arrays at the stored indexes.
     */
    private void _updateForm(){
        pageText.setText(String.valueOf(pageIndex));
        fromDateText.setText(fromDate);
        toDateText.setText(toDate);
        typeText.setText(String.valueOf(getResources().getTextArray(R.array.listType)[typeIndex]));
        siteText.setText(String.valueOf(getResources().getTextArray(R.array.listSite)[siteIndex]));
    }

    /**
     * Also resets the back-press warning and redraws the header, since it runs for every section
     * change.
     */
    private Fragment getHomeFragment() {
        exitPending = true;
        Log.e(logTag, "navItemIndex: "+navItemIndex);
        loadNavHeader();
        // Index 0 and any out-of-range value give the home fragment. Indexes 1 to 3 share
        // ListFragment, which gets the index through its arguments bundle.
        switch (navItemIndex) {
            case 0:
                return new HomeFragment();
            case 1:
            case 2:
            case 3:
                ListFragment listFragment = new ListFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("navItemIndex", navItemIndex);
                listFragment.setArguments(bundle);
                return listFragment;
            default:
                return new HomeFragment();
        }
    }

    /**
     * First half of a section change: it sets the index, title and drawer highlight, then builds
     * the swap that _afterLoadFragment schedules.
     */
    private void loadHomeFragment(int index) {
        Log.e(logTag, "loadHomeFragment >> "+ navItemIndex);

        // Values above 3 fall back to home; for example, 5 becomes 0. Negative values are not
        // clamped here.
        navItemIndex = (index>3) ? 0 : index;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(activityTitles[navItemIndex]);
        }

        // Drawer items are added in the order sales, statement, monthly sales, so section n
        // highlights item n-1, and home passes -1.
        drawer.selectItem(navItemIndex-1);

        // A new Handler is made on every call, and showDetails uses whichever one was made last.
        mHandler = new Handler();
        // Uses commitAllowingStateLoss because the swap runs after a delay, when the activity's
        // state may already have been saved.
        pendingHomeLoad = new Runnable() {
            @Override
            public void run() {
                currentFragment = getHomeFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out)
                        .replace(R.id.frame, currentFragment, "CURRENT_TAG")
                        .commitAllowingStateLoss();
            }
        };

        _afterLoadFragment();
    }

    /**
     * Reads all header styling from prefs on each call, so changes saved elsewhere show up when
     * the header is reloaded, for example after a RESULT_OK in onActivityResult.
     */
    private void loadNavHeader() {
        String profileImage = prefs.getString("bg_profile_image", "");
        String profileImageUrl = prefs.getString("bg_profile_image_url", "");

        // Falls back to the theme's primary color when no profile color has been saved.
        int bgColor = prefs.getInt("bg_profile_color", getResources().getColor(R.color.color_primary));

        Log.e(logTag, "!!!!!!!!!loadNavHeader");
        Log.e(logTag, "!!!!!!!!!bg_profile_image "+profileImage);

        drawerProfile.setName(_firstname + " " + _surname);

        drawerProfile.setDescription(_country);

        ((TextView)findViewById(R.id.mdProfileName))
                .setTextColor(Color.parseColor(
                        String.format("#%08X",
                        prefs.getInt("profile_name",
                            getResources().getColor(R.color.profile_name)))));

        ((TextView)findViewById(R.id.mdProfileDescription))
                .setTextColor(Color.parseColor(
                        String.format("#%08X",
                        (prefs.getInt("profile_description",
                            getResources().getColor(R.color.iron))))));

        // The avatar comes from the account image and is cut to a circle by CircleTransform, with
        // Glide caching all sizes on disk.
        Glide.with(this)
                .load(_image)
                .bitmapTransform(new CircleTransform(this))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(avatarImage);

        // A stored background URL wins over the stored local image value whenever the URL is not
        // empty.
        Glide.with(this)
                .load(!profileImageUrl.isEmpty() ? profileImageUrl : profileImage)
                .into(backgroundImage);

        // The color int is written as eight hex ARGB digits and parsed back. For example,
        // 0xFF3F51B5 becomes "#FF3F51B5", and a negative int such as -1 prints as FFFFFFFF, so the
        // alpha is kept.
        findViewById(R.id.bdProfile)
                .setBackgroundColor(Color.parseColor(String.format("#%08X",bgColor)));

        // The gradient overlay stays hidden unless blackout_gradient has been set to true.
        findViewById(R.id.blackout_gradient)
                .setVisibility(prefs.getBoolean("blackout_gradient", false) ? View.VISIBLE: View.INVISIBLE);
        Log.e(logTag, "||||||||||||| bg_profile_image: "+profileImage);
    }

    /**
     * Formats US-style currency: grouping commas, two decimals, and parentheses for negatives. For
     * example, 1234.5 gives "$1,234.50" and -5 gives "$(5.00)".
     */
    private String stringFormatter(float value){
        final StringBuilder sb = new StringBuilder();
        final Formatter formatter = new Formatter(sb, Locale.US);
        return formatter.format("$%(,.2f", value).toString();
    }

    /**
     * Picks the dark or light drawer palette from darkTheme, then reloads the header, because the
     * header's text colors are set by hand in loadNavHeader.
     */
    protected void applyDrawerTheme() {
        if (darkTheme) drawer.setDrawerTheme(new DrawerTheme(this)
                .setBackgroundColorRes(R.color.color_background_black)
                .setTextColorPrimaryRes(R.color.iron)
                .setTextColorSecondaryRes(R.color.color_second_black)
                .setTextColorPrimaryInverseRes(R.color.text_color_inverted)
                .setTextColorSecondaryInverseRes(R.color.iron)
                .setHighlightColorRes(R.color.color_accent_black)
        );
        else drawer.setDrawerTheme(new DrawerTheme(this)
                .setBackgroundColorRes(R.color.background)
                .setTextColorPrimaryRes(R.color.color_primary)
                .setTextColorSecondaryRes(R.color.color_second)
                .setTextColorPrimaryInverseRes(R.color.text_color_inverted)
                .setTextColorSecondaryInverseRes(R.color.iron)
                .setHighlightColorRes(R.color.color_accent)
        );
        loadNavHeader();
    }

    /**
     * Page choice runs from 0 to 99. pageIndex and its label change only on OK, so cancelling
     * keeps the old value.
     */
    protected void showPagePicker(){
        pagePicker = new NumberPicker(this);
        pagePicker.setMaxValue(99);
        pagePicker.setMinValue(0);
        pagePicker.setValue(pageIndex);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Start at")
                .setView(pagePicker)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        pageIndex = pagePicker.getValue();
                        pageText.setText(String.valueOf(pageIndex));
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rebuilds the filter dialog from stored values each time it opens, so edits that were never
     * searched or reset are dropped. Stored millis of 0 become empty date text.
     */
    protected void showFilterDialog() {
        pageIndex = additionalPrefs.getInt("stat_pageIdx", 0);
        fromDateMillis = additionalPrefs.getLong("stat_fromDate", 0);
        toDateMillis = additionalPrefs.getLong("stat_toDate", 0);
        // The three-letter year field still prints a four-digit year such as 2017 in full, so the
        // text matches the picker's yyyy-MM-dd output.
        SimpleDateFormat dateFormatToUpload = new SimpleDateFormat("yyy-MM-dd");
        if (fromDateMillis!=0){
            fromDate = dateFormatToUpload.format(new Date(fromDateMillis));
        } else {
            fromDate = "";
        }
        if (toDateMillis!=0){
            toDate = dateFormatToUpload.format(new Date(toDateMillis));
        } else {
            toDate = "";
        }
        Log.e(logTag, "fromDatePref "+fromDate);

        typeIndex = additionalPrefs.getInt("stat_typeIdx", 0);
        siteIndex = additionalPrefs.getInt("stat_siteIdx", 0);
        Log.e(logTag, "onCreateFilterDialog: "+pageIndex+" "+typeIndex+" "+siteIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Search with parameters");
        layoutInflater = this.getLayoutInflater();
        // A new view is inflated on every open, and the label fields are re-pointed to it, so the
        // pickers always update the dialog now on screen.
        statementDialogView = layoutInflater.inflate(R.layout.dialog_statement, null);
        LinearLayout l_page = (LinearLayout)statementDialogView.findViewById(R.id.l_page);
        pageText = (TextView) statementDialogView.findViewById(R.id.page);
        l_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(logTag, "l_page");
                showPagePicker();
            }
        });
        LinearLayout l_from_date = (LinearLayout)statementDialogView.findViewById(R.id.l_from_date);
        fromDateText = (TextView) statementDialogView.findViewById(R.id.from_date);
        l_from_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(true);
            }
        });
        LinearLayout l_to_date = (LinearLayout)statementDialogView.findViewById(R.id.l_to_date);
        toDateText = (TextView) statementDialogView.findViewById(R.id.to_date);
        l_to_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(false);
            }
        });
        LinearLayout l_type = (LinearLayout)statementDialogView.findViewById(R.id.l_type);
        typeText = (TextView) statementDialogView.findViewById(R.id.type);
        l_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickingType = true;
                showChoiceDialog();
            }
        });
        LinearLayout l_site = (LinearLayout)statementDialogView.findViewById(R.id.l_site);
        siteText = (TextView) statementDialogView.findViewById(R.id.site);
        l_site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickingType = false;
                showChoiceDialog();
            }
        });
        // Fills the labels before the dialog is shown, so the restored values are visible at once.
        _updateForm();

        // Cancel closes without saving, Reset clears and saves defaults then reloads, and Search
        // saves the current values then reloads with them.
        builder
                .setView(statementDialogView)
                .setNeutralButton(R.string.cancel, null)
                .setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Every filter goes back to its no-filter value and is saved, so the next
                        // open of the dialog also starts empty.
                        pageIndex = 0;
                        fromDate = "";
                        toDate = "";
                        fromDateMillis = 0;
                        toDateMillis = 0;
                        typeIndex = 0;
                        siteIndex = 0;
                        additionalPrefs.edit()
                                .putInt("stat_pageIdx", pageIndex)
                                .putLong("stat_fromDate", fromDateMillis)
                                .putLong("stat_toDate", toDateMillis)
                                .putInt("stat_typeIdx", typeIndex)
                                .putInt("stat_siteIdx", siteIndex)
                                .apply();
                        // Reloads only from step 2, with an empty parameter string, instead of
                        // running the whole chain from 0.
                        loadStep = 2;
                        new LoadJsonFromUrlTask(MainActivity.this, loadStep, authToken, "").execute();
                    }
                })
                .setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only non-default values become parameters, so a form with page 3 and
                        // everything else at default sends just page=3.
                        List<NameValuePair> nameValuePairs = new LinkedList<>();
                        if (pageIndex>0) nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(pageIndex)));
                        if (!fromDate.isEmpty()) nameValuePairs.add(new BasicNameValuePair("from_date", String.valueOf(fromDate)));
                        if (!toDate.isEmpty()) nameValuePairs.add(new BasicNameValuePair("to_date", String.valueOf(toDate)));
                        // type sends the shown label from listType, while site sends the entry of
                        // listSiteValue at the same index. listSite and listSiteValue must
                        // therefore stay aligned index for index.
                        if (typeIndex>0) nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(getResources().getTextArray(R.array.listType)[typeIndex])));
                        if (siteIndex>0) nameValuePairs.add(new BasicNameValuePair("site", String.valueOf(getResources().getTextArray(R.array.listSiteValue)[siteIndex])));
                        additionalPrefs.edit()
                                .putInt("stat_pageIdx", pageIndex)
                                .putLong("stat_fromDate", fromDateMillis)
                                .putLong("stat_toDate", toDateMillis)
                                .putInt("stat_typeIdx", typeIndex)
                                .putInt("stat_siteIdx", siteIndex)
                                .apply();
                        // Builds a URL-encoded query such as page=3&type=..., joining parameters
                        // with & in the order they were added.
                        String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
                        loadStep = 2;
                        // The refresh view is looked up here because it may not exist in the
                        // current layout; it is null-checked before the spinner starts.
                        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
                        if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
                        new LoadJsonFromUrlTask(MainActivity.this, loadStep, authToken, paramString).execute();
                        Log.e(logTag, "paramString: "+ paramString);
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Starts a full reload from step 0. When offline, isOnline already stops the loading
     * indicators and no task is started.
     */
    public void getDataFromUrl() {
        loadStep = 0;
        Log.e(logTag, "getDataFromUrl: "+loadStep);

        if (isOnline()) {
            Log.e(logTag, "isOnline!!! ");

            new LoadJsonFromUrlTask(this, loadStep, authToken, false).execute();
        }
    }

    public JSONArray getDetailsJson (){return _sales;}

    public int getDetailsPosition (){return _position;}

    /**
     * Animates the toolbar toggle icon over 400 ms by feeding slide offsets from 0 to 1 (open) or
     * 1 to 0 (close) into drawerToggle, without moving the drawer.
     */
    public void iconToggle(boolean open) {
        ValueAnimator anim;
        if (getSupportActionBar() != null){
            if (open) anim = ValueAnimator.ofFloat(0.0f, 1.0f);
            else anim = ValueAnimator.ofFloat(1.0f, 0.0f);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float slideOffset = (Float) valueAnimator.getAnimatedValue();
                    drawerToggle.onDrawerSlide(drawerLayout, slideOffset);
                }
            });
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(400);
            anim.start();

        }
    }

    /**
     * Offline means no active network or one that is not connected. That case also ends any
     * running progress display, so callers only need the returned flag.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (cm!= null) {
            netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnected()) stopLoaded();
        }

        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Request code 1 covers both login and settings, so only the result code decides what happens.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Log.e(logTag, "onActivityResult "+requestCode+" "+resultCode);
        Log.e(logTag, requestCode+" "+resultCode);

        if (resultCode == RESULT_OK) {
            Log.e(logTag, "!!!!!!!!!!!!!!");

            loadNavHeader();
        } else if (resultCode == RESULT_CANCELED) {
            Log.e(logTag, "!!! FINISH !!!");

            // A cancelled result restarts the activity, so onCreate re-reads the stored token and
            // either builds the main layout or opens login again.
            finish();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
    }

    /**
     * Precedence: an open drawer closes first, then pageMode decides. In mode 0 the first press
     * only warns and a second press in a row exits; modes 1 and 2 go back one level.
     */
    @Override
    public void onBackPressed() {
        Log.e(logTag, "onBackPressed "+ pageMode);
        Log.e(logTag, "firstAsk "+ exitPending);

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        } else if (pageMode == 0) {
            if (exitPending) {
                exitPending = false;
                Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (pageMode == 1) {
            exitPending = true;
            viewAnimation(2);
            return;
        } else if (pageMode == 2) {
            exitPending = true;
            setDrawerLock(false, 0);
            iconToggle(false);
            removeDetails();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Passing the change on keeps the toggle icon in step with the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e(logTag, "!!! onConfigurationChanged !!!");

        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Flow: load prefs, choose the theme, check the token, and only with a token inflate the
     * layout, build the drawer, load stored account data and open the saved section. Without a
     * token the layout is never inflated, and most view fields stay null.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(logTag, "onCreate");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        additionalPrefs = getSharedPreferences("additional", Context.MODE_PRIVATE);
        androidId = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID);
        androidIdKey = androidId + "9";
        prefs.getString(UseBase64.encrypt(androidId), "");

        menuReady = true;


        salePage = additionalPrefs.getInt("sale_page",0);
        salesImagePreview = additionalPrefs.getBoolean("sales_image_preview",true);
        siteImagePreview = additionalPrefs.getBoolean("site_image_preview",true);

        // The theme must be set before setContentView so the inflated views pick up its styles.
        darkTheme = prefs.getBoolean("pref_theme", false);
        Log.e(logTag, "themeDark "+darkTheme);
        Log.e(logTag, "System.currentTimeMillis() "+System.currentTimeMillis());
        if (darkTheme) setTheme(R.style.AppThemeBlack);
        else setTheme(R.style.AppTheme);

        Log.e(logTag, "main_token is Empty >>>|||"+UseBase64.encrypt("main_token")+"|||<<<");
        // The token is read under the UseBase64.encrypt form of the key, and the stored value goes
        // through UseBase64.decrypt. An empty result counts as no token.
        authToken = UseBase64.decrypt(prefs.getString(UseBase64.encrypt("main_token"), ""));
        tokenEmpty = UseBase64.decrypt(prefs.getString(UseBase64.encrypt("main_token"), "")).isEmpty();
        Log.e(logTag, "tokenIsEmpty "+tokenEmpty);

        // Login is started for a result, and onActivityResult then refreshes the header or
        // restarts the activity.
        if (tokenEmpty) {
            Intent login = new Intent(this, LoginActivity.class);
            startActivityForResult(login, 1);
        } else {
            Log.e(logTag, "<<<<<<<<<<<<<<<<<<<<<<<<<<<");

            setContentView(R.layout.activity_main);
            soldAtText = ((TextView) findViewById(R.id.sold_at));
            drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

            // Index 4 is left empty, and index 5 holds the settings title.
            activityTitles = new String[6];
            activityTitles[0] = getString(R.string.home);
            activityTitles[1] = getString(R.string.sales);
            activityTitles[2] = getString(R.string.statement);
            activityTitles[3] = getString(R.string.monthly_sales);
            activityTitles[4] = "";
            activityTitles[5] = getString(R.string.settings);

            drawer = (DrawerView) findViewById(R.id.drawer);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Opening and closing the drawer rebuild the options menu, so onCreateOptionsMenu can
            // pick the menu for the current section.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

                @Override
                public void onDrawerClosed(View view) {
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    Log.e(logTag, "onDrawerOpened");

                    // Opening the drawer resets the back-press warning, so closing it and pressing
                    // back on the main view warns before exiting.
                    exitPending = true;
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }

                public void onDrawerStateChanged(int i) {
                    Log.e(logTag, "onDrawerStateChanged: "+i);
                    super.onDrawerStateChanged(i);
                }
            };

            // The toolbar button opens or closes the drawer on the main view, and slides the panel
            // out in panel mode. In details mode it does nothing here.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.e(logTag, "PAGE_VIEW: " + pageMode);
                    if (pageMode == 0) {
                        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else {
                            drawerLayout.openDrawer(GravityCompat.START);
                        }
                    } else if (pageMode == 1) {
                        viewAnimation(2);
                    }
                }
            });
            filesList = (ListView) findViewById(R.id.listFiles);
            contentLayout = (LinearLayout) findViewById(R.id.linear_layout);
            blackOutLayout = (FrameLayout) findViewById(R.id.black_out);
            // The screen width sets the panel's travel: a left margin equal to the width keeps the
            // panel fully off-screen to the right.
            display = getWindowManager().getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
            contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();

            contentParams.leftMargin = screenSize.x;
            contentLayout.setLayoutParams(contentParams);
            // Touches on the file list drive the horizontal panel drag in onTouch.
            filesList.setOnTouchListener(this);

            drawerLayout.addDrawerListener(drawerToggle);
            drawerLayout.closeDrawer(drawer);

            // Restores the section saved by _afterLoadFragment, or home on first run.
            navItemIndex = (prefs.getInt("nav_index", 0));

            // Fills every slot from stored data by name, so the header and fragments have content
            // before any network load.
            for (int i = 0; i < jsonObjects.length; i++) {
                jsonObjects[i] = JSONfunctions.getJSONObject(Constants.NAMES[i], this);
            }
            // Missing account keys are only printed. The header then keeps whatever fields were
            // read before the failure, with defaults empty.
            if (typeOfLink == 0) {
                try {
                    _json_account = jsonObjects[0].getJSONObject(Constants.NAMES[0]);
                    _firstname = _json_account.getString("firstname");
                    _surname = _json_account.getString("surname");
                    _country = _json_account.getString("country");
                    _image = _json_account.getString("image");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Item order fixes the drawer positions that loadHomeFragment highlights through
            // navItemIndex-1: sales 0, statement 1, monthly sales 2.
            drawer.addItem(new DrawerItem()
                    .setImage(ContextCompat.getDrawable(this, R.drawable.ic_flame))
                    .setTextPrimary(activityTitles[1])
                    .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                        @Override
                        public void onClick(DrawerItem item, long id, int position) {
                            typeOfLink = -1;
                            loadHomeFragment(1);
                        }
                    })
            );
            drawer.addItem(new DrawerItem()
                    .setImage(ContextCompat.getDrawable(this, R.drawable.ic_polaroids))
                    .setTextPrimary(activityTitles[2])
                    .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                        @Override
                        public void onClick(DrawerItem item, long id, int position) {
                            typeOfLink = -1;

                            loadHomeFragment(2);
                        }
                    })
            );
            drawer.addItem(new DrawerItem()
                    .setImage(ContextCompat.getDrawable(this, R.drawable.ic_calendar))
                    .setTextPrimary(activityTitles[3])
                    .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                        @Override
                        public void onClick(DrawerItem item, long id, int position) {
                            typeOfLink = -1;

                            loadHomeFragment(3);
                        }
                    })
            );
            // Items after the divider open other screens and do not change navItemIndex.
            drawer.addDivider();
            drawer.addItem(new DrawerItem()
                    .setImage(ContextCompat.getDrawable(this, R.drawable.ic_gear))
                    .setTextPrimary(getString(R.string.settings))
                    .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                        @Override
                        public void onClick(DrawerItem item, long id, int position) {
                        openSettings();

                        }
                    })
            );
            // The message/rfc822 type narrows the chooser to apps that handle email, with the
            // address and subject prefilled from string resources.
            drawer.addItem(new DrawerItem()
                    .setImage(ContextCompat.getDrawable(this, R.drawable.ic_write))
                    .setTextPrimary(getString(R.string.email))
                    .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                        @Override
                        public void onClick(DrawerItem item, long id, int position) {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("message/rfc822");
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.email_address)});
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "");

                            // With no app able to send, the exception is swallowed and nothing
                            // happens.
                            try {
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.send_email)));
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    })
            );
            // Tapping the profile loads the home section.
            drawerProfile = new DrawerProfile()
                    .setId(0)
                    .setAvatar(ContextCompat.getDrawable(this, R.drawable.ic_user))
                    .setName(_firstname + " " + _surname)
                    .setDescription(_country)
                    .setOnProfileClickListener(new DrawerProfile.OnProfileClickListener() {
                        @Override
                        public void onClick(DrawerProfile profile, long id) {
                            Log.e(logTag, "!!!!!!!!!id: "+id);
                            loadHomeFragment(0);
                        }
                    });

            avatarImage = (ImageView) findViewById(R.id.mdAvatarProfile);
            backgroundImage = (ImageView) findViewById(R.id.mdProfileBackground);

            // Must come after both header image views are found, since applyDrawerTheme calls
            // loadNavHeader, which loads images into them.
            applyDrawerTheme();

            drawer.addProfile(drawerProfile);
            Log.e(logTag, "!!!!!!!!!mainProfile");
            Log.e(logTag, "navItemIndex: "+navItemIndex);
            // Runs the first section load, which also creates mHandler.
            loadHomeFragment(navItemIndex);
        }
    }

    /**
     * One dialog serves both lists. pickingType picks the array, the preselected index and which
     * label and index a pick updates.
     */
    public void showChoiceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (pickingType) {
            listItems = getResources().getTextArray(R.array.listType);
            builder.setTitle("Transaction type");
        } else {
            listItems = getResources().getTextArray(R.array.listSite);
            builder.setTitle("Envato Market site");
        }

        // listItems is the array loaded just above, so the click handler's listItems[item] reads
        // the same list the user saw.
        builder.setSingleChoiceItems(
                listItems,
                pickingType ? typeIndex : siteIndex,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        if (pickingType) {
                            typeIndex = item;
                            typeText.setText(listItems[item]);
                        } else {
                            siteIndex = item;
                            siteText.setText(listItems[item]);
                        }
                        dialog.dismiss();
                    }
                }
        );

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Section 0 gets the site menu, 1 the sales menu and 2 the statement menu; section 3 gets no
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.e(logTag, "onCreateOptionsMenu " + navItemIndex);
        if (menuReady) {
            MenuInflater inflater = getMenuInflater();
            if (navItemIndex == 0) inflater.inflate(R.menu.menu_site, menu);
            else if (navItemIndex == 1) inflater.inflate(R.menu.menu_sales, menu);
            else if (navItemIndex == 2) inflater.inflate(R.menu.menu_statement, menu);
        }
        return true;
    }

    /**
     * id 1 edits the sales date pattern and id 2 the statement pattern; the same id then picks
     * which section is reloaded on confirm.
     */
    public void showDateFormatDialog(int id) {
        Log.e(logTag, "showDateFormatDialog: "+id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Date format");
        builder.setMessage("Enter new from date format");
        layoutInflater = this.getLayoutInflater();
        dateFormatView = layoutInflater.inflate(R.layout.date_format, null);
        EditText dateEdit = (EditText)dateFormatView.findViewById(R.id.date_form_edit);

        final TextView dateView = (TextView) dateFormatView.findViewById(R.id.date_form_view);
        // With nothing saved, the pattern is "HH:mm\ndd MMM", a time line above a day and short
        // month line.
        String format = additionalPrefs.getString(id == 1 ? "sale_date_format" : "stat_date_format", "HH:mm\ndd MMM");
        dateEdit.setHint("HH:mm\ndd MMM");
        dateEdit.setText(format);
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        dateView.setText(sdf.format(new Date()));
        // Previews the current time in the typed pattern on every edit. A pattern that
        // SimpleDateFormat rejects shows an error on the field instead of a preview.
        dateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(String.valueOf(editable), Locale.US);
                    dateView.setText(sdf.format(new Date()));
                } catch (IllegalArgumentException e) {
                    dateEdit.setError("Invalid:\n"+e.getMessage());
                }

            }
        });
        builder.setView(dateFormatView);
        // Checks the pattern by formatting a fixed sample time first. A rejected pattern ends in
        // the IllegalArgumentException branch with a toast and saves nothing.
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try
                {
                    String inputStr = "yyyy-MM-dd HH:mm:ss z";
                    String patternStr = dateEdit.getText().toString();
                    SimpleDateFormat inputFormat = new SimpleDateFormat(inputStr, Locale.US);
                    SimpleDateFormat patternFormat = new SimpleDateFormat(patternStr, Locale.US);
                    Date inputDate = inputFormat.parse("2017-07-27 13:06:20 +1000");
                    patternFormat.format(inputDate);

                    // Saved only after the test format succeeds; reloading the section shows the
                    // new format.
                    additionalPrefs.edit().putString(id == 1 ? "sale_date_format" : "stat_date_format", patternStr).apply();
                    loadHomeFragment(id);
                }
                catch(ParseException pe)
                {
                    Log.e(logTag, "ParseException");
                }
                catch (IllegalArgumentException e) {
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (java.text.ParseException e) {
                    Log.e(logTag, "ParseException");
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Each preview toggle flips its flag, updates the check mark, saves to additionalPrefs and
     * redraws its content. Unknown ids go to the superclass, which also lets drawerToggle handle
     * the home button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle menu actions
        boolean result = true;
        int i = item.getItemId();
        Log.e(logTag, "id " + i);

        switch (i) {
            case R.id.action_filter:
                showFilterDialog();
                break;
            case R.id.sales_image_preview:
                // Sales previews are applied by reloading section 1 as a whole.
                salesImagePreview = !salesImagePreview;
                item.setChecked(salesImagePreview);
                additionalPrefs.edit().putBoolean("sales_image_preview", salesImagePreview).apply();
                loadHomeFragment(1);
                break;
            case R.id.site_image_preview:
                siteImagePreview = !siteImagePreview;
                item.setChecked(siteImagePreview);
                additionalPrefs.edit().putBoolean("site_image_preview", siteImagePreview).apply();
                // Site previews redraw only the file list, from the static newFiles and listFiles.
                new ShowFilesFromUser(this, newFiles, listFiles).execute();
                break;
            case R.id.stat_date_format:
                showDateFormatDialog(2);
                break;
            case R.id.sales_date_format:
                showDateFormatDialog(1);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * drawerToggle exists only when onCreate built the main layout, which the tokenEmpty check
     * reflects.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.e(logTag, "!!! onPostCreate !!!");

        super.onPostCreate(savedInstanceState);
                // Sync the toggle state after onRestoreInstanceState has occurred.
        if (!tokenEmpty) drawerToggle.syncState();
    }

    /**
     * On home outside panel mode, item 0 mirrors siteImagePreview and group 0 is hidden; in
     * section 1, item 0 mirrors salesImagePreview. Both branches expect the preview toggle at
     * position 0 of their menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
            Log.e(logTag, "onPrepareOptionsMenu: "+navItemIndex+" "+salesImagePreview);

        if (menuReady) {
            if (navItemIndex == 0 && pageMode != 1) {
                MenuItem item = menu.getItem(0);
                item.setChecked(siteImagePreview);

                // The menu is cached only on the first home pass, and setDrawerLock later shows or
                // hides group 0 through it.
                if (optionsMenu == null) optionsMenu = menu;
                optionsMenu.setGroupVisible(0, false);
            } else if (navItemIndex == 1) {
                MenuItem item = menu.getItem(0);
                item.setChecked(salesImagePreview);
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Swipe-to-refresh listener
    @Override
    public void onRefresh() {
        // Pull-to-refresh starts the full load chain from step 0.
        Log.e(logTag, "!!! onRefresh !!!");

        //implements the refresh logic
        getDataFromUrl();
    }

    /**
     * Catches a token that was removed while the activity was paused, and sends the user to login
     * again. A missing key falls back to UseBase64.encrypt of an empty string.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(logTag, ">>>>>>>>>>>>>>>>>>>>>>>> onResume");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!tokenEmpty && UseBase64.decrypt(prefs.getString(UseBase64.encrypt("main_token"), UseBase64.encrypt(""))).isEmpty()) {
            Intent login = new Intent(this, LoginActivity.class);
            startActivityForResult(login, 1);
        }
    }

    /**
     * Tracks the panel drag on the file list. A horizontal move over 2 px makes the panel follow
     * the finger; a vertical move over 2 px first hands the gesture to the list. Returning
     * !dragging consumes the events unless the gesture went vertical.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                moved = false;
                // Reads the margin fresh, since animations may have changed it since the last
                // touch.
                contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                _xDelta = X - contentParams.leftMargin;
                downX = X;
                downY = (int) event.getRawY();
                blackOutLayout.setAlpha(_getAlpha());
                break;
            // A second finger only triggers performClick on the list.
            case MotionEvent.ACTION_POINTER_DOWN:
                filesList.performClick();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    // Once past 2 px sideways, the margin follows the finger. For example,
                    // touching down at X=900 on a panel at margin 0 gives _xDelta 900; moving to
                    // X=1000 sets the margin to 100.
                    if (Math.abs(downX - X)>2) {
                        moved = true;
                        dragX = X - _xDelta;
                        // The panel cannot be dragged past the left edge. There is no upper clamp
                        // while dragging; viewAnimation snaps it when the finger lifts.
                        dragX = (dragX < 0) ? 0 : dragX;
                        contentParams.leftMargin = dragX;
                        // The right margin mirrors the left so the panel shifts without shrinking.
                        contentParams.rightMargin = -contentParams.leftMargin;
                        contentLayout.setLayoutParams(contentParams);
                        blackOutLayout.setAlpha(_getAlpha());
                        // Maps the panel position to toggle progress: margin 0 gives 1.0 and
                        // margin equal to the width gives 0.
                        drawerToggle.onDrawerSlide(drawerLayout, 1.0f - contentParams.leftMargin / (float) screenSize.x);
                    }
                    // Checked only while the gesture has not gone sideways, so a horizontal drag
                    // never turns into a list scroll.
                    if (!moved && Math.abs(downY - Y)>2) {
                        dragging = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After a horizontal gesture or a plain tap, the panel snaps to the nearer edge
                // through viewAnimation(3).
                if (!dragging) viewAnimation(3);
                view.performClick();
                break;
        }
        return !dragging;
    }

    /**
     * Settings is started for a result with request code 1, the same code as login.
     */
    public void openSettings() {
        Log.e(logTag, "!!! openSettings !!!");

        Intent i = new Intent(this, MyPreferencesActivity.class);
        i.putExtra("start", false);
        startActivityForResult(i, 1);

        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Handles one step's result. Step 0 opens the progress dialog, the result is stored in its
     * slot, step 4 also sums earnings, and step 7 or any num above -1 ends the chain by restarting
     * the activity. While below step 7 with a negative num, it starts the next step's task.
     */
    public void parseJsonResponse(JSONObject jsonObject, int num) {
        if (loadStep == 0) {
            // The dialog cannot be cancelled, so it stays until stopLoaded dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setTitle("Loading...");
        }
        // The message names the step that is about to load, which is why it reads one slot ahead
        // in REALNAMES.
        if (progressDialog != null) progressDialog.setMessage(Constants.REALNAMES[loadStep+1]);
        // The stored copy replaces the slot, so a restarted activity reads it again in onCreate.
        jsonObjects[loadStep] = JSONfunctions.setJSONObject(jsonObject, Constants.NAMES[loadStep], getApplicationContext());
        // Step 4's array is reduced to one total of its earnings, saved as total_value.
        if (loadStep == 4) {
            try {
                JSONArray array = jsonObjects[loadStep].getJSONArray(Constants.NAMES[loadStep]);
                int length = array.length();
                Float[] lines = new Float[length];
                for (int i=0; i<length; i++) {
                    String earnings = array.getJSONObject(i).getString("earnings");
                    lines[i] = Float.parseFloat(earnings);
                }
                // For earnings "10.5" and "4.25" the saved text is "$14.75"; an empty array saves
                // "$0.00".
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("total_value", sum(lines)).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (loadStep == 7 || num > -1) {
            stopLoaded();
            startActivity(new Intent(this, MainActivity.class));
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        Log.e(logTag, ":::num = "+loadStep);

        // Step 0 jumps straight to 2, so the chain runs 0, 2, 3, 4, 5, 6, 7 and slot 1 keeps the
        // data loaded in onCreate.
        if (loadStep < 7 && num < 0) {
            if (loadStep == 0) loadStep++;
            loadStep++;
            Log.e(logTag, ":::to LoadJsonFromUrlTask: "+loadStep);

            new LoadJsonFromUrlTask(this, loadStep, authToken, false).execute();
        }
    }

    /**
     * Removes whatever fragment sits in the details frame, with a fade.
     */
    public void removeDetails() {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out)
                .remove(getSupportFragmentManager().findFragmentById(R.id.frame_details))
                .commit();
    }

    /**
     * Stores the mode, then locks the drawer shut (lock true) or unlocks it. Menu group 0 is shown
     * on entering panel mode and hidden on returning to mode 0, when the menu has been cached.
     */
    public void setDrawerLock(boolean lock, int mode) {
        pageMode = mode;
        Log.e(logTag, "setDrawerLock: " + lock + " " + pageMode);
        if (lock) {
            if (pageMode == 1 && optionsMenu != null) optionsMenu.setGroupVisible(0, true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            if (pageMode == 0 && optionsMenu != null) optionsMenu.setGroupVisible(0, false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * No-op when there is no action bar.
     */
    public void setTitleActionBar(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Builds a date picker limited to the valid range. A from date can be no later than today or
     * the chosen to date; a to date can be no later than today and no earlier than the chosen from
     * date. Both start at their stored value when one exists.
     */
    public void showDatePicker(final boolean pickFrom) {
        datePicker = new DatePicker(this);
        Calendar calendar;
        Log.e(logTag, "time1 " + fromDateMillis + " "+ toDateMillis);
        if (pickFrom) {
            datePicker.setMaxDate(new Date().getTime());
            if (fromDateMillis != 0) {
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(fromDateMillis);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                Log.e(logTag, "time1 " + year + " " + month + " " + day);
                datePicker.updateDate(year, month, day);
            }
            // A chosen to date pulls the from limit back below today.
            if (toDateMillis != 0) {
                datePicker.setMaxDate(new Date(toDateMillis).getTime());
            }
        } else if (!pickFrom) {
            datePicker.setMaxDate(new Date().getTime());
            if (toDateMillis != 0) {
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(toDateMillis);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                Log.e(logTag, "time1 " + year + " " + month + " " + day);
                datePicker.updateDate(year, month, day);
            }
            // A chosen from date sets the lowest allowed to date.
            if (fromDateMillis != 0) {
                datePicker.setMinDate(new Date(fromDateMillis).getTime());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(datePicker)
                .setNeutralButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Calendar calendar;
                        int day = datePicker.getDayOfMonth();
                        int month = datePicker.getMonth();
                        int year =  datePicker.getYear();
                        // The millis are the chosen day at local midnight; they feed the picker
                        // limits and are saved on Search.
                        calendar = new GregorianCalendar(year, month, day);
                        if (pickFrom) {
                            fromDateMillis = calendar.getTimeInMillis();

                            // The picker month counts from 0, so it is increased before printing;
                            // month 0 prints as 01.
                            fromDate = String.format(Locale.US,"%04d-%02d-%02d", year, ++month, day);
                            fromDateText.setText(fromDate);
                        } else {
                            toDateMillis = calendar.getTimeInMillis();

                            toDate = String.format(Locale.US,"%04d-%02d-%02d", year, ++month, day);
                            toDateText.setText(toDate);
                        }
                        Log.e(logTag, "fromDatePref "+fromDate);
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Ends both loading indicators, the progress dialog and the refresh spinner, and is harmless
     * when neither is showing.
     */
    public void stopLoaded() {
        Log.e(logTag, ":::stopLoaded:::");
        if (progressDialog != null) progressDialog.dismiss();
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /**
     * Adds the floats and formats the total with stringFormatter; for example, 1.5 and 2.25 give
     * "$3.75".
     */
    public String sum(Float[] lines) {
        Float total = 0.00f;
        for (Float line : lines) {
            total = total + line;
        }

        return stringFormatter(total);
    }

    /**
     * Keeps the array and position for getDetailsJson and getDetailsPosition, then posts the
     * details fragment into its frame on mHandler, which must exist.
     */
    public void showDetails(JSONArray sales, int i) {
        _sales = sales;
        _position = i;
        final Runnable mPendingSet = new Runnable() {
            @Override
            public void run() {
                Fragment currentFragment = new ItemDetailsFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out)
                        .replace(R.id.frame_details, currentFragment, "CURRENT_TAG")
                        .commitAllowingStateLoss();
            }
        };
        mHandler.post(mPendingSet);
    }

    /**
     * Mode 1 slides the panel in from the right edge to 0, and mode 2 slides it from 0 out to the
     * right. Any other mode snaps from the current margin to the nearer edge, with a shorter run
     * for a shorter distance.
     */
    public void viewAnimation(int anim) {
        Log.e(logTag, "viewAnimation, mode: "+anim);
        ValueAnimator valueAnimator;
        int duration = 500;
        // minStop is the distance to the nearer edge. With width 1080, margin 700 gives 380 and
        // the panel runs to 1080; margin 200 gives 200 and it runs to 0.
        int minStop = Math.abs(screenSize.x / 2 -
                Math.abs(screenSize.x / 2 - contentParams.leftMargin));
        // Fixed slides use 500 ms halved to 250 ms. A snap from 700 takes 190 ms, and a margin
        // exactly at half the width snaps to 0.
        if (anim==1) valueAnimator = ValueAnimator.ofInt(screenSize.x, 0);
        else if (anim==2) valueAnimator = ValueAnimator.ofInt(0, screenSize.x);
        else if (contentParams.leftMargin > screenSize.x / 2) {
            valueAnimator = ValueAnimator.ofInt(contentParams.leftMargin, screenSize.x);
            duration = minStop;
        } else {
            valueAnimator = ValueAnimator.ofInt(contentParams.leftMargin, 0);
            duration = minStop;
        }
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a panel that ends fully off-screen restores the section title and returns
                // to mode 0 with the drawer unlocked.
                if (contentParams.leftMargin == screenSize.x) {
                    setTitleActionBar(activityTitles[navItemIndex]);
                    setDrawerLock(false, 0);
                }
            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator updateAnimation) {
                // Each frame moves both margins and updates the dim layer and toggle icon, the
                // same way a finger drag does in onTouch.
                contentParams.leftMargin = (Integer) updateAnimation.getAnimatedValue();
                contentParams.rightMargin = -contentParams.leftMargin;
                contentLayout.setLayoutParams(contentParams);
                blackOutLayout.setAlpha(_getAlpha());
                drawerToggle.onDrawerSlide(drawerLayout, 1.0f - contentParams.leftMargin / (float) screenSize.x);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        // Every duration is halved here, including the snap durations taken from minStop.
        valueAnimator.setDuration(duration/2);
        valueAnimator.start();
    }
}
