/*
 * Estimates the time left to a full charge by learning how many milliseconds each battery percent
 * takes in three level ranges and storing those samples per charger kind through
 * StepItemSerializer. A single instance starts from configured per-percent rates. initChargeData
 * picks the charger kind and loads its sample queues. handleChargeLeftTime records a step on each
 * level rise and sends the estimate to registered listeners. saveChargeData writes the queues back
 * and resets the session, and setFastCharge can move a running session onto the fast-charge files.
 */
package com.dalrira.powermaster.chargetime;

import android.content.Context;
import android.os.BatteryManager;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.powerstatus.BatteryStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;

public class ChargeTimeHelper {
    /**
     * Charger kinds: chargeType selects which set of files is loaded and saved and how the default
     * rates are scaled.
     */
    public static final int UNKNOWN_CHARGE = -1;
    public static final int AC_CHARGE = 1;
    public static final int USB_CHARGE = 2;
    public static final int FC_CHARGE = 3;

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile ChargeTimeHelper mInstance;
    private StepItemSerializer mItemSerializer;
    /**
     * Each queue holds StepItems of (level rise, elapsed ms) for one level range. A null queue
     * records nothing in doSample, and getStageAvgTime then falls back to the stage default.
     */
    private LinkedList<StepItem> mStage1Steps = null;
    private LinkedList<StepItem> mStage2Steps = null;
    private LinkedList<StepItem> mStage3Steps = null;

    /**
     * Level and timestamp of the last recorded step; zero in either means no baseline has been
     * taken yet this session.
     */
    private int oldChargeLevel;
    private long oldChargeTime;

    /**
     * Configured per-percent times in ms for each stage, read once in the constructor and never
     * changed afterwards.
     */
    private long stage1AvgTime;
    private long stage2AvgTime;
    private long stage3AvgTime;

    /**
     * Session defaults, derived from the configured rates for the charger kind; they also set the
     * clamp bounds in getStageAvgTime.
     */
    private long stage1DefaultAvgTime;
    private long stage2DefaultAvgTime;
    private long stage3DefaultAvgTime;

    private int chargeType = UNKNOWN_CHARGE;

    private static volatile boolean isFastCharge = false;

    private Context mContext;
    private ArrayList<ChargeTimeLeftListener> mLeftTimeListener = new ArrayList<ChargeTimeLeftListener>();

    private static final String AC_STAGE1_FILE = "ac_stage1.json";
    private static final String AC_STAGE2_FILE = "ac_stage2.json";
    private static final String AC_STAGE3_FILE = "ac_stage3.json";

    private static final String USB_STAGE1_FILE = "usb_stage1.json";
    private static final String USB_STAGE2_FILE = "usb_stage2.json";
    private static final String USB_STAGE3_FILE = "usb_stage3.json";

    private static final String FC_STAGE1_FILE = "fc_stage1.json";
    private static final String FC_STAGE2_FILE = "fc_stage2.json";
    private static final String FC_STAGE3_FILE = "fc_stage3.json";

    /**
     * recordChargeSteps samples levels up to 20 into stage 1, but calculateChargeLeftTime compares
     * with <, so level 20 is estimated as stage 2 (likewise 80 for stages 2 and 3).
     */
    private static final int STAGE1_THRESHOLD  = 20;
    private static final int STAGE2_THRESHOLD  = 80;

    /**
     * Queue capacity per stage; a learned average replaces the default only once a queue holds at
     * least this many samples.
     */
    private static final int STAGE1_SAMPLE_COUNT = 10;
    private static final int STAGE2_SAMPLE_COUNT = 40;
    private static final int STAGE3_SAMPLE_COUNT = 15;

    /**
     * Scales the defaults for USB and is the upper clamp factor for learned averages.
     */
    private static final float INC_FLAVOR = 1.3f;

    /**
     * Lower clamp factor for learned averages.
     */
    private static final float DIS_FLAVOR = 0.7f;

