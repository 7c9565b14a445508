/*
 * Builds one list row per sold item: name, amount and date from arrays read in parallel by
 * position, each at least as long as items, plus a preview image fetched by Glide. Whether
 * previews load depends on the sales_image_preview switch, which is separate from the switch for
 * site files and shows previews when unset.
 */
package me.selbemex.elevator;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * ############### Adapter for the sales list
 */
public class ListSales extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] previews;
    private final String[] items;
    private final String[] amount;
    private final String[] date;

    public ListSales(Activity context, String[] previews, String[] items, String[] amount, String[] date) {
        super(context, R.layout.list_sales, items);
        this.context = context;
        this.previews = previews;
        this.items = items;
        this.amount = amount;
        this.date = date;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is made per call and the recycled view is ignored, so no earlier image or
        // visibility carries over.
        View rowView = context.getLayoutInflater().inflate(R.layout.list_sales, parent, false);
        ((TextView) rowView.findViewById(R.id.text1)).setText(items[position]);
        ((TextView) rowView.findViewById(R.id.amount)).setText(amount[position]);
        ((TextView) rowView.findViewById(R.id.date)).setText(date[position]);
        ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
        // Read again for each row, so turning previews off takes effect for the rows drawn
        // afterwards. With previews off, the icon is set GONE and takes no space.
        if (context.getSharedPreferences("additional", Context.MODE_PRIVATE).getBoolean("sales_image_preview", true)) {
            Glide.with(context).load(previews[position]).into(icon);
        } else {
            icon.setVisibility(View.GONE);
        }
        return rowView;
    }
}
