/*
 * Binds a list of drawer entries to navigation drawer rows, each showing an icon, a title and a
 * subtitle. Rows are recycled, so getView sets subtitle colour and visibility on every branch. Row
 * 3 with an empty subtitle shows a fixed disabled-notification text in grey, and row 6 hides its
 * subtitle.
 */
package ru.rp5.rp5weather.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.rp5.rp5weather.R;

public class DrawerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DrawerItem> items;

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items){
        this.context = context;
        this.items = items;
    }

	@Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids only hold while the list order stays the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // With a null parent, the root layout's layout_ attributes from the item layout are
            // not applied.
            convertView = LayoutInflater.from(context).
                    inflate(R.layout.rp5_app_drawer_list_item, null);
        }

        ImageView icon = convertView.findViewById(R.id.ivIcon);
        TextView title = convertView.findViewById(R.id.tvTitle);
        TextView subTitle = convertView.findViewById(R.id.tvSubTitle);

        icon.setImageResource(items.get(position).getIcon());
        title.setText(items.get(position).getTitle());
        subTitle.setText(items.get(position).getSubtitle());

        // Row 3 carries the notification point name. An empty one means no target is set, so a
        // fixed text in grey replaces it.
        if(position == 3 && items.get(position).getSubtitle().equals("")){
            subTitle.setText(context.getResources().getString(R.string.preferences_notification_disabled));
            subTitle.setTextColor(Color.parseColor("#4d4d4d"));
        } else {
            // A reused view gets back the layout's subtitle colour.
            subTitle.setTextColor(Color.parseColor("#CCFFFFFF"));
        }
        // Row 6 has no subtitle; a reused view shows it again on other rows.
        if(position == 6){
            subTitle.setVisibility(View.GONE);
        } else {
            subTitle.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
