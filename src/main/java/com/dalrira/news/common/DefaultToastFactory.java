package com.dalrira.news.common;

import android.content.Context;
import android.widget.Toast;

public class DefaultToastFactory extends ToastFactory {

	@Override
	public Toast create(Context context, String msg) {
		// The toast is created but not shown; the caller decides when to call show().
		return Toast.makeText(context, msg, Toast.LENGTH_LONG);
	}

}
