package com.norvavo.android.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.norvavo.android.util.Strings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;

/**
 * Static helpers for device identity and environment checks; the class cannot be instantiated.
 */
public final class DeviceUtils
{

    private DeviceUtils()
    {

    }

    /**
     * Get a device ID that is usually valid! The Android API doesn't provide a
     * reliable way to get a device ID so we guess the best we can.
     * 
     * 1st priority is the IMEI number; if that is not available, fall back to
     * ANDROID_ID, and finally to a random string.
     * 
     * @param context
     * Application context
     * @return Device ID
     */
    public static String getInternalDeviceId(final Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Context must not be null.");
        }
        // Nothing is stored here, so when both the IMEI and ANDROID_ID are null, each call yields
        // a different random string.
        String devId = null;
        TelephonyManager teleMgr =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null, which is why a null check follows rather than a catch.
        devId = teleMgr.getDeviceId();
        if (devId == null)
        {
            // try to pick something less likely to change
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null)
            {
                devId = androidId;
            }
            else
            {
                // an even less ideal device ID...hopefully we never get here
                devId = Strings.randomString();
            }
        }
        return devId;
    }

    /**
     * Shares the "ApplauseDeviceID" file with getDeviceId but keeps its digest under its own key
     * "deviceIDMD5d", so the raw ID that getDeviceId stores is never returned here. Only this
     * method adds the "A" prefix.
     */
    public static String getDeviceIdMD5d(final Context context)
    {
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("ApplauseDeviceID", Context.MODE_PRIVATE);
        String result = null;
        if (sharedPreferences.contains("deviceIDMD5d"))
        {
            // It already exists. Just set it
            result = sharedPreferences.getString("deviceIDMD5d", null);
        }
        else
        {
            // A null device ID makes getBytes throw, so that case also ends in the random
            // fallback, and the random string is then persisted like a digest.
            try
            {
                final TelephonyManager teleMgr =
                        (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                // First try and pull the device ID
                byte[] plainText = teleMgr.getDeviceId().getBytes("UTF8");
                MessageDigest mdEnc = MessageDigest.getInstance("MD5");
                mdEnc.update(plainText);
                byte[] mdbytes = mdEnc.digest();
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < mdbytes.length; i++)
                {
                    // Adding 0x100 forces three hex digits, and substring(1) keeps the last two,
                    // preserving a leading zero. For example, byte 0x0A gives 266, then "10a",
                    // then "0a"; byte -1 gives 511, then "1ff", then "ff". A 16-byte digest
                    // becomes 32 characters.
                    hexString.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
                }
                result = hexString.toString();
            }
            catch (Exception ex)
            {
                // We couldn't get the deviceID for some reason. Random time
                result = Strings.randomString();
            }

            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("deviceIDMD5d", result);
            editor.commit();
        }
        // The prefix is added on every return and is never stored, so the saved value stays
        // unprefixed.
        return "A" + result;
    }

    public static String getDeviceId(final Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Context must not be null.");
        }
        String result = null;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("ApplauseDeviceID", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("deviceID"))
        {
            // It already exists. Just set it
            result = sharedPreferences.getString("deviceID", null);
        }
        else
        {
            // ANDROID_ID and the random string are tried when the lookup throws or, as on a
            // device without telephony, gives no device ID.
            try
            {
                final TelephonyManager teleMgr =
                        (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                result = teleMgr.getDeviceId();
                if (result == null)
                {
                    throw new IllegalStateException("No device ID");
                }
            }
            catch (Exception ex)
            {
                // first try and pick something less likely to change
                final String androidId =
                        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId != null)
                {
                    result = androidId;
                }
                else
                {
                    // an even less ideal device ID...hopefully we never get here
                    result = Strings.randomString();
                }
            }
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("deviceID", result);
            editor.commit();
        }
        return result;
    }

    /**
     * android.os.SystemProperties is not in the public SDK, so it is loaded and called by
     * reflection. Returns null when any of the caught exceptions occurs.
     */
    public static String getSystemProperty(final Context context, final String name)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Context must not be null");
        }
        String value = null;
        try
        {
            final ClassLoader classLoader = context.getClassLoader();
            final Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");
            final Class<?>[] paramTypes =
                    {
                        String.class
                    };
            final Method get = systemProperties.getMethod("get", paramTypes);
            final Object[] usedParam =
                    {
                        name
                    };
            // get is static, so the receiver passed to invoke is not used.
            value = (String)get.invoke(systemProperties, usedParam);
        }
        catch (final SecurityException ignore)
        {
        }
        catch (final IllegalArgumentException ignore)
        {
        }
        catch (final ClassNotFoundException ignore)
        {
        }
        catch (final NoSuchMethodException ignore)
        {

        }
        catch (final IllegalAccessException ignore)
        {

        }
        catch (final InvocationTargetException ignore)
        {

        }
        return value;
    }

    public static boolean isEmulator(final Context context)
    {
        // Check some basic properties that may tell if the device is emulator
        final String[] buildProducts =
                {
                        "google_sdk", "sdk", "generic"
                };
        for (final String bp : buildProducts)
        {
            if (Build.PRODUCT.equals(bp))
            {
                return true;
            }
        }
        if (Build.BRAND != null && Build.BRAND.equals("generic"))
        {
            return true;
        }
        if (Build.FINGERPRINT.startsWith("generic"))
        {
            return true;
        }
        // Property "ro.kernel.qemu" - 1 for emulator
        if (context == null)
        {
            // A null context is rejected only after the Build checks have failed, so a matching
            // build returns true even with a null context.
            throw new IllegalArgumentException("Context must not be null.");
        }
        String qemu = getSystemProperty(context, "ro.kernel.qemu");
        if (qemu != null && qemu.length() > 0)
        {
            try
            {
                // A non-numeric value is ignored, and checking continues with the operator name.
                final int isEmu = Integer.parseInt(qemu);
                if (isEmu == 1)
                {
                    return true;
                }
            }
            catch (final NumberFormatException ignore)
            {

            }
        }
        // Operator name should be "Android"
        final TelephonyManager teleMgr =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        final String operatorName = teleMgr.getNetworkOperatorName();
        if (operatorName != null && operatorName.equals("Android"))
        {
            return true;
        }
        return false;
    }

    public static boolean supportsApiVersion(final int apiVersion)
    {

        // VERSION.SDK is a numeric string. For example, "8" checked against apiVersion 9 gives
        // false.
        return Integer.parseInt(Build.VERSION.SDK) >= apiVersion;
    }
}
