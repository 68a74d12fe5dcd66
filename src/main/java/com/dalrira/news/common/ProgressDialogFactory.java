/*
 * Abstract hook that builds a ProgressDialog for a given Context.
 */
package com.dalrira.news.common;

import android.app.ProgressDialog;
import android.content.Context;

public abstract class ProgressDialogFactory {

	public abstract ProgressDialog create(Context context);

}
