/*
 * A vertical item that inflates tips_item_view into itself and fills its title text and image from
 * the item_title and image_src XML attributes. Every constructor goes through init, which reads
 * and recycles the attributes, then inflates the layout and fills the two child views it finds by
 * id.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrira.powermaster.R;

public class TipsItemView extends LinearLayout {
    private String mItemTitle;
    private Drawable mImageSrc;

    public TipsItemView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TipsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TipsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TipsItemView, defStyle, 0);
        mItemTitle = a.getString(R.styleable.TipsItemView_item_title);
        if(a.hasValue(R.styleable.TipsItemView_image_src)){
            // Stays null when the attribute is absent, so the setImageDrawable call below clears
            // the image.
            mImageSrc = a.getDrawable(R.styleable.TipsItemView_image_src);
        }
        // The values have already been read out, so the TypedArray can be released here.
        a.recycle();

        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the layout's views children of this view, which is why
        // findViewById below finds them.
        inflater.inflate(R.layout.tips_item_view, this, true);
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        TextView tipItemTitle = (TextView) findViewById(R.id.tip_item_title);
        ImageView tipItemImage = (ImageView) findViewById(R.id.tip_item_image);

        tipItemTitle.setText(mItemTitle);
        tipItemImage.setImageDrawable(mImageSrc);
    }
}
