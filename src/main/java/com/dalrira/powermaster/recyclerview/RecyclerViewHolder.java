package com.dalrira.powermaster.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.powermaster.R;

/**
 * Looks up only the child views of its own view type. Fields for other types stay null.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {
    
    // for big image adv
    public View bigImageAdv;
    public ImageView adIconView;
    public ImageView adImageView;
    public TextView  adTitleView;
    public TextView  adDescView;
    public TextView  adBtnView;
    public TextView  advMark;
    
    ListView usageContainer;
    TextView cleanInfoView;
    TextView heatDesc;
    public ViewGroup holaAdContainer;
    ImageView heatIcon;
    
    /**
     * Matches the viewType passed to onCreateViewHolder, which also chose the layout.
     */
    public int viewType;

    public RecyclerViewHolder(View itemView,int type) {
        super(itemView);
        viewType = type;
        if (viewType == 2011) {
            // For types 2011 and 2016, bigImageAdv is the whole item view.
            bigImageAdv = itemView;
            adIconView = (ImageView) bigImageAdv.findViewById(R.id.adv_icon);
            adImageView = (ImageView) bigImageAdv.findViewById(R.id.adv_image);
            adTitleView = (TextView) bigImageAdv.findViewById(R.id.adv_title);
            adDescView = (TextView) bigImageAdv.findViewById(R.id.adv_desc);
            adBtnView = (TextView) bigImageAdv.findViewById(R.id.adv_btn);
            advMark = (TextView) bigImageAdv.findViewById(R.id.ad_mark);
        } else if (viewType == 2012) {
            usageContainer = (ListView) itemView.findViewById(R.id.usage_container);
        } else if (viewType == 2013) {
            cleanInfoView = (TextView) itemView.findViewById(R.id.clean_desc);
        } else if (viewType == 2014) {
            holaAdContainer = (ViewGroup) itemView.findViewById(R.id.adv_container);
        }else if (viewType == 2015) {
            heatIcon = (ImageView) itemView.findViewById(R.id.heat_icon);
            heatDesc = (TextView) itemView.findViewById(R.id.heat_desc);
        } else if (viewType == 2016) {
            bigImageAdv = itemView;
            adIconView = (ImageView) bigImageAdv.findViewById(R.id.app_icon);
            adTitleView = (TextView) bigImageAdv.findViewById(R.id.app_label);
        }
    }
}
