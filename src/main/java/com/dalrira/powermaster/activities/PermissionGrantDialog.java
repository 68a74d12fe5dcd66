/*
 * Wraps one consent AlertDialog for a single activity: showPermissionDialog builds the dialog on
 * its first call and shows that same dialog again on later calls, and dismissDialog hides it if it
 * is up.
 */
package com.dalrira.powermaster.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.app.PowerMasterApplication;

/**
 * Asks for the user's consent. Agreeing grants it (state 3, USER_GRANTED); exiting closes the
 * screen that asked.
 */
public class PermissionGrantDialog {
    private Activity mActivity;
    private AlertDialog mDialog;

    public PermissionGrantDialog(Activity activity) {
        mActivity = activity;
    }

    public void showPermissionDialog() {
        // Built once, lazily; later calls reuse it, so the buttons always act on the activity
        // given to the constructor.
        if (mDialog == null) {
            // Not cancelable, so the back key and outside taps cannot close it; only the two
            // buttons can.
            mDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.permission_dialog_title)
                    .setMessage(R.string.permission_dialog_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.permission_dialog_accept, new DialogInterface.OnClickListener() {
                        // The cast requires the application to be a PowerMasterApplication.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((PowerMasterApplication) mActivity.getApplication()).permissionGranted(Constants.USER_GRANTED);
                        }
                    })
                    .setNegativeButton(R.string.permission_dialog_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.finish();
                        }
                    })
                    .create();
        }
        mDialog.show();
    }

    public void dismissDialog() {
        // Does nothing when the dialog was never built or is already hidden.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
