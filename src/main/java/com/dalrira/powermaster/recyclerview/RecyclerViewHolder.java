/*
 * Holds the child views for one card of RecyclerAdapter, looking up only those that belong to the
 * view type given at construction. Fields for other types stay null, so binding code must read
 * only the fields of the holder's own type. viewType records which set was filled.
 */
package com.dalrira.powermaster.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {
    
    // for big image adv
    public View bigImageAdv;
    public ImageView adIconView;
    public ImageView adImageView;
    public TextView  adTitleView;
    public TextView  adDescView;
    public TextView  adBtnView;
    public TextView  advMark;
    
    /**
     * These package-private fields are reachable only from this package, where RecyclerAdapter
     * binds them.
     */
    ListView usageContainer;
    TextView cleanInfoView;
    TextView heatDesc;
    public ViewGroup holaAdContainer;
    ImageView heatIcon;
    
    public int viewType;

    public RecyclerViewHolder(View itemView,int type) {
        super(itemView);
        viewType = type;
        if (viewType == Constants.ADV_VIEW_TYPE) {
            // For ADV_VIEW_TYPE and RECOMMEND_APP_TYPE, bigImageAdv is the whole item view.
            bigImageAdv = itemView;
            adIconView = (ImageView) bigImageAdv.findViewById(R.id.adv_icon);
            adImageView = (ImageView) bigImageAdv.findViewById(R.id.adv_image);
            adTitleView = (TextView) bigImageAdv.findViewById(R.id.adv_title);
            adDescView = (TextView) bigImageAdv.findViewById(R.id.adv_desc);
            adBtnView = (TextView) bigImageAdv.findViewById(R.id.adv_btn);
            advMark = (TextView) bigImageAdv.findViewById(R.id.ad_mark);
        } else if (viewType == Constants.POWER_VIEW_TYPE) {
            usageContainer = (ListView) itemView.findViewById(R.id.usage_container);
        } else if (viewType == Constants.CLEAN_VIEW_TYPE) {
            cleanInfoView = (TextView) itemView.findViewById(R.id.clean_desc);
        } else if (viewType == Constants.HOLA_AD_TYPE) {
            // HOLA_AD_TYPE cards expose only a container group to be filled, not separate title
            // and image views.
            holaAdContainer = (ViewGroup) itemView.findViewById(R.id.adv_container);
        }else if (viewType == Constants.OVERHEAT_INFO_TYPE) {
            heatIcon = (ImageView) itemView.findViewById(R.id.heat_icon);
            heatDesc = (TextView) itemView.findViewById(R.id.heat_desc);
        } else if (viewType == Constants.RECOMMEND_APP_TYPE) {
            // Recommended apps reuse adIconView and adTitleView for their icon and label, while
            // adImageView, adDescView, adBtnView and advMark stay null.
            bigImageAdv = itemView;
            adIconView = (ImageView) bigImageAdv.findViewById(R.id.app_icon);
            adTitleView = (TextView) bigImageAdv.findViewById(R.id.app_label);
        }
    }
}