    /**
     * Fast-charge scaling of the stage 1 and stage 2 defaults; stage 3 keeps the configured rate.
     */
    private static final float FC_ST1_FLAVOR = 0.45f;
    private static final float FC_ST2_FLAVOR = 0.65f;



    /**
     * Defaults equal the configured rates until initChargeData or setFastCharge rescales them.
     */
    private ChargeTimeHelper(Context context) {
        mContext = context;
        mItemSerializer = new StepItemSerializer(context);
        stage1AvgTime = ConfigSettings.getInstance(mContext).getChargeStage1Rate();
        stage1DefaultAvgTime = stage1AvgTime;

        stage2AvgTime = ConfigSettings.getInstance(mContext).getChargeStage2Rate();
        stage2DefaultAvgTime = stage2AvgTime;

        stage3AvgTime = ConfigSettings.getInstance(mContext).getChargeStage3Rate();
        stage3DefaultAvgTime = stage3AvgTime;
    }


    /**
     * Only the context of the first call is kept; contexts passed later are ignored.
     */
    public static ChargeTimeHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ChargeTimeHelper.class) {
                if (mInstance == null) {
                    mInstance = new ChargeTimeHelper(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Call at charge start; the cleared baseline makes the first level seen afterwards only set a
     * baseline, not a sample.
     */
    public void initChargeData() {
        oldChargeLevel = 0;
        oldChargeTime = 0;

        try {
            chargeType = obtainChargeType();
            if (Constants.DBG) Log.d(Constants.TAG, "***** charge type: " + chargeType + " ********");
            // The fast-charge case leaves defaults and queues as they are; setFastCharge is where
            // the fast-charge files and defaults are loaded.
            switch (chargeType) {
                case AC_CHARGE:
                    stage1DefaultAvgTime = stage1AvgTime;
                    stage2DefaultAvgTime = stage2AvgTime;
                    stage3DefaultAvgTime = stage3AvgTime;
                    mStage1Steps = mItemSerializer.loadStepItems(AC_STAGE1_FILE);
                    mStage2Steps = mItemSerializer.loadStepItems(AC_STAGE2_FILE);
                    mStage3Steps = mItemSerializer.loadStepItems(AC_STAGE3_FILE);
                    break;

                case USB_CHARGE:
                    // For example, a configured 60000 ms per percent becomes a USB default of
                    // 78000 ms.
                    stage1DefaultAvgTime = (long)(stage1AvgTime * INC_FLAVOR);
                    stage2DefaultAvgTime = (long)(stage2AvgTime * INC_FLAVOR);
                    stage3DefaultAvgTime = (long)(stage3AvgTime * INC_FLAVOR);
                    mStage1Steps = mItemSerializer.loadStepItems(USB_STAGE1_FILE);
                    mStage2Steps = mItemSerializer.loadStepItems(USB_STAGE2_FILE);
                    mStage3Steps = mItemSerializer.loadStepItems(USB_STAGE3_FILE);
                    break;

                case FC_CHARGE:
                    break;

                // Unknown plug types share the AC files and defaults, matching the default branch
                // of saveChargeData.
                default:
                    stage1DefaultAvgTime = stage1AvgTime;
                    stage2DefaultAvgTime = stage2AvgTime;
                    stage3DefaultAvgTime = stage3AvgTime;
                    mStage1Steps = mItemSerializer.loadStepItems(AC_STAGE1_FILE);
                    mStage2Steps = mItemSerializer.loadStepItems(AC_STAGE2_FILE);
                    mStage3Steps = mItemSerializer.loadStepItems(AC_STAGE3_FILE);
                    break;
            }

        } catch (IOException e) {
            // On failure, no stage learns this session, so no other type's samples are saved
            // under this type.
            mStage1Steps = null;
            mStage2Steps = null;
            mStage3Steps = null;
            Log.e(Constants.TAG, "method: initChargeData ==> error: " + e.getMessage());
        }
    }

    public boolean isFastCharge() {
        return isFastCharge;
    }

    /**
     * Passing false only updates the flag and notifies listeners; chargeType, defaults and queues
     * stay as they were.
     */
    public void setFastCharge(boolean isFastCharge) {
        this.isFastCharge = isFastCharge;
        if (this.isFastCharge) {
            // Samples learned so far this session are saved under their own type first.
            if (chargeType != FC_CHARGE) {
                saveChargeData();
            }
           chargeType = FC_CHARGE;
            // For example, a configured 60000 ms becomes 27000 ms for stage 1 and 39000 ms for
            // stage 2.
            stage1DefaultAvgTime = (long)(stage1AvgTime * FC_ST1_FLAVOR);
            stage2DefaultAvgTime = (long)(stage2AvgTime * FC_ST2_FLAVOR);
            stage3DefaultAvgTime = stage3AvgTime;

            try {
                mStage1Steps = mItemSerializer.loadStepItems(FC_STAGE1_FILE);
                mStage2Steps = mItemSerializer.loadStepItems(FC_STAGE2_FILE);
                mStage3Steps = mItemSerializer.loadStepItems(FC_STAGE3_FILE);
            } catch (IOException e) {
                mStage1Steps = null;
                mStage2Steps = null;
                mStage3Steps = null;
                Log.e(Constants.TAG, "method: initChargeData ==> error: " + e.getMessage());
            }
        }

        // Reads the current level directly and estimates without recording a step, then reports it
        // through onChargeTypeChanged.
        int level = new BatteryStats(mContext).getPercentage();
        long msec = calculateChargeLeftTime(level);
        publishChargeType(this.isFastCharge, msec, level);
    }


    /**
     * Entry point for each battery update; the step is recorded first so the new sample already
     * affects this estimate.
     */
    public void handleChargeLeftTime(int chargeLevel, int temperature) {

        recordChargeSteps(chargeLevel);

        long leftTime = calculateChargeLeftTime(chargeLevel);
        publishChargeLeftTime(leftTime, chargeLevel, temperature);

    }

    /**
     * Only a rise adds a sample, filed under the stage of the new level; an equal or lower level
     * keeps the old baseline, so time adds up until the next rise. For example, baseline 45 at t
     * and level 47 at t+120000 adds (2, 120000) to stage 2.
     */
    private void recordChargeSteps(int chargeLevel) {
        long nowTime = System.currentTimeMillis();
        if (oldChargeTime != 0 && oldChargeLevel != 0) {
            if (oldChargeLevel < chargeLevel) {

                if (chargeLevel <= STAGE1_THRESHOLD) {
                    doSample(mStage1Steps, STAGE1_SAMPLE_COUNT, chargeLevel, nowTime);
                } else if (chargeLevel <= STAGE2_THRESHOLD) {
                    doSample(mStage2Steps, STAGE2_SAMPLE_COUNT, chargeLevel, nowTime);
                } else {
                    doSample(mStage3Steps, STAGE3_SAMPLE_COUNT, chargeLevel, nowTime);
                }

                oldChargeTime = nowTime;
                oldChargeLevel = chargeLevel;

            }
        }

        // Takes the first baseline after a reset; otherwise the baseline moves only when a sample
        // is taken.
        if (oldChargeTime == 0 || oldChargeLevel == 0) {
            oldChargeTime = nowTime;
            oldChargeLevel = chargeLevel;
        }

    }

    /**
     * charge left time with millseconds
     * @param chargeLevel current battery level
     * @return left time
     */
    public long calculateChargeLeftTime(int chargeLevel) {
        // Each stage rate is either its clamped learned average or its default.
        long stage1Time = getStageAvgTime(mStage1Steps, stage1DefaultAvgTime, STAGE1_SAMPLE_COUNT);
        long stage2Time = getStageAvgTime(mStage2Steps, stage2DefaultAvgTime, STAGE2_SAMPLE_COUNT);
        long stage3Time = getStageAvgTime(mStage3Steps, stage3DefaultAvgTime, STAGE3_SAMPLE_COUNT);

        // For example, at level 10 with rates 50000, 60000 and 90000 ms, the result is 50000×10 +
        // 60000×60 + 90000×20 = 5,900,000 ms.
        if (chargeLevel < STAGE1_THRESHOLD) {
            long stage1LeftTime = stage1Time * (STAGE1_THRESHOLD - chargeLevel);
            long stage2LeftTime = stage2Time * (STAGE2_THRESHOLD - STAGE1_THRESHOLD);
            long stage3LeftTime = stage3Time * (100 - STAGE2_THRESHOLD);
            return stage1LeftTime + stage2LeftTime + stage3LeftTime;
        } else if (chargeLevel < STAGE2_THRESHOLD) {
            long stage2LeftTime = stage2Time * (STAGE2_THRESHOLD - chargeLevel);
            long stage3LeftTime = stage3Time * (100 - STAGE2_THRESHOLD);
            return stage2LeftTime + stage3LeftTime;
        } else {
            // Gives 0 at level 100.
            return stage3Time * (100 - chargeLevel);
        }
    }

    /**
     * Locking on the list keeps register and unregister from changing it while listeners are
     * called; callbacks run while the lock is held.
     */
    private void publishChargeLeftTime(long leftTime, int level, int temperature) {
        synchronized (mLeftTimeListener) {
            for (ChargeTimeLeftListener listener : mLeftTimeListener) {
                listener.onChargeTimeChanged(leftTime, level,temperature);
            }
        }
    }

    private void publishChargeType(boolean isFastCharge, long leftTime, int level) {
        synchronized (mLeftTimeListener) {
            for (ChargeTimeLeftListener listener : mLeftTimeListener) {
                listener.onChargeTypeChanged(isFastCharge,leftTime,level);
            }
        }
    }


    /**
     * Clamps a learned average to 70%–130% of the default: with a default of 60000, an average of
     * 30000 becomes 42000 and 90000 becomes 78000.
     */
    private long getStageAvgTime(LinkedList<StepItem> steps, long defaultAvgTime, int stageSampleCount) {

        long avgTime = defaultAvgTime;

        if (steps != null && steps.size() >= stageSampleCount) {
            avgTime = getAverageTime(steps);

            if (Constants.DBG) Log.d(Constants.TAG, "sample average time: " + avgTime);
            if (avgTime < defaultAvgTime * DIS_FLAVOR) {
                avgTime = (long)(defaultAvgTime * DIS_FLAVOR);
            } else if (avgTime > defaultAvgTime * INC_FLAVOR) {
                avgTime = (long)(defaultAvgTime * INC_FLAVOR);
            }

        }
        if (Constants.DBG) Log.d(Constants.TAG, "after correct, average time: " + avgTime);
        return avgTime;
    }

    /**
     * When the queue is full, appending and then dropping the oldest item keeps its size constant,
     * so the average follows recent charging.
     */
    private void doSample(LinkedList<StepItem> stageSteps, int sampleCount, int chargeLevel, long nowTime) {

        if (stageSteps == null) {
            return;
        }

        if (stageSteps.size() < sampleCount) {
            updateSteps(stageSteps, chargeLevel, nowTime);
        } else {
            updateSteps(stageSteps, chargeLevel, nowTime);
            stageSteps.pollFirst();
        }

    }


    /**
     * Reads the baseline fields, so it must run before recordChargeSteps moves them forward.
     */
    private void updateSteps(LinkedList<StepItem> stageSteps, int chargeLevel, long nowTime) {
        long timeUsed = nowTime - oldChargeTime;
        int stepDelta = chargeLevel - oldChargeLevel;
        StepItem item = new StepItem(stepDelta, timeUsed);
        stageSteps.offerLast(item);
    }


    /**
     * Total time divided by total percent, so a two-percent step weighs double: (1, 60000) and (2,
     * 100000) give 160000 / 3 = 53333.
     */
    private long getAverageTime(LinkedList<StepItem> steps) {

        long avgTime = 0;

        if (steps != null && steps.size() >= 1) {
            int totalSteps = 0;
            long totalTime = 0;
            for (StepItem item : steps) {
                totalSteps += item.getStep();
                totalTime += item.getTime();
            }

            avgTime = totalTime / totalSteps;

        }

        return avgTime;
    }

    /**
     * Call at charge end; the finally block resets the baseline and type even when writing fails,
     * so the next initChargeData starts clean.
     */
    public void saveChargeData() {

        try {
            switch (chargeType) {
                case AC_CHARGE:
                    mItemSerializer.saveStepItems(mStage1Steps, AC_STAGE1_FILE);
                    mItemSerializer.saveStepItems(mStage2Steps, AC_STAGE2_FILE);
                    mItemSerializer.saveStepItems(mStage3Steps, AC_STAGE3_FILE);
                    break;
                case USB_CHARGE:
                    mItemSerializer.saveStepItems(mStage1Steps, USB_STAGE1_FILE);
                    mItemSerializer.saveStepItems(mStage2Steps, USB_STAGE2_FILE);
                    mItemSerializer.saveStepItems(mStage3Steps, USB_STAGE3_FILE);
                    break;
                case FC_CHARGE:
                    mItemSerializer.saveStepItems(mStage1Steps, FC_STAGE1_FILE);
                    mItemSerializer.saveStepItems(mStage2Steps, FC_STAGE2_FILE);
                    mItemSerializer.saveStepItems(mStage3Steps, FC_STAGE3_FILE);
                    break;
                default:
                    mItemSerializer.saveStepItems(mStage1Steps, AC_STAGE1_FILE);
                    mItemSerializer.saveStepItems(mStage2Steps, AC_STAGE2_FILE);
                    mItemSerializer.saveStepItems(mStage3Steps, AC_STAGE3_FILE);
                    break;
            }


        } catch (JSONException e) {
            Log.e(Constants.TAG, "method: saveChargeData ==> Json error: " + e.getMessage());
        } catch (IOException e) {
            Log.e(Constants.TAG, "method: saveChargeData ==> IO error: " + e.getMessage());
        } finally {
            oldChargeLevel = 0;
            oldChargeTime = 0;
            chargeType = UNKNOWN_CHARGE;
        }

    }

    /**
     * The static fast-charge flag takes precedence over the plug type; plug values other than AC
     * or USB give UNKNOWN_CHARGE.
     */
    private int obtainChargeType() {
        int retValue = UNKNOWN_CHARGE;
        if (isFastCharge) {
            retValue = FC_CHARGE;
        } else {
            BatteryStats stats = new BatteryStats(mContext);
            switch (stats.getPlugType()) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    retValue = AC_CHARGE;
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    retValue = USB_CHARGE;
                    break;
                default:
                    break;
            }

        }

        return retValue;
    }


    /**
     * The list allows duplicates, so a listener added twice is notified twice.
     */
    public void registerChargeTimeLeftListener(ChargeTimeLeftListener listener) {
        synchronized (mLeftTimeListener) {
            mLeftTimeListener.add(listener);
        }
    }

    public void unregisterChargeTimeLeftListener(ChargeTimeLeftListener listener) {
        synchronized (mLeftTimeListener) {
           mLeftTimeListener.remove(listener);
        }
    }

    /**
     * onChargeTimeChanged fires from handleChargeLeftTime on every update; onChargeTypeChanged
     * fires from setFastCharge.
     */
    public interface ChargeTimeLeftListener {
        void onChargeTimeChanged(long chargeLeftTime, int chargeLevel, int temperature);

        void onChargeTypeChanged(boolean isFastCharge, long chargeLeftTime, int level);
    }

}
