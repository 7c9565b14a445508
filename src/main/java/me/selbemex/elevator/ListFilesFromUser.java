/*
 * Builds one list row per file, showing its name, cost, sales count and star rating from arrays
 * read in parallel by position, so each array must be at least as long as items. Glide fetches the
 * thumbnail at the same position unless the stored preview setting is off, in which case the image
 * is removed from the row.
 */
package me.selbemex.elevator;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * ############### Adapter for the newest files of a site
 */
public class ListFilesFromUser extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] items;
    private final String[] thumbnails;
    private final String[] costs;
    private final String[] sales;
    private final float[] ratings;

    public ListFilesFromUser(Activity context, String[] items, String[] thumbnails, String[] costs, String[] sales, float[] ratings) {
        super(context, R.layout.list_files, items);
        this.context = context;
        this.items = items;
        this.thumbnails = thumbnails;
        this.costs = costs;
        this.sales = sales;
        this.ratings = ratings;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Each call inflates a new row, so the loaded or hidden state of a thumbnail never carries
        // over from a recycled view.
        View rowView = context.getLayoutInflater().inflate(R.layout.list_files, parent, false);
        ((TextView) rowView.findViewById(R.id.text1)).setText(items[position]);
        ((TextView) rowView.findViewById(R.id.amount)).setText(costs[position]);
        ((TextView) rowView.findViewById(R.id.sales)).setText(sales[position]);
        ((RatingBar) rowView.findViewById(R.id.ratingBar)).setRating(ratings[position]);
        ImageView thumbnail = (ImageView) rowView.findViewById(R.id.icon);
        // The setting in the additional preferences file is read again for every row and counts as
        // true when it was never saved, so switching it off affects the rows drawn from then on.
        if (context.getSharedPreferences("additional", Context.MODE_PRIVATE).getBoolean("site_image_preview", true)) {
            // Glide loads asynchronously and, given the activity, stops along with it; the image
            // appears once the download finishes.
            Glide.with(context).load(thumbnails[position]).into(thumbnail);
        } else {
            // GONE rather than INVISIBLE, so the icon takes no space in the row.
            thumbnail.setVisibility(View.GONE);
        }
        return rowView;
    }
}
