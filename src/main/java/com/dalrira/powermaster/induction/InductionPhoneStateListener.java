package com.dalrira.powermaster.induction;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.utils.Utils;

/**
 * A ringing or answered call takes the induction views away (PHONE_COMING).
 */
public class InductionPhoneStateListener extends PhoneStateListener {
    private final Context mContext;

    public InductionPhoneStateListener(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        if (state != TelephonyManager.CALL_STATE_IDLE) {
            Utils.startCenterService(mContext, BusinessManagerService.ACTION_PHONE_COMING);
        }
    }
}
