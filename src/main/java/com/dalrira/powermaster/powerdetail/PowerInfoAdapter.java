/*
 * Backs a ListView of usage rows built from ListDataItem entries, each showing an icon, a name and
 * a remaining-time text in a layout the caller chooses. The list comes either from the full
 * constructor or later from setData. With no list, the adapter reports zero rows.
 */
package com.dalrira.powermaster.powerdetail;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.beans.ListDataItem;

import java.util.ArrayList;

public class PowerInfoAdapter extends BaseAdapter {
    private Activity mContext;
    private LayoutInflater mInflater;
    private ArrayList<ListDataItem> mListDataItems;
    private int itemViewLayoutId;

    public PowerInfoAdapter(Activity context, ArrayList<ListDataItem> datalist,int itemViewLayoutId) {
        mContext = context;
        mListDataItems = datalist;
        mInflater = LayoutInflater.from(mContext);
        this.itemViewLayoutId = itemViewLayoutId;
    }

    /**
     * This constructor leaves the list null and itemViewLayoutId at 0; only the other constructor
     * sets the layout id.
     */
    public PowerInfoAdapter(Activity context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Replaces the list reference only; callers must notify the list view themselves to redraw.
     */
    public void setData(ArrayList<ListDataItem> datalist) {
        mListDataItems = datalist;
    }

    @Override
    public int getCount() {
        return mListDataItems != null ? mListDataItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mListDataItems != null ? mListDataItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Recycled rows keep their ViewHolder in the view tag, so the three findViewById lookups
        // run only when a row is first inflated.
        if (convertView == null) {
            viewHolder = new ViewHolder();
			convertView = mInflater.inflate(itemViewLayoutId,parent, false);
			viewHolder.iconImg = (ImageView)convertView.findViewById(R.id.item_icon);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.item_name);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.item_time);           
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (mListDataItems == null) {
            convertView = null;
        } else {
            ListDataItem item = mListDataItems.get(position);
            viewHolder.timeText.setText(item.getLeftTime());
            viewHolder.iconImg.setImageResource(item.getIconId());
            viewHolder.nameText.setText(item.getTypeNameId());
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView iconImg;
        TextView nameText;
        TextView timeText;        
    }
}
