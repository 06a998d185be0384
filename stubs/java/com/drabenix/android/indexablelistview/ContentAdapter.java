// Stand-in for the city list adapter of the app's IndexableListView library, which can't be had
// (an app-specific library project). Rows, built in code:
//   0                   the located city (gpsCity.get(0), changed by setGpsCity)
//   1                   header "热门城市"                 (only when there are hot cities)
//   2 .. hots+1         the hot cities, in the given order
//   then per initial    header "A" .. "Z", "#", then its cities (sorted by Chinese collation)
// so CitySelectorActivity's arithmetic holds (pos <= 1 located, 2..hots+1 hot, beyond: indexed).
// isPinned is true for the header rows. Sections (for the index bar): "热" (from row 0), then the
// initials, taken from pinyinInitial (uppercased; none or not A-Z: "#").
package com.drabenix.android.indexablelistview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ContentAdapter extends BaseAdapter implements SectionIndexer {

    private static final int TYPE_GPS = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_CITY = 2;

    public static class Item {
        public final int type;
        public final String text;

        Item(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private final Context mContext;
    private final List<String> mGps;
    private final List<Item> mRows = new ArrayList<Item>();
    private final List<String> mSections = new ArrayList<String>();
    private final List<Integer> mSectionStarts = new ArrayList<Integer>();

    public ContentAdapter(Context context, List<String> gpsCity, List<String> hotCities, List<String> cities,
            Map<String, Character> pinyinInitial) {
        mContext = context;
        mGps = gpsCity != null ? gpsCity : new ArrayList<String>();
        mRows.add(null); // the located city, made by getItem(0)
        if (hotCities != null && !hotCities.isEmpty()) {
            addHeader("热", "热门城市");
            for (String city : hotCities) mRows.add(new Item(TYPE_CITY, city));
        }
        TreeMap<String, List<String>> groups = new TreeMap<String, List<String>>();
        if (cities != null) {
            for (String city : cities) {
                Character c = pinyinInitial == null ? null : pinyinInitial.get(city);
                char up = c == null ? '#' : Character.toUpperCase(c);
                String initial = up >= 'A' && up <= 'Z' ? String.valueOf(up) : "{"; // '{' sorts after Z
                List<String> group = groups.get(initial);
                if (group == null) groups.put(initial, group = new ArrayList<String>());
                group.add(city);
            }
        }
        Collator collator = Collator.getInstance(Locale.CHINA);
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            String initial = "{".equals(group.getKey()) ? "#" : group.getKey();
            addHeader(initial, initial);
            Collections.sort(group.getValue(), collator);
            for (String city : group.getValue()) mRows.add(new Item(TYPE_CITY, city));
        }
    }

    private void addHeader(String section, String title) {
        mSections.add(section);
        mSectionStarts.add(mSectionStarts.isEmpty() ? 0 : mRows.size()); // the first covers row 0 too
        mRows.add(new Item(TYPE_HEADER, title));
    }

    /** The located-city row's text; kept in the caller's list too, so a new adapter shows it. */
    public void setGpsCity(String text) {
        if (mGps.isEmpty()) mGps.add(text);
        else mGps.set(0, text);
    }

    /** true for a section header row */
    public boolean isPinned(int position) {
        return position > 0 && position < mRows.size() && mRows.get(position).type == TYPE_HEADER;
    }

    @Override
    public int getCount() { return mRows.size(); }

    @Override
    public Object getItem(int position) {
        return position == 0 ? new Item(TYPE_GPS, mGps.isEmpty() ? "" : mGps.get(0)) : mRows.get(position);
    }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public int getViewTypeCount() { return 3; }

    @Override
    public int getItemViewType(int position) { return ((Item) getItem(position)).type; }

    @Override
    public boolean areAllItemsEnabled() { return false; }

    @Override
    public boolean isEnabled(int position) { return !isPinned(position); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = (Item) getItem(position);
        if (item.type == TYPE_GPS) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(mContext);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(48));
                row.setPadding(dp(12), 0, dp(12), 0);
                TextView label = text(14, Color.GRAY);
                label.setText("定位城市");
                label.setPadding(0, 0, dp(12), 0);
                row.addView(label);
                TextView city = text(16, Color.BLACK);
                row.addView(city);
                row.setTag(city);
            }
            ((TextView) row.getTag()).setText(item.text);
            return row;
        }
        TextView view = (TextView) convertView;
        if (view == null) {
            if (item.type == TYPE_HEADER) {
                view = text(13, Color.DKGRAY);
                view.setBackgroundColor(Color.rgb(238, 238, 238));
                view.setPadding(dp(12), dp(4), dp(12), dp(4));
            } else {
                view = text(16, Color.BLACK);
                view.setMinHeight(dp(48));
                view.setPadding(dp(12), 0, dp(12), 0);
            }
        }
        view.setText(item.text);
        return view;
    }

    private TextView text(int sp, int color) {
        TextView t = new TextView(mContext);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER_VERTICAL);
        return t;
    }

    private int dp(int v) {
        return Math.round(v * mContext.getResources().getDisplayMetrics().density);
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        if (mSectionStarts.isEmpty()) return 0;
        return mSectionStarts.get(Math.max(0, Math.min(section, mSectionStarts.size() - 1)));
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        for (int i = 0; i < mSectionStarts.size(); i++) {
            if (mSectionStarts.get(i) <= position) section = i;
        }
        return section;
    }
}
