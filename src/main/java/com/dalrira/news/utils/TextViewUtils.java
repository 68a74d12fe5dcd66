/*
 * Shows a TextView with the given text, or hides it with GONE when the text is null or empty; a
 * null view is ignored.
 */
package com.dalrira.news.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class TextViewUtils {
    public static void setTextOrHide(TextView textView, String text){
        if(null != textView){
            if(TextUtils.isEmpty(text)){
                textView.setVisibility(View.GONE);
            } else{
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            }
        }
    }
}
