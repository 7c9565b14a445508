/*
 * Shows each Statements entry of the constructor's list as a row of type, detail, amount and date.
 * Each entry is fetched through getItem, so the rows follow the list the adapter holds.
 */
package me.selbemex.elevator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ############### Adapter for the statement entries
 */
public class ListStatements extends ArrayAdapter<Statements> {

    ListStatements(Context context, ArrayList<Statements> statements) {
        super(context, R.layout.list_statements, statements);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates with the adapter's own context rather than an Activity, and makes a new row on
        // each call instead of reusing the given view.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_statements, parent, false);
        // The list must hold no null entries, since the getters below are called on each one.
        Statements statement = getItem(position);
        ((TextView) rowView.findViewById(R.id.type)).setText(statement.getType());
        ((TextView) rowView.findViewById(R.id.detail)).setText(statement.getDetail());
        ((TextView) rowView.findViewById(R.id.amount)).setText(statement.getAmount());
        ((TextView) rowView.findViewById(R.id.date)).setText(statement.getDate());
        return rowView;
    }
}
