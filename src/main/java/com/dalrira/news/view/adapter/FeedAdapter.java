/*
 * Maps FeedData items onto RecyclerView view types and holders for news, ads and a refresh row,
 * and wires clicks and display reporting. getItemViewType derives a type from each item, and
 * onCreateViewHolder builds the matching holder. bindViewHolder then binds the data and installs
 * listeners by type range: 10 to 19 for ads, 20 to 29 for news, 1 for refresh. When a holder
 * attaches to the window, its showFeed reports the item using the position stored on the item
 * during binding.
 */
package com.dalrira.news.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.view.widget.BaseAdapter2;

import java.util.List;

/**
 * recycle view adapter
 *
 * View types: 1 refresh tool; 10..19 ads (11 native one image, 12 native three images,
 * 13 plain ad, 15 ad view); 20..29 news (21 no image, 22 big image, 23 small image,
 * 24 three images, 25 video).
 */
public class FeedAdapter extends BaseAdapter2<FeedData> {
    /**
     * Layout style given to every holder; 1 selects the ripple background. Nothing in this class
     * changes it.
     */
    private int cardStyle = 1;
    private Context context;
    /**
     * Optional. While it is null, clicks on the refresh row do nothing.
     */
    private OnRefreshListener refreshListener;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public FeedAdapter(List<FeedData> items, Context context) {
        super(items);
        Logger.logDebugWithTag("FeedsAdapter", "instant context=%s", context);
        this.context = context;
    }

    @Override
    public int getItemViewType(int pos) {
        // Negative types belong to BaseAdapter2's own rows and are returned unchanged.
        int itemType = super.getItemViewType(pos);
        if (itemType >= 0) {
            final FeedData feedData = getItem(pos);
            // The checks run in sequence and later matches overwrite earlier ones. An item flagged
            // both ad and news gets a news type, and the refresh flag beats both. An item with no
            // flag keeps the base type.
            if (feedData.isTypeAd()) {
                itemType = adViewType(feedData);
            }
            if (feedData.isTypeNews()) {
                itemType = newsViewType(feedData);
            }
            if (feedData.isTypeToolRefresh()) {
                itemType = 1;
            }
        }
        return itemType;
    }

    private int adViewType(FeedData feedData) {
        int itemType;
        // An ad that supplies its own view gets 15 whatever its images are. Otherwise the image
        // set length chooses: 1 gives 11, 3 gives 12, and anything else, such as 0 or 2, gives 13.
        if (feedData.isHasView()) {
            itemType = 15;
        } else {
            final FeedData.ImageSet imageSet = feedData.getImageSet();
            if (imageSet.getLength() == 1) {
                itemType = 11;
            } else if (imageSet.getLength() == 3) {
                itemType = 12;
            } else {
                itemType = 13;
            }
        }
        return itemType;
    }

