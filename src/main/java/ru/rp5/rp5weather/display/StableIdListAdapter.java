/*
 * Shows a list of strings in rp5_list_item rows and gives each string an ID equal to its index in
 * the list passed to the constructor. The index map is filled once at construction and read by
 * getItemId. getView reuses row views through an ItemViews holder kept in the view tag, and
 * attaches the same touch listener to every row.
 */
package ru.rp5.rp5weather.display;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.model.ItemViews;

public class StableIdListAdapter extends ArrayAdapter<String> {
        Context context;
        View.OnTouchListener touchListener;
        /**
         * Duplicate strings map to the index of their last occurrence, so they share one ID.
         */
        HashMap<String ,Integer> itemIndexes = new HashMap<String ,Integer>();

        public StableIdListAdapter(Context context, int textViewResourceId, List<String> objects, View.OnTouchListener listener) {
            super(context, textViewResourceId, objects);
            this.context = context;
            touchListener = listener;
            for (int i = 0; i < objects.size(); ++i) {
                itemIndexes.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // The ID comes from the map built at construction, not from the position, so an ID
            // stays with its string when positions change.
            return itemIndexes.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView keeps its holder; the item's text and touchListener are bound
            // on every call.
            ItemViews holder;
            LayoutInflater inflater = LayoutInflater.from(context);

            if (convertView == null) {
                holder = new ItemViews();
                convertView = inflater.inflate(R.layout.rp5_list_item, null, false);

                holder.label = convertView.findViewById(R.id.innerText);
                holder.container = convertView.findViewById(R.id.delete);

                convertView.setTag(holder);
            }
            ((ItemViews) convertView.getTag()).label.setText(getItem(position));
            convertView.setOnTouchListener(touchListener);
            return convertView;
        }
    }
