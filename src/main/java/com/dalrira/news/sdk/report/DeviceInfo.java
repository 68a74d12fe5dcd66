/*
 * Decides whether reporting runs at all, from a system property unless ConfigGate forces it on,
 * and builds a device tag string from country, eMMC id, build properties, soft id, storage and
 * memory sizes. reportDeviceInfo hands that tag to StatAgent.setTag and does so on every call
 * until a build sees a non-empty soft id. The eMMC id is cached in a static field and in default
 * shared preferences, so once a value is stored, later calls take it from there instead of the
 * sysfs file.
 */
package com.dalrira.news.sdk.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalrira.news.sdk.device.SoftIdProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class DeviceInfo {
    private static final String logTag = "QHStatAgent_" + DeviceInfo.class.getSimpleName();

    private static final String configPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/360/sdk/.ex_log_configure";
    /**
     * Set once a tag with a non-empty soft id has been built; it stays set for the rest of the
     * process and stops further tag reports.
     */
    private static boolean sidFound = false;
    /**
     * In-memory copy of the eMMC id; null or empty means preferences and then the sysfs file are
     * consulted.
     */
    private static String emmcId = null;
    static boolean isSdkDisabled() {
        return !isSdkEnabled();
    }

    protected static void logSdkVersion() {
        Log.e(logTag, "sdk version: 2.3.7s_1.9");
    }

    /**
     * The property defaults to "0", so a device without it counts as enabled; any other value
     * disables every call gated on isSdkDisabled.
     */
    private static boolean isSdkEnabled() {
        if (ConfigGate.forceDefaultMode) {
            return true;
        }
        return "0".equals(SystemProperties.get("persist.qiku.defaultmode", "0"));
    }

    /**
     * 上报设备信息
     * @param ctx
     */
    protected static void reportDeviceInfo(Context ctx) {
        // Rebuilds the tag, including all file and property reads, on each call until sidFound is
        // set.
        if (!sidFound) {
            StatAgent.setTag(ctx, buildDeviceTag(ctx));
        }
    }

    /**
     * Produces prefixed fields joined by '&', e.g. co_us&em_...&ve_...; a null part such as a
     * missing country is appended by StringBuilder as the text null.
     */
    private static String buildDeviceTag(Context context) {
        String country = getCountryCode(context);
        String emmcId = getEmmcId(context);
        String romVersion = getRomVersion();
        String serialNumber = getSerialNumber();
        String cpuId = getCpuId();
        String softId = SoftIdProvider.getSoftId(context);

        String storageSize = getStorageSize();
        String memSize = getMemorySize();
        String p_2mem = get2Mem();
        String p_3mem = get3Mem();

        StringBuilder builder = new StringBuilder();
        builder.append("co_").append(country);
        builder.append("&em_").append(emmcId);
        builder.append("&ve_").append(romVersion);
        builder.append("&se_").append(serialNumber);
        builder.append("&cp_").append(cpuId);
        builder.append("&sid_").append(softId);

        builder.append("&rom_").append(storageSize).append("&ram_").append(memSize);
        builder.append("&2mem_").append(p_2mem).append("&3mem_").append(p_3mem);

        // Only a non-empty soft id ends the repeated reporting; empty values in the other fields
        // do not affect it.
        if (!TextUtils.isEmpty(softId)) {
            sidFound = true;
        }

        return builder.toString();
    }

    /**
     * 获取国家代码
     * @param context
     * @return
     */
    private static String getCountryCode(Context context) {
        // Stays null, so null is returned when neither source yields a two-letter code or an
        // exception occurs.
        String userCountry = null;
        try {
            TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            //优先使用SIM卡信息获取
            String simCountry = telManager.getSimCountryIso();
            // Only a two-character ISO code is accepted; it is lower-cased with Locale.US so the
            // result does not depend on the device locale.
            if ((simCountry != null) && (simCountry.length() == 2)) { // SIM country code is available
                Log.i(logTag, "simCountry.toLowerCase(Locale.US) = " + simCountry.toLowerCase(Locale.US));
                return simCountry.toLowerCase(Locale.US);
            } else if (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                //使用网络信息获取
                String networkCountry = telManager.getNetworkCountryIso();
                // Reached only on non-CDMA phones; a CDMA phone without a usable SIM code returns
                // null.
                if ((networkCountry != null) && (networkCountry.length() == 2)) { // network country code is available
                    Log.i(logTag, "networkCountry.toLowerCase(Locale.US) = " + networkCountry.toLowerCase(Locale.US));
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) {
            Log.e(logTag, "getUserCountry() exception: " + e.toString());
        }

        return userCountry;
    }

    /**
     * 获取emmc Id
     * @param context
     * @return
     */
    private static String getEmmcId(Context context) {
        // Lookup order is static cache, then preference emmc_id_key, then the sysfs cid file; the
        // first non-empty value wins.
        if (!TextUtils.isEmpty(emmcId)) {
            return emmcId;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        emmcId = sharedPreferences.getString("emmc_id_key", null);

        if (!TextUtils.isEmpty(emmcId)) {
            return emmcId;
        }

        String path = "/sys/block/mmcblk0/device/cid";
        String readId = readEmmcId(path);

        // Only a non-empty read is stored, so after a failed read the next call tries the file
        // again.
        if (!TextUtils.isEmpty(readId)) {
            emmcId = readId;
            sharedPreferences.edit().putString("emmc_id_key", emmcId).commit();
        }

        return emmcId;
    }

    private static String readEmmcId(String emmcIdPath) {
        // Starts as the empty string, which is what every early exit and every caught failure
        // returns.
        String emmcId = new String();
        if (TextUtils.isEmpty(emmcIdPath)) {
            Log.d(logTag, "readEmmcId()-->emmcIdPath is null or empty");
            return emmcId.trim();
        }
        File file = new File(emmcIdPath);
        if (!file.exists()) {
            return emmcId.trim();
        }
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            // Reads byte by byte and stops after 1023 bytes; the unused tail of the buffer stays
            // zero.
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            int b = 0;
            while ((b = is.read()) != -1) {
                buffer[byteCount] = (byte)b;
                byteCount++;
                if (byteCount >= (buffer.length - 1)) {
                    break;
                }
            }
            // Decodes the whole 1024-byte buffer; trim at the end strips the trailing zero chars
            // along with whitespace such as a newline.
            emmcId = new String(buffer, "utf-8");
        } catch (FileNotFoundException e) {
            Log.d(logTag, "readEmmcId()-->FileNotFoundException: " + e.getMessage());
        } catch (IOException e2) {
            Log.d(logTag, "readEmmcId()-->IOException: " + e2.getMessage());
        } catch (Exception e3) {
            Log.d(logTag, "readEmmcId()-->Exception: " + e3.getMessage());
        } catch (Throwable throwable) {
            Log.d(logTag, "readEmmcId()-->Throwable: " + throwable.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.d(logTag, "readEmmcId()-->is.close(), IOException: " + e.getMessage());
                }
            }
        }
        return emmcId.trim();
    }

    /**
     * 获取ROM 版本号
     * @return
     */
    private static String getRomVersion() {
        return SystemProperties.get("ro.qiku.version.release", "");
    }

    /**
     * 获取序列号
     * @return
     */
    private static String getSerialNumber() {
        return SystemProperties.get("ro.serialno", "");
    }

    /**
     * 获取CpuId
     * @return
     */
    private static String getCpuId() {
        return SystemProperties.get("ro.boot.cpuid", "");
    }

    /**
     * Reads only the first line of /proc/meminfo, takes its second whitespace-separated token as
     * kilobytes and returns whole mebibytes as text; e.g. MemTotal: 3882456 kB gives 3882456*1024
     * bytes, 3791.46, so "3791". An empty file or an IOException gives "0".
     */
    private static String getMemorySize() {
        String memSize = "0";
        long thisMem = 0;

        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8 * 1024);
            String line = br.readLine();

            if (line == null) {
                return memSize;
            }

            String[] mems = line.split("\\s+");
            thisMem = Long.valueOf(mems[1]);
            thisMem = thisMem * 1024;
            br.close();

        } catch (IOException e) {
            Log.e(logTag, "get mem size failed. exception: " + e.toString());
            return memSize;
        }

        double mem = thisMem / 1024.0 / 1024.0;
        memSize = String.valueOf((int)mem);
        return memSize;
    }

    private static String getStorageSize() {
        long thisSize = 0;
        // Sums the total size of the system, data and cache partitions, skipping any path that
        // does not exist; e.g. one partition of 262144 blocks of 4096 bytes adds 1024 MB. Any
        // exception yields "0".
        String[] mPaths = {"/system", Environment.getDataDirectory().getAbsolutePath(), "/cache"};

        try {
            for (int i = 0; i < mPaths.length; i++) {
                String path = mPaths[i];
                if (path != null && path.length() > 0 && new File(path).exists()) {
                    StatFs statfs = new StatFs(path);
                    // Both factors are widened to long before multiplying, so large partitions do
                    // not overflow int.
                    thisSize += ((long) statfs.getBlockSize() * (long)statfs.getBlockCount());
                }
            }

            double size = thisSize / 1024.0 / 1024.0;
            return String.valueOf((int)size);

        } catch (Exception e) {
            Log.e(logTag, "get storage size failed. exception: " + e.toString());
            return "0";
        }
    }

    /**
     * 获取2mem
     * @return
     */
    private static String get2Mem() {
        // Defaults to "0" when the property is absent, unlike the version, serial and cpu
        // properties, which default to the empty string.
        return SystemProperties.get("ro.boot.2mem", "0");
    }

    /**
     * 获取3mem
     * @return
     */
    private static String get3Mem() {
        return SystemProperties.get("ro.boot.3mem", "0");
    }
}
