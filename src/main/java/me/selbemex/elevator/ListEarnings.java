/*
 * Builds one list row per month: the month, earnings and sales texts, plus two bars whose layout
 * weights are that month's quantity times a scale the caller supplies. All seven arrays are read
 * in parallel by position, so each must be at least as long as months, which sets the row count.
 */
package me.selbemex.elevator;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ############### Adapter for the monthly sales, with bars scaled to the largest month
 */
public class ListEarnings extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] earnings;
    private final String[] sales;
    private final String[] months;
    private final Float[] earningsQ;
    private final Float[] salesQ;
    /**
     * Multiplied into every earnings quantity. With a scale of 1/500, a month of 250 gets bar
     * weight 0.5 and a month of 500 gets weight 1.
     */
    private final float earningsScale;
    private final float salesScale;

    public ListEarnings(Activity context, String[] earnings, String[] sales, String[] months,
                        Float[] earningsQ, Float[] salesQ, float earningsScale, float salesScale) {
        super(context, R.layout.list_earnings, months);
        this.context = context;
        this.earnings = earnings;
        this.sales = sales;
        this.months = months;
        this.earningsQ = earningsQ;
        this.salesQ = salesQ;
        this.earningsScale = earningsScale;
        this.salesScale = salesScale;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled view is ignored. The layout
        // params changed below therefore belong to a view not yet laid out, so no extra layout
        // request is needed.
        View rowView = context.getLayoutInflater().inflate(R.layout.list_earnings, parent, false);
        ((TextView) rowView.findViewById(R.id.date)).setText(months[position]);
        ((TextView) rowView.findViewById(R.id.amount)).setText(earnings[position]);
        ((TextView) rowView.findViewById(R.id.sales)).setText(sales[position]);
        ((LinearLayout.LayoutParams) rowView.findViewById(R.id.earnings_bar).getLayoutParams()).weight = earningsQ[position] * earningsScale;
        ((LinearLayout.LayoutParams) rowView.findViewById(R.id.sales_bar).getLayoutParams()).weight = salesQ[position] * salesScale;
        return rowView;
    }
}
