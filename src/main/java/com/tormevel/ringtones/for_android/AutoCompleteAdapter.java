/*
 * Feeds an autocomplete dropdown with at most five ringtone suggestions. Android's Filter runs
 * performFiltering on a worker thread, which fetches matches from DataService for the typed text.
 * publishResults then swaps that list into resultList on the UI thread, and getCount, getItem and
 * getView read it from there. lastKeySearch is shared by setLastKeySearch and the filter, so a
 * repeat of the text just fetched is not fetched again.
 */
package com.tormevel.ringtones.for_android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    /**
     * Result cap passed to DataService.getSuggestion.
     */
    private static final int MAX_RESULTS = 5;
    private Context mContext;
    /**
     * Example: typing "abc" fetches and stores "abc". A second run with "abc" takes the else
     * branch, clears this to "" and returns no results. A third "abc" fetches again.
     */
    private String lastKeySearch = "";
    private List<Ringtone> resultList = new ArrayList<>();

    public AutoCompleteAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Ringtone getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across filter results.
        return position;
    }

    public void setLastKeySearch(String lastKeySearch) {
        this.lastKeySearch = lastKeySearch;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row is reused; a new row is inflated only when none is given.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.dropdown_item_line, parent, false);
        }

        TextView item = (TextView) v.findViewById(R.id.text_display);
        item.setText(getItem(position).getName());
        // The typeface is loaded from assets again on every bind.
        item.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/MYRIADPRO-BOLDSEMICN_0.OTF"));

        return v;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Empty text, null text and a repeat of the last fetched text all fall through
                // with count 0.
                if (constraint != null && constraint.length() > 0 && !lastKeySearch.equals(constraint.toString())) {
                    lastKeySearch = constraint.toString();
                    List<Ringtone> ringtones = findRingtone(mContext, constraint.toString());
                    filterResults.values = ringtones;
                    filterResults.count = ringtones.size();
                } else {
                    lastKeySearch = "";
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A zero count keeps the previous resultList but invalidates the data set.
                if (results != null && results.count > 0) {
                    // The unchecked cast holds because performFiltering only ever stores a
                    // List<Ringtone> in values.
                    resultList = (List<Ringtone>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    private List<Ringtone> findRingtone(Context context, String title) {
        return DataService.getSuggestion(title, MAX_RESULTS);
    }
}
