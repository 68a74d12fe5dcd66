/*
 * Represents every row of the feed as one mutable class. Its type code, set only by the three
 * static factories, tells news, ad and refresh-marker rows apart. Callers fill an item through
 * chained setters and attach listeners, and open, show and update forward to those listeners when
 * present. Images are kept in an ImageSet, and a touch can be kept as Bounds. Stored state and
 * transient runtime objects live side by side, so an item read back from the cache needs its
 * listeners and view attached again before dispatch does anything.
 */
package com.dalrira.news.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The one item type of the feed: a news item, an ad, or the "refreshed here" row.
 * It is written to the disk cache with Gson: listeners, views and extra objects are transient,
 * which the converter skips.
 */
public class FeedData {

    /**
     * The type codes are private and reachable only through the factories and the isType methods.
     * An item parsed from JSON with any other type number matches none of the isType checks.
     */
    private static final int TYPE_NEWS = 1;
    private static final int TYPE_AD = 2;
    private static final int TYPE_TOOL_REFRESH = 3;

    /**
     * Set once by the constructor. There is no setter, so a row never changes its kind after
     * creation.
     */
    private int type;
    private String id;
    private String title;
    private String description;
    private String url;
    private String origin;
    private String source;
    private String source2;
    private String adMid;
    private String actionTxt;
    private String tag;
    private String promoteTxt;
    private int status;
    private int flag;
    private int iconRes;
    private int position;
    private long time;
    /**
     * Defaults to the wall-clock time the object is built; isExpired measures age against it, and
     * setCreateTs replaces it.
     */
    private long createTs = System.currentTimeMillis();
    /**
     * Long.MAX_VALUE means no expiry: the age now - createTs cannot reach it for a createTs in the
     * past, so isExpired stays false until setExpire is called.
     */
    private long expire = Long.MAX_VALUE;
    private boolean videoNews;
    /**
     * Items are cache-worthy by default. Among the factories, only createToolRefreshData turns
     * this off.
     */
    private boolean saveCache = true;
    private boolean fromCache;
    private boolean hasView;
    private boolean showed;
    private boolean viewed;
    /**
     * Created eagerly so getImageSet and addImage never see null on a freshly built item.
     */
    private ImageSet imageSet = new ImageSet();

    /**
     * Gson skips transient fields in both directions, so after a cache round trip these are all
     * null. open, show and update then do nothing, and isHasView depends only on the stored
     * hasView flag.
     */
    private transient Object extraObj;
    private transient View view;
    private transient Bounds event;
    private transient OnOpenListener onOpenListener;
    private transient OnShowListener onShowListener;
    private transient OnRecycleListener onRecycleListener;
    private transient OnUpdateListener onUpdateListener;

    /**
     * Gson uses this no-argument constructor when reading the cache, so the field initializers
     * above run first. They keep their defaults for any key the stored JSON lacks, and type is
     * then taken from the JSON.
     */
    private FeedData() {
    }

    private FeedData(int type) {
        this.type = type;
    }

    public static FeedData createNewsData() {
        return new FeedData(TYPE_NEWS);
    }

    public static FeedData createAdData() {
        return new FeedData(TYPE_AD);
    }

    /**
     * The "refreshed here" marker row; it is never written to the cache.
     */
    public static FeedData createToolRefreshData() {
        return new FeedData(TYPE_TOOL_REFRESH).setSaveCache(false);
    }

    public boolean isTypeNews() {
        return type == TYPE_NEWS;
    }

    public boolean isTypeAd() {
        return type == TYPE_AD;
    }

    public boolean isTypeToolRefresh() {
        return type == TYPE_TOOL_REFRESH;
    }

    // ------------------------------------------------------------------ dispatch

    public void open(Context context, View view) {
        // Without a listener the call is silently ignored; nothing is marked as opened here.
        if (onOpenListener != null) {
            onOpenListener.onOpen(context, view, this);
        }
    }

    /**
     * Calls the listener first, then marks the item shown, so a listener sees the first show.
     */
    public void show(Context context, View view, int position) {
        if (onShowListener != null) {
            onShowListener.onShow(context, view, position, this);
        }
        // Set even when no listener is attached, so isShowed reports that the call happened, not
        // that anything reacted to it.
        showed = true;
    }

    public void update(View itemView, ViewGroup container) {
        // Passes the item first, then the item view and its container, in the order
        // OnUpdateListener declares them.
        if (onUpdateListener != null) {
            onUpdateListener.onUpdate(this, itemView, container);
        }
    }

    /**
     * True when the creation time plus the expiry lies in the past.
     */
    public boolean isExpired() {
        // Example: createTs 1000 and expire 5000 give false at 5999 and true from 6000 on, since
        // the test is >=. An expire of 0 makes an item expired at once.
        return System.currentTimeMillis() - createTs >= expire;
    }

    // ------------------------------------------------------------------ images

    public FeedData addImage(Image image) {
        // A null image is dropped by ImageSet.add, so a chain may pass an optional image without
        // checking it first.
        imageSet.add(image);
        return this;
    }

    public ImageSet getImageSet() {
        return imageSet;
    }

    public List<Image> getImageList() {
        // Returns the set's own list, not a copy, so changes made through it change the item.
        return imageSet.getImageList();
    }

    // ------------------------------------------------------------------ chained setters

    public FeedData setTitle(String title) {
        this.title = title;
        return this;
    }

    public FeedData setDescription(String description) {
        this.description = description;
        return this;
    }

    public FeedData setUrl(String url) {
        this.url = url;
        return this;
    }

    public FeedData setOrigin(String origin) {
        this.origin = origin;
        return this;
    }

