/*
 * Shows one sale record taken from MainActivity: a preview image, the item description as themed
 * HTML, sales count, rating, dates, prices, license and support end. onCreateView reads the sales
 * array and position from the activity before calling _showDetails, which indexes the array by
 * that position. While the details are shown, the drawer is locked and the icon is toggled; the
 * toolbar's navigation button reverses both and asks the activity to remove the details. A JSON or
 * date parse failure stops the filling at that step, leaving the remaining views at their layout
 * defaults.
 */
package me.selbemex.elevator.fragment;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import me.selbemex.elevator.R;
import me.selbemex.elevator.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link Fragment} subclass.
 * Use the {@link ItemDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ItemDetailsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments in onCreate when arguments exist.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Index into _sales of the sale to show. It is set in onCreateView from
     * MainActivity.getDetailsPosition().
     */
    private int position;

    private static final String LOG_TAG = "##ItemDetailsFragment";

    private OnFragmentInteractionListener mListener;

    /**
     * The sales array from MainActivity.getDetailsJson(); each element holds sale fields plus a
     * nested "item" object.
     */
    private JSONArray _sales;

    public ItemDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ItemDetailsFragment.
     */
    public static ItemDetailsFragment newInstance(String param1, String param2) {
        ItemDetailsFragment fragment = new ItemDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built without newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Show detailed information about a selected item<br />
     * Set toolbar title to name of item<br />
     * Set expanded title of a collapsing toolbar to transparent<br />
     *
     * @param view Details fragment from activity
     */
    public void _showDetails(View view) {
        // Input is a timestamp with a literal 'T' and a general time zone parsed by 'z'. Output is
        // the day without padding, a short month name, the full year and the time on a 24-hour
        // clock. Locale.US keeps month names and parsing independent of the device locale.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("d MMM yyy HH:mm", Locale.US);

        try {

            // The item's own fields sit under "item", while price, dates and license are read from
            // the sale itself.
            JSONObject sale = _sales.getJSONObject(position);
            JSONObject details = sale.getJSONObject("item");
            String image_src = "";

            // The landscape preview is preferred and the square preview is the fallback. With
            // neither, Glide receives an empty string; a missing "previews" key throws.
            if (details.getJSONObject("previews").has("icon_with_landscape_preview")) {
                image_src = details.getJSONObject("previews").getJSONObject("icon_with_landscape_preview").getString("landscape_url");
            } else if (details.getJSONObject("previews").has("icon_with_square_preview")) {
                image_src = details.getJSONObject("previews").getJSONObject("icon_with_square_preview").getString("square_url");
            }

            // Converts the 590×300 dp backdrop to pixels; at density 2.0 this gives 1180×600.
            // centerCrop then fills that size exactly.
            final float scale = getResources().getDisplayMetrics().density;
            int backdropW = (int) (scale * 590);
            int backdropH = (int) (scale * 300);

            Glide.with(getActivity().getApplicationContext())
                    .load(image_src)
                    .override(backdropW, backdropH)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into((ImageView) view.findViewById(R.id.backdrop));

            // Resolves the theme's colorFirst attribute; with resolveRefs true, data holds the
            // final color value.
            TypedValue typed_value = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.colorFirst, typed_value, true);
            int c = typed_value.data;
            // The mask drops the alpha byte and the value is printed as six hex digits, so
            // 0xFF336699 becomes "#336699".
            String color = String.format("#%06X", 0xFFFFFF & c);

            // The description is wrapped in a div with class envato so the .envato style rule
            // applies to it.
            String html = "<div class='envato'>" + details.getString("description") + "</div>";

            String css = "<style>" +
                    "li{display: list-item; text-align: -webkit-match-parent;color: " + color + ";font-style: italic}" +
                    "blockquote {border-left: 1px solid #454545;color: " + color + ";font-style: italic;margin-bottom: 20px;padding-left: 20px;}" +
                    "h3 {border-bottom: 1px solid #d4d4d4;font-size: 16px;line-height: 25px;color: #545454;padding-bottom: 10px;margin: 30px 0 20px;padding: 0;box-sizing: border-box;}" +
                    "a {color: #0084b4;}" +
                    ".envato{font-family: \"Helvetica Neue\",Helvetica,Arial,sans-serif;font-size: 14px;line-height: 1.2;color: " + color + ";}" +
                    "</style> ";

            WebView webView = (WebView) view.findViewById(R.id.web_view);
            WebSettings webViewSettings = webView.getSettings();
            webView.setBackgroundColor(Color.TRANSPARENT);
            // The style block follows the description inside body. The asset base URL lets
            // relative references resolve to app assets, and the transparent background lets the
            // fragment's own background show through.
            webView.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD></HEAD><body>" + html + css + "</body></HTML>", "text/html", "utf-8", null);

            ((TextView) view.findViewById(R.id.sales)).setText(details.getString("number_of_sales"));
            ((TextView) view.findViewById(R.id.ratingText)).setText(details.getString("rating"));
            ((TextView) view.findViewById(R.id.published_at)).setText(outputFormat.format(inputFormat.parse(details.getString("published_at"))));
            ((TextView) view.findViewById(R.id.updated_at)).setText(outputFormat.format(inputFormat.parse(details.getString("updated_at"))));
            ((TextView) view.findViewById(R.id.sold_at)).setText(outputFormat.format(inputFormat.parse(sale.getString("sold_at"))));
            ((TextView) view.findViewById(R.id.amount)).setText(String.format(getString(R.string.price_pattern), sale.getString("amount")));
            ((TextView) view.findViewById(R.id.support_amount)).setText(String.format(getString(R.string.price_pattern), sale.getString("support_amount")));

            // org.json's getString returns the text "null" for a JSON null, so that literal is
            // compared here and an em dash is shown instead.
            if (!sale.getString("supported_until").equals("null")) {
                ((TextView) view.findViewById(R.id.supported_until)).setText(outputFormat.format(inputFormat.parse(sale.getString("supported_until"))));
            } else {
                ((TextView) view.findViewById(R.id.supported_until)).setText("—");
            }

            ((TextView) view.findViewById(R.id.license)).setText(sale.getString("license"));
            ((RatingBar) view.findViewById(R.id.ratingBar)).setRating(Float.parseFloat(details.getString("rating")));

            ((MainActivity) getActivity()).setDrawerLock(true, 2);
            ((MainActivity) getActivity()).iconToggle(true);

            Toolbar backToolbar = (Toolbar) view.findViewById(R.id.detail_toolbar);
            backToolbar.setTitle(details.getString("name"));
            // Unlocks the drawer with mode 0, restores the icon and asks the activity to remove
            // this details view.
            backToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).setDrawerLock(false, 0);
                    ((MainActivity) getActivity()).iconToggle(false);
                    ((MainActivity) getActivity()).removeDetails();
                }
            });

            CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.main_collapsing);
            // A transparent expanded title means the item name shows only once the toolbar has
            // collapsed.
            collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "=JSONException: " + e.getMessage());
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.item_details, container, false);
        // The same one-shot circular reveal as the home screen: it starts once layout has given
        // the view its size.
        v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                view.removeOnLayoutChangeListener(this);
                // circular reveal starting from the centre of the view
                int cx = right / 2;
                int cy = bottom / 2;

                int radius = Math.max(left, bottom) / 2 + Math.max(0, bottom - cy);
                Animator reveal = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0F, radius);

                reveal.setDuration(500).start();
            }
        });

        // Both values must be read before _showDetails, which uses them straight away.
        _sales = ((MainActivity) getActivity()).getDetailsJson();
        position = ((MainActivity) getActivity()).getDetailsPosition();

        _showDetails(v);
        return v;
    }

    /**
     * Forwards the Uri only when a listener is set; onDetach clears the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
