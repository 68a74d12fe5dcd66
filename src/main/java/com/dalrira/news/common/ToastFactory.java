/*
 * Abstract hook that builds a Toast showing a message in a Context.
 */
package com.dalrira.news.common;

import android.content.Context;
import android.widget.Toast;

public abstract class ToastFactory {

	public abstract Toast create(Context context, String msg);

}