    public FeedData setSource(String source) {
        this.source = source;
        return this;
    }

    public FeedData setAdMid(String adMid) {
        this.adMid = adMid;
        return this;
    }

    public FeedData setActionTxt(String actionTxt) {
        this.actionTxt = actionTxt;
        return this;
    }

    public FeedData setExtraObj(Object extraObj) {
        this.extraObj = extraObj;
        return this;
    }

    public FeedData setView(View view) {
        this.view = view;
        return this;
    }

    public FeedData setHasView(boolean hasView) {
        this.hasView = hasView;
        return this;
    }

    public FeedData setSaveCache(boolean saveCache) {
        this.saveCache = saveCache;
        return this;
    }

    public FeedData setOnOpenListener(OnOpenListener onOpenListener) {
        this.onOpenListener = onOpenListener;
        return this;
    }

    public FeedData setOnShowListener(OnShowListener onShowListener) {
        this.onShowListener = onShowListener;
        return this;
    }

    public FeedData setOnRecycleListener(OnRecycleListener onRecycleListener) {
        this.onRecycleListener = onRecycleListener;
        return this;
    }

    public FeedData setOnUpdateListener(OnUpdateListener onUpdateListener) {
        this.onUpdateListener = onUpdateListener;
        return this;
    }

    // ------------------------------------------------------------------ other setters

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setVideoNews(boolean videoNews) {
        this.videoNews = videoNews;
    }

    public void setPromoteTxt(String promoteTxt) {
        this.promoteTxt = promoteTxt;
    }

    public void setCreateTs(long createTs) {
        this.createTs = createTs;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public void setEvent(Bounds event) {
        this.event = event;
    }

    // ------------------------------------------------------------------ getters

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getOrigin() {
        return origin;
    }

    public String getSource() {
        return source;
    }

    public String getSource2() {
        return source2;
    }

    public String getActionTxt() {
        return actionTxt;
    }

    public String getTag() {
        return tag;
    }

    public String getPromoteTxt() {
        return promoteTxt;
    }

    public Object getExtraObj() {
        return extraObj;
    }

    public View getView() {
        return view;
    }

    public int getStatus() {
        return status;
    }

    public int getFlag() {
        return flag;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getPosition() {
        return position;
    }

    public long getTime() {
        return time;
    }

    public Bounds getEvent() {
        return event;
    }

    public OnOpenListener getOnOpenListener() {
        return onOpenListener;
    }

    public OnShowListener getOnShowListener() {
        return onShowListener;
    }

    public boolean isShowed() {
        return showed;
    }

    public boolean isViewed() {
        return viewed;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public boolean isSaveCache() {
        return saveCache;
    }

    public boolean isHasView() {
        // True when either the flag was set or a view is attached, so a non-null view makes it
        // true even if hasView is false.
        return hasView || view != null;
    }

    public boolean isVideoNews() {
        return videoNews;
    }

    // ------------------------------------------------------------------ nested types

    public interface OnOpenListener {
        void onOpen(Context context, View view, FeedData data);
    }

    public interface OnShowListener {
        void onShow(Context context, View view, int position, FeedData data);
    }

    public interface OnRecycleListener {
        void onRecycle(FeedData data, View container, View convert);
    }

    public interface OnUpdateListener {
        void onUpdate(FeedData data, View convert, View visitor);
    }

    /**
     * One image of an item; size 1 is a big image, 0 a small one.
     */
    public static class Image {
        private String src;
        private int width;
        private int height;
        /**
         * size changes only through setSize, so an image built without it counts as small (0).
         */
        private int size;

        public Image(String src) {
            this.src = src;
        }

        public String getSrc() {
            return src;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public Image setWidth(int width) {
            this.width = width;
            return this;
        }

        public Image setHeight(int height) {
            this.height = height;
            return this;
        }

        public Image setSize(int size) {
            this.size = size;
            return this;
        }
    }

    /**
     * The images of an item, in the order added; split into big (size 1) and small (size 0).
     */
    public static class ImageSet {
        private List<Image> images = new ArrayList<>();

        /**
         * Package-private, so outside code adds images through FeedData.addImage; null is ignored.
         */
        void add(Image image) {
            if (image != null) {
                images.add(image);
            }
        }

        public int getLength() {
            return images.size();
        }

        public List<Image> getImageList() {
            return images;
        }

        public List<Image> getBigImageList() {
            return bySize(1);
        }

        public List<Image> getSmallImageList() {
            return bySize(0);
        }

        /**
         * Builds a new list on each call by a linear scan, keeping insertion order. Example: sizes
         * 1, 0 and 2 give one big and one small image, while the size-2 image appears only in
         * getImageList.
         */
        private List<Image> bySize(int size) {
            List<Image> list = new ArrayList<>();
            for (Image image : images) {
                if (image.size == size) {
                    list.add(image);
                }
            }
            return list;
        }
    }

    /**
     * A touch on an ad: where it went down (x, y) and where it was released.
     */
    public static class Bounds {
        private float downX;
        private float downY;
        private float upX;
        private float upY;

        /**
         * Only the down point is given here; upX and upY stay 0 until their setters run.
         */
        public Bounds(float x, float y) {
            this.downX = x;
            this.downY = y;
        }

        public float getDownX() {
            return downX;
        }

        public float getDownY() {
            return downY;
        }

        public float getUpX() {
            return upX;
        }

        public float getUpY() {
            return upY;
        }

        public Bounds setUpX(float upX) {
            this.upX = upX;
            return this;
        }

        public Bounds setUpY(float upY) {
            this.upY = upY;
            return this;
        }
    }
}