    private int newsViewType(FeedData feedData) {
        // Default is 21, the text-only layout, used when no image branch below matches.
        int itemType = 21;
        // Video takes precedence over any image counts.
        if (feedData.isVideoNews()) {
            itemType = 25;
            return itemType;
        }
        final FeedData.ImageSet imageSet = feedData.getImageSet();
        // Only the flat image list is tested for emptiness; the small and big sublists then decide
        // the layout.
        if (!Collections.isEmpty(feedData.getImageSet().getImageList())) {
            // Branch order decides the result. Three or more small images give 24 even if a big
            // image exists, then a big image gives 22, then one or two small images give 23. For
            // example, 2 small plus 1 big gives 22.
            if (imageSet.getSmallImageList().size() >= 3) {
                itemType = 24;
            } else if (imageSet.getBigImageList().size() >= 1) {
                itemType = 22;
            } else if (imageSet.getSmallImageList().size() >= 1) {
                itemType = 23;
            }
        }

        return itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Negative types are built by the base adapter.
        if (viewType < 0) {
            return super.onCreateViewHolder(parent, viewType);
        }
        // A type matching none of the checks below leaves this null.
        RecyclerView.ViewHolder holder = null;

        // news
        if (viewType == 21) {
            holder = new NewsImageViewHolder(parent.getContext(), parent, cardStyle);
        }
        if (viewType == 23) {
            holder = new NewsSmallImageViewHolder(parent.getContext(), parent, cardStyle);
        }
        if (viewType == 22) {
            holder = new NewsBigImageViewHolder(parent.getContext(), parent, cardStyle);
        }
        if (viewType == 24) {
            holder = new NewsThreeImageViewHolder(parent.getContext(), parent, cardStyle);
        }
        if (viewType == 25) {
            holder = new NewsVideoViewHolder(parent.getContext(), parent, cardStyle);
        }

        // ads
        if (viewType == 15) {
            holder = new SimpleAdViewHolder(parent.getContext(), parent, cardStyle);
        }
        if (viewType == 13) {
            holder = new AdImageViewHolder(parent.getContext(), parent, cardStyle);
        }
        if (viewType == 11) {
            holder = new AdNativeOneImageViewHolder(parent.getContext(), parent, cardStyle);
        }
        if (viewType == 12) {
            holder = new AdNativeThreeImageViewHolder(parent.getContext(), parent, cardStyle);
        }

        // tools
        if (viewType == 1) {
            holder = new RefreshIndexViewHolder(parent.getContext(), parent, cardStyle);
        }

        logDebug("onCreateViewHolder holder =%s", holder);
        return holder;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        logDebug("onViewDetachedFromWindow holder =%s", holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        logDebug("onViewAttachedToWindow holder =%s", holder);
        // Reporting happens on attach, not on bind, so showFeed runs each time a row comes back on
        // screen.
        if (holder instanceof AdsViewHolder) {
            ((AdsViewHolder) holder).showFeed();
        }
        if (holder instanceof NewsViewHolder) {
            ((NewsViewHolder) holder).showFeed();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        logDebug("onViewRecycled holder =%s", holder);
        // Gives every feed holder its recycle hook; the base implementation is empty.
        if (holder instanceof FeedViewHolder) {
            ((FeedViewHolder) holder).onRecycled();
        }
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, final int pos, int realPosition, final FeedData data) {
        logDebug("onBindViewHolder holder =%s", holder);
        if (holder == null) return;
        // The holder's type, not the item's, selects the binding branch, so it matches the holder
        // built in onCreateViewHolder.
        final int viewType = holder.getItemViewType();
        // The item reports this place in the list when it shows.
        data.setPosition(realPosition);

        // ads view
        if (viewType >= 10 && viewType < 20) {
            // The 10 to 19 range covers types 11, 12, 13 and 15, all of which build AdsViewHolder
            // subclasses, so this cast matches.
            final AdsViewHolder adsHolder = (AdsViewHolder) holder;
            adsHolder.bind(data, realPosition, data.isViewed());

            // Listeners are installed again on every bind, replacing those left from the holder's
            // previous item.
            adsHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // DOWN stores a new Bounds holding the press point on the item. UP or CANCEL
                    // adds the release point to that same object, and does nothing if no Bounds
                    // was recorded.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            FeedData.Bounds bounds = new FeedData.Bounds(event.getX(), event.getY());
                            adsHolder.feedData.setEvent(bounds);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            bounds = adsHolder.feedData.getEvent();
                            if (bounds != null) {
                                bounds.setUpX(event.getX()).setUpY(event.getY());
                            }
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener below
                    // still fires.
                    return false;
                }
            });
            adsHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is marked viewed so later binds show it selected. For ads the order
                    // is open and then select; the news branch selects first and then opens.
                    data.setViewed(true);
                    data.open(context, adsHolder.itemView);
                    adsHolder.setSelectedState(true);
                }
            });
        }

        // news view
        if (viewType >= 20 && viewType < 30) {
            // The 20 to 29 range covers types 21 through 25, each built as a NewsViewHolder
            // subclass.
            final NewsViewHolder newsHolder = (NewsViewHolder) holder;
            newsHolder.bind(data, realPosition, data.isViewed());

            newsHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    data.setViewed(true);
                    newsHolder.setSelectedState(true);
                    data.open(context, newsHolder.itemView);
                }
            });
        }

        // tools view
        if (viewType == 1) {
            // The refresh row has no data binding; only its click is wired, and it calls the
            // listener read at click time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
            });
        }
    }

    /**
     * Returns this adapter so calls can be chained.
     */
    public FeedAdapter setOnRefreshListener(OnRefreshListener l) {
        this.refreshListener = l;
        return this;
    }

    ///////////////////////////////////////////////////////////////////////////
    // debug
    ///////////////////////////////////////////////////////////////////////////

    // Debug logging is disabled.
    private static void logDebug(String msg, Object... args) {
    }

}
