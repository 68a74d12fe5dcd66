package com.dalrira.news.common;

import android.app.ProgressDialog;
import android.content.Context;

public class DefaultProgressDialogFactory extends ProgressDialogFactory {

	@Override
	public ProgressDialog create(Context context) {
		// Theme 0 leaves the dialog on the context's default theme.
		return new ProgressDialog(context, 0);
	}

}
