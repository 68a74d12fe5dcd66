package com.dalrira.powermaster.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.upgrade.InstallHelper;

/**
 * Offers the downloaded or downloadable new version, and tells once that an upgrade succeeded.
 */
public class UpgradeDialog {
    private Activity mActivity;

    public UpgradeDialog(Activity activity) {
        mActivity = activity;
    }

    public void showDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.upgrade_dialog_title)
                .setMessage(R.string.upgrade_dialog_message)
                .setPositiveButton(R.string.upgrade_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new InstallHelper(mActivity.getApplicationContext()).downloadOrInstall();
                    }
                })
                .setNegativeButton(R.string.upgrade_dialog_later, null)
                .show();
    }

    /**
     * The service sets the upgrade state when the new version first starts; it is cleared here so
     * that the notice shows once.
     */
    public static void showUpgradeSuccessDialogIfNeed(Activity activity) {
        ConfigSettings settings = ConfigSettings.getInstance(activity);
        if (settings.getUpgradeState()) {
            settings.setUpgradeState(false);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.upgrade_dialog_title)
                    .setMessage(R.string.upgrade_success_message)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .show();
        }
    }
}
