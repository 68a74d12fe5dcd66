/*
 * Reads device identifiers and telephony, screen and hardware details for reports, and turns every
 * lookup failure into "" or 0 instead of an exception. getUniqueId prefers the IMEI and falls back
 * to the Android id. getUniqueUUID and getM2 are derived from that choice, so they change when it
 * changes. RAM_SIZE is read once, when the class loads.
 */
package com.dalrira.news.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {

    /**
     * Total RAM in KB (from /proc/meminfo), 0 when unknown.
     */
    public static final long RAM_SIZE = readRamSize();

    /**
     * The Closer shuts the reader in finally, whether the MemTotal line is found, is missing or
     * the read fails.
     */
    private static long readRamSize() {
        Closer closer = new Closer();
        try {
            BufferedReader reader = closer.register(new BufferedReader(new FileReader("/proc/meminfo")));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Strips every non-digit, so "MemTotal:  3875132 kB" becomes 3875132.
                    return LangUtils.parseLong(line.replaceAll("\\D+", ""));
                }
            }
        } catch (Exception e) {
            // unknown
        } finally {
            closer.close();
        }
        return 0;
    }

    private static TelephonyManager getTelephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * @return the IMEI, or "" when it can't be read (no permission)
     */
    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static String getDeviceID(Context context) {
        try {
            // A null manager or a missing permission both throw, and both land in the catch,
            // giving "".
            return nonNull(getTelephony(context).getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("HardwareIds")
    public static String getAndroidID(Context context) {
        try {
            return nonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @return the IMEI, or the Android id without one; never null
     */
    public static String getDeviceIdOrAndroidId(Context context) {
        String id = getDeviceID(context);
        // An IMEI that comes back empty, and not only a failed read, switches to the Android id.
        return TextUtils.isEmpty(id) ? getAndroidID(context) : id;
    }

    /**
     * @return a stable id of this device; never null
     */
    public static String getUniqueId(Context context) {
        return getDeviceIdOrAndroidId(context);
    }

    public static String getUniqueUUID(Context context) {
        // Builds a name-based UUID over the id's bytes, so the same id always gives the same UUID
        // string.
        return UUID.nameUUIDFromBytes(getUniqueId(context).getBytes()).toString();
    }

    /**
     * @return the device hash id: the MD5 of the unique id
     */
    public static String getM2(Context context) {
        // The hash follows getUniqueId, so it changes if the source switches between the IMEI and
        // the Android id, for example once the phone permission is granted.
        return CodecUtils.MD5(getUniqueId(context));
    }

    private static String getNetworkOperator(Context context) {
        try {
            return nonNull(getTelephony(context).getNetworkOperator());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMcc(Context context) {
        String op = getNetworkOperator(context);
        // The first three characters are taken as the MCC. For example, an operator "12345" gives
        // "123" here and "45" from getMnc.
        return op.length() >= 3 ? op.substring(0, 3) : "";
    }

    public static String getMnc(Context context) {
        String op = getNetworkOperator(context);
        // The MNC needs more than three characters, so a three-character operator gives an MCC but
        // an empty MNC.
        return op.length() > 3 ? op.substring(3) : "";
    }

    public static String getOperator(Context context) {
        try {
            return nonNull(getTelephony(context).getNetworkOperatorName());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @return the SIM country (upper case), else the locale's country
     */
    public static String getCountry(Context context) {
        String country = null;
        try {
            country = getTelephony(context).getSimCountryIso();
        } catch (Exception e) {
            // no telephony
        }
        // Falls back to the locale when the SIM country is null or empty, for example with no SIM.
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Upper-cases with Locale.US so the result does not depend on the user's locale rules for
        // letter case.
        return country.toUpperCase(Locale.US);
    }

    /**
     * @return the carrier: 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 other or unknown
     */
    public static int getMobileType(Context context) {
        // Matches the whole operator string exactly. An empty or unlisted operator returns 0.
        switch (getNetworkOperator(context)) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
                return 1;
            case "46001":
            case "46006":
            case "46009":
                return 2;
            case "46003":
            case "46005":
            case "46011":
                return 3;
            default:
                return 0;
        }
    }

    public static boolean isTabletDevice(Context context) {
        // The masked size bucket is compared with >=, so both the large and the extra-large
        // buckets count as a tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getDeviceWidth() {
        // Reads the system resources, so no context is needed.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static String getVendor() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    /**
     * @return the Wi-Fi MAC address as "aa:bb:..", or "" when unknown
     */
    public static String getMacAddress() {
        try {
            // Only the interface named wlan0 is read. Without that interface, or without a
            // hardware address, the result is "".
            NetworkInterface nif = NetworkInterface.getByName("wlan0");
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // Each byte is masked to 0–255 and printed as two lower-case hex digits, with
                // colons only between bytes. For example, {0x0A, 0xFF} gives "0a:ff".
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getUserAgent() {
        // Uses the default HTTP agent system property, or "" when it is unset.
        return nonNull(System.getProperty("http.agent"));
    }
}
