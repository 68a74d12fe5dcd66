/*
 * Drives a RecyclerView of mixed cards: ads, a battery-usage list, a clean notice, an overheat
 * notice, recommended apps and HOLA_AD_TYPE ads. Each card is a BackupData whose view type picks
 * both its layout and its binding. add declines a second clean card, removes the first existing ad
 * card when a new ad arrives, puts notification cards first and appends the rest. When a battery
 * info view is supplied, appending a card animates its top margin down to zero, and removing the
 * last card hides the list and animates the margin back.
 */
package com.dalrira.powermaster.recyclerview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.advsource.AdvDiversityUtil;
import com.dalrira.powermaster.advsource.BackupData;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.ListDataItem;
import com.dalrira.powermaster.beans.OverHeatMessage;
import com.dalrira.powermaster.powerdetail.PowerInfoAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
    private Activity mContext;
    private LayoutInflater inflater;
    private PowerInfoAdapter mInfoAdapter;
    private RecyclerView mRecyclerView;
    private FrameLayout batteryInfoView;
    private int mAdSource;
    /**
     * Records that the margin was collapsed, so remove restores it only once after the list
     * empties.
     */
    private boolean isAnimated = false;
    /**
     * Full top margin of batteryInfoView in pixels; the animations scale between zero and this
     * value.
     */
    private int mTopMargin;

    private UUID lastDataId = UUID.randomUUID();
    private List<BackupData> mDataList = new ArrayList<BackupData>();

    public RecyclerAdapter(Activity context, RecyclerView view, FrameLayout batteryInfoView) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mRecyclerView = view;
        this.batteryInfoView = batteryInfoView;
        mTopMargin = context.getResources().getDimensionPixelSize(R.dimen.charge_view_top_margin);
    }
    
    /**
     * Without a battery info view, adjustParameter does nothing, so adding and removing cards
     * never animates.
     */
    public RecyclerAdapter(Activity context, RecyclerView view) {
        this(context, view, null);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerViewHolder viewHolder = null;
        View v = null;
        // Each view type gets its own layout; the holder constructor then looks up only the child
        // views that type needs.
        if (viewType == Constants.ADV_VIEW_TYPE) {
            v = inflater.inflate(R.layout.adv_content, parent, false);
            viewHolder = new RecyclerViewHolder(v, viewType);

        } else if (viewType == Constants.POWER_VIEW_TYPE) {
            v = inflater.inflate(R.layout.battery_usage, parent, false);
            viewHolder = new RecyclerViewHolder(v, viewType);

        } else if (viewType == Constants.CLEAN_VIEW_TYPE) {
            v = inflater.inflate(R.layout.clean_notification, parent, false);
            viewHolder = new RecyclerViewHolder(v, viewType);
 
        } else if (viewType == Constants.OVERHEAT_INFO_TYPE) {
            v = inflater.inflate(R.layout.overheat_notification, parent, false);
            viewHolder = new RecyclerViewHolder(v, viewType);

        } else if (viewType == Constants.RECOMMEND_APP_TYPE) {
            v = inflater.inflate(R.layout.recommend_app_item, parent, false);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            Resources res = v.getContext().getResources();
            // Sizes a recommended app so four fit across the screen; for example, 1080 px / 4 =
            // 270, minus 2 × 8 px of margin, gives 254 px.
            params.width = res.getDisplayMetrics().widthPixels/4 - res.getDimensionPixelSize(R.dimen.recommend_app_start_end_margin) * 2;

            v.setLayoutParams(params);
            viewHolder = new RecyclerViewHolder(v, viewType);
        } else if (viewType == Constants.HOLA_AD_TYPE) {
            v = inflater.inflate(R.layout.hola_adv_holder, parent, false);
            viewHolder = new RecyclerViewHolder(v, viewType);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        BackupData data = mDataList.get(position);
        int type = data.getViewType();
        if (type == Constants.ADV_VIEW_TYPE) {
            // isAdded marks the BackupData as already set up, so rebinding after a scroll does not
            // load or report the ad again; the application-wide ad data is cleared first.
            if (!data.isAdded()) {
                if (Constants.DBG) {
                    Log.i(Constants.TAG, "------ onBindViewHolder -------");
                }
                ((PowerMasterApplication) mContext.getApplication()).setAdViewData(null);
                AdvDiversityUtil.initAdv(mContext, holder, data);
                AdvDiversityUtil.reportAdvEvent(mContext, holder, data);
                data.setAdded(true);
            }

        } else if (type == Constants.POWER_VIEW_TYPE) {
            ArrayList<ListDataItem> list = data.getListData();
            // A new PowerInfoAdapter is made on each bind and kept in mInfoAdapter, so
            // getInfoAdapter returns the one from the latest power card bind.
            mInfoAdapter = new PowerInfoAdapter(mContext, list,R.layout.lock_power_usage_item);
            holder.usageContainer.setAdapter(mInfoAdapter);

        } else if (type == Constants.CLEAN_VIEW_TYPE) {
            holder.cleanInfoView.setText(data.getMemoInfo());

        } else if (type == Constants.OVERHEAT_INFO_TYPE) {
            OverHeatMessage msg = data.getHeatMessage();
            holder.heatIcon.setImageResource(msg.getIndexSrc());
            holder.heatDesc.setText(msg.getHeatInfo());
        } else if (type == Constants.RECOMMEND_APP_TYPE) {
            if (!data.isAdded()) {
                AdvDiversityUtil.initAdv(mContext, holder, data);
                AdvDiversityUtil.reportAdvEvent(mContext, holder, data);
                data.setAdded(true);
            }
        }else if (type == Constants.HOLA_AD_TYPE) {
            // display hola ad
            if (!data.isAdded()) {
                ((PowerMasterApplication) mContext.getApplication()).setAdViewData(null);
                AdvDiversityUtil.initAdv(mContext, holder, data);
                AdvDiversityUtil.reportAdvEvent(mContext, holder, data);
                data.setAdded(true);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mDataList.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Synchronized on this adapter, the same lock that add holds.
     */
    public BackupData getItem(int index) {
        synchronized (this) {
            return mDataList.get(index);
        }
    }
    
    /**
     * Appends without the checks and animation that add performs, then redraws all items.
     */
    public void addData(BackupData data){
        mDataList.add(data);
        notifyDataSetChanged();
    }
    
    /**
     * Clean and overheat cards count as notifications and go to the top; all other types are
     * appended at the end.
     */
    private boolean isNotificationItem(BackupData data) {
        int type = data.getViewType();
        return (type == Constants.CLEAN_VIEW_TYPE || type == Constants.OVERHEAT_INFO_TYPE);
    }

    /**
     * Adds the item, replacing an existing ad item when the new item is an ad.
     */
    public synchronized void add(BackupData data) {

        if (null == data) {
            return;
        }

        // Only one clean card is kept: a later clean item is ignored rather than replacing the
        // first.
        if (data.getViewType() == Constants.CLEAN_VIEW_TYPE) {
            for (BackupData d : mDataList) {
                if (d.getViewType() == Constants.CLEAN_VIEW_TYPE) {
                    return;
                }
            }
        }

        if (data.getViewType() == Constants.ADV_VIEW_TYPE || data.getViewType() == Constants.HOLA_AD_TYPE) {
            if (Constants.DBG) {
                Log.i(Constants.TAG, "add adv data into back up list");
            }
            // set the ad data in context
            ((PowerMasterApplication) mContext.getApplication()).setAdViewData(data);
        }

        // Only the first ad found is removed, so ads added through add never stack. For example,
        // adding a HOLA_AD_TYPE ad while an ADV_VIEW_TYPE ad is listed swaps one for the other.
        if(mDataList.size() > 0) {
            // Don't add two same type of ad in list.
            for (BackupData d : mDataList) {
                if (((d.getViewType() == Constants.ADV_VIEW_TYPE) || d.getViewType() == Constants.HOLA_AD_TYPE) && (data.getViewType() == Constants.ADV_VIEW_TYPE || data.getViewType() == Constants.HOLA_AD_TYPE)) {
                    int index = mDataList.indexOf(d);
                    mDataList.remove(index);
                    notifyItemRemoved(index);
                    break;
                }

            }
        }

        // animate if add new view holder
        if (isNotificationItem(data)) {
            // add to first
            mDataList.add(0, data);
            notifyItemInserted(0);
        } else {
            // Collapses the battery info view's top margin from full to zero; this runs only when
            // a battery info view was given.
            ValueAnimator animator = ValueAnimator.ofFloat(1f,0f);
            adjustParameter(animator);
            isAnimated = true;
            int index = mDataList.size();
            mDataList.add(index, data);
            notifyItemInserted(index);
        }

        notifyDataSetChanged();
        // make sure the item is visible when add new item
        mRecyclerView.smoothScrollToPosition(0);
        // remove hides the list when it becomes empty, so the next new card must show it again.
        if (mRecyclerView.getVisibility() == View.GONE) {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the last card goes, the list is hidden; if add had collapsed the margin, the margin is
     * animated back to full.
     */
    public void   remove(int position) {
        mDataList.remove(position);
        notifyItemRemoved(position);
        if (mDataList.size() == 0){
            mRecyclerView.setVisibility(View.GONE);
            if (isAnimated) {
                ValueAnimator animator = ValueAnimator.ofFloat(0f,1f);
                adjustParameter(animator);
                isAnimated = false;
            }
        }
    }
    public void remove(BackupData data) {
        remove(mDataList.indexOf(data));
        lastDataId = UUID.randomUUID();
    }

    private void adjustParameter(ValueAnimator animator){
        if (batteryInfoView != null) {
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The margin tracks the animated value over 200 ms; for example, with a 40 px
                    // margin, a value of 0.5 gives 20 px.
                    float fraction = (Float)animation.getAnimatedValue();
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)batteryInfoView.getLayoutParams();
                    params.topMargin = (int)(fraction * mTopMargin);
                    batteryInfoView.setLayoutParams(params);
                }
            });
            animator.start();
        }
    }

    /**
     * Clears the list without notifying the RecyclerView, so callers must refresh it themselves.
     */
    public void removeAll(){
        mDataList.clear();
    }

    public PowerInfoAdapter getInfoAdapter(){
        return mInfoAdapter;
    }
}
