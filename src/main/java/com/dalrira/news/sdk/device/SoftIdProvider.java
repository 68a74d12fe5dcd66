/*
 * Gives a device identifier that is kept in a static field and persisted both in app preferences
 * and in the secure settings key at_extend. getSoftId looks in memory, then preferences, then
 * secure settings. Only as a last step does it hash hardware identifiers into a new id, kept only
 * when it can also be written to secure settings. Generating and writing need the
 * WRITE_SECURE_SETTINGS grant and a finished boot. Without them a new id is never made, and an
 * empty string is returned unless an id is already stored.
 */
package com.dalrira.news.sdk.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class SoftIdProvider {
	/**
	 * Gates the verbose Log.d output through isDebug; Log.e calls and the logs in readEmmcId are
	 * written regardless.
	 */
	private static boolean debugEnabled = false;
	/**
	 * Process-wide cache of the id; once non-empty, getSoftId returns it without touching storage.
	 */
	private static String softId = null;

    private static boolean hasWriteSecureSettings(Context context) {
        PackageManager pm = context.getPackageManager();
        // Without this permission, writing secure settings fails, so generating and saving are
        // skipped.
        boolean result = pm.checkPermission("android.permission.WRITE_SECURE_SETTINGS", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        if (isDebug()) {
            Log.d("BGR-QKDevice", "hasMasterAbility() return " + result);
        }
        return result;
    }

    protected static boolean allowSaveSoftId() {
        boolean bResult = false;
        // Allowed once uptime passes 600000 ms (10 minutes) or the sys.boot_completed property is
        // 1; a missing property defaults to 0.
        if (SystemClock.elapsedRealtime() > 600000L || "1".equals(getSystemProperty("sys.boot_completed", "0"))) {
            bResult = true;
        }
        if (isDebug()) {
            Log.d("BGR-QKDevice", "allowSaveSoftId() return " + bResult);
        }
        return bResult;
    }

    // MD5 of eMMC CID, serial number, MAC and CPU id; falls back to ANDROID_ID when all are empty
    private static String generateSoftId(Context context) {
        String id = "";
        // Both the boot check and the permission check must pass; otherwise an empty id is
        // returned, which getSoftId treats as a failed generation.
        if (allowSaveSoftId() && hasWriteSecureSettings(context)) {
            try {
                String cidRead = getEmmcCid(context);
                String serialnoRead = getSerialNo();
                String macRead = getMacAddress(context);
                String cpuIdRead = getCpuId();
                // A part that could not be read adds nothing, so the id depends on whichever
                // sources were readable; ANDROID_ID is used only when all four are empty.
                id = cidRead + serialnoRead + macRead + cpuIdRead;
                if (TextUtils.isEmpty(id)) {
                    id = getAndroidId(context);
                }
                // Gives a 32-character lowercase hex MD5; if ANDROID_ID was empty too, md5 returns
                // null, which getSoftId treats like empty.
                id = md5(id);
            } catch (Exception e) {
                Log.e("BGR-QKDevice", "generateSoftId failed", e);
            }
        }
        return id;
    }

    protected static String readSoftIdFromSettings(Context context) {
        // The stored value counts as missing when it is empty or equals the placeholder text
        // extend, and null is returned in both cases.
        String softId = Settings.Secure.getString(context.getContentResolver(), "at_extend");
        if (TextUtils.isEmpty(softId) || TextUtils.equals(softId, "extend")) {
            softId = null;
        }
        if (isDebug()) {
            Log.d("BGR-QKDevice", "get soft id from settings. soft id: " + softId);
        }
        return softId;
    }

    /**
     * Writes only under the same boot and permission checks as generation, and returns true only
     * when putString did not throw.
     */
    protected static boolean saveSoftIdToSettings(Context context, String sid) {
        if (allowSaveSoftId() && hasWriteSecureSettings(context)) {
            try {
                if (isDebug()) {
                    Log.d("BGR-QKDevice", "set soft id to settings. soft id: " + sid);
                }
                Settings.Secure.putString(context.getContentResolver(), "at_extend", sid);
                return true;
            } catch (Exception e) {
                if (isDebug()) {
                    Log.d("BGR-QKDevice", "couldn't save softid to SettingsProvider", e);
                }
            }
        }
        return false;
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    private static String getEmmcCid(Context context) {
        return readEmmcId("/sys/block/mmcblk0/device/cid");
    }

    /**
     * Reads the file byte by byte into a 1024-byte buffer and decodes the whole buffer as UTF-8.
     * The unused zero bytes and a trailing newline are removed by trim, so a 33-byte line ending
     * in a newline becomes 32 characters. An empty path, a missing file or any read failure leaves
     * the result empty.
     */
    private static String readEmmcId(String emmcIdPath) {


        String emmcId = "";

        if (TextUtils.isEmpty(emmcIdPath)) {
            Log.d("BGR-QKDevice", "readEmmcId()-->emmcIdPath is null or empty");
        } else {

            File f = new File(emmcIdPath);

            if (f.exists()) {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(f);
                    byte[] buf = new byte[1024];
                    int n = 0;

                    // reads at most buf.length - 1 bytes
                    while (true) {
                        int read = is.read();
                        if (read == -1) {
                            break;
                        }
                        byte rb = (byte) read;
                        buf[n] = rb;
                        n++;
                        if (n >= buf.length - 1) {
                            break;
                        }
                    }
                    emmcId = new String(buf, "utf-8");
                } catch (FileNotFoundException e) {
                    Log.d("BGR-QKDevice", "readEmmcId()-->FileNotFoundException: " + e.getMessage());
                } catch (IOException e) {
                    Log.d("BGR-QKDevice", "readEmmcId()-->IOException: " + e.getMessage());
                } catch (Exception e) {
                    Log.d("BGR-QKDevice", "readEmmcId()-->Exception: " + e.getMessage());
                } catch (Throwable e) {
                    Log.d("BGR-QKDevice", "readEmmcId()-->Throwable: " + e.getMessage());
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.d("BGR-QKDevice", "readEmmcId()-->is.close(), IOException: " + e.getMessage());
                        }
                    }
                }
            }

        }
        emmcId = emmcId.trim();
        return emmcId;

    }

    private static String getSerialNo() {
        return getSystemProperty("ro.serialno", "");
    }

    private static String getCpuId() {
        return getSystemProperty("ro.boot.cpuid", "");
    }

    /**
     * Uses the connected Wi-Fi info; returns empty for a null manager, null info, an empty address
     * or any exception.
     */
    private static String getMacAddress(Context context) {
        String macAddress = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
            WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                macAddress = wifiInfo.getMacAddress();
                if (isDebug()) {
                    Log.d("BGR-QKDevice", "get mac: " + macAddress);
                }
                if (!TextUtils.isEmpty(macAddress)) {
                    return macAddress;
                }
            }
            return "";
        } catch (Exception e) {
            if (isDebug()) {
                Log.d("BGR-QKDevice", "get mac failed. ", e);
            }
            return "";
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and writes each byte as two hex
     * digits. Adding 256 turns a signed byte of -1 into 255, written ff, and values below 16 get a
     * leading 0, so 10 becomes 0a. Empty or null input returns null.
     */
    private static String md5(String string) {
        String result = null;
        if (!TextUtils.isEmpty(string)) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(string.getBytes());
                byte messageDigest[] = digest.digest();
                StringBuffer hexString = new StringBuffer("");

                for (int i = 0; i < messageDigest.length; i++) {
                    int j = messageDigest[i];
                    if (j < 0) {
                        j += 256;
                    }
                    if (j < 16) {
                        hexString.append("0");
                    }
                    String value = Integer.toHexString(j);
                    hexString.append(value);
                }
                result = hexString.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Calls the static SystemProperties.get(String) by reflection, so the receiver passed to
     * invoke is ignored; an empty result or any reflection failure gives defValue.
     */
    private static String getSystemProperty(String key, String defValue) {
        String value = defValue;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            value = (String) get.invoke(c, key);
            if (TextUtils.isEmpty(value)) {
                value = defValue;
            }
        } catch (Exception e) {
            Log.e("BGR-QKDevice", "getSystemProperty Failed. ", e);
            value = defValue;
        }
        return value;
    }


    public static boolean isDebug() {
        return debugEnabled;
    }


	/**
	 * Returns the first non-empty id from the memory cache, the preferences key sid, or secure
	 * settings, which is then copied into preferences. Failing those, it returns a newly generated
	 * id that was saved to secure settings, then cached and copied. If every step fails, it
	 * returns an empty string.
	 */
	public static String getSoftId(Context context) {
		if (isDebug()) {
			Log.d("BGR-QKDevice", "getSoftId()");
		}
		String ret = "";
		String sid = null;
		if (!TextUtils.isEmpty(softId)) {
			ret = softId;
		} else {
			try {
				// Each lookup overwrites the static field, so after a miss it can hold null or an
				// empty read until a later step sets it.
				softId = SharedPrefsUtil.getValue(context, "sid", null);
				if (!TextUtils.isEmpty(softId)) {
					ret = softId;
				} else {
					if (!TextUtils.isEmpty(softId = readSoftIdFromSettings(context))) {
						ret = softId;
						SharedPrefsUtil.putValue(context, "sid", softId);
					} else if (!TextUtils.isEmpty(sid = generateSoftId(context)) && saveSoftIdToSettings(context, sid)) {
						softId = sid;
						ret = softId;
						SharedPrefsUtil.putValue(context, "sid", softId);
					}
				}
			} catch (Exception e) {
				Log.e("BGR-QKDevice", "getSoftId failed.", e);
			}
		}
		return ret;
	}
}
