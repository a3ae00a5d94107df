package com.norvavo.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.norvavo.android.variant.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for package information, receivers and view lookup. Inside this package the
 * name shadows java.lang.System, so calls to the JDK class there must be qualified.
 */
public final class System {

    private System() {
    }

    /**
     * Returns the label of the given package, or the package name itself when it is not found.
     */
    public static String getApplicationName(Context context, String packageName) {
        // A package that is not installed gives back the package name itself, so callers always
        // get a non-null label to show.
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException is caught here; any other failure reaches the caller.
            return packageName;
        }
    }

    /**
     * Returns the version code and name of the calling application; a missing versionName gives
     * an empty name. Null only if the package cannot be found.
     */
    public static Version getApplicationVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName may be absent from the manifest, so it is replaced by an empty string
            // and toString never prints "null".
            return new Version(info.versionCode, info.versionName == null ? "" : info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the icon resource of the given package, or the default application icon when the
     * package has none or is not found.
     */
    public static int getApplicationIconId(Context context, String packageName) {
        // 0 means no icon resource, so a missing package and a package without an icon both end at
        // the platform default.
        int icon = 0;
        try {
            icon = context.getPackageManager().getApplicationInfo(packageName, 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to the default icon
        }
        return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
    }

    /**
     * Unregisters the receiver, ignoring the exception thrown when it is not registered.
     */
    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        try {
            // Only IllegalArgumentException is swallowed; any other exception from
            // unregisterReceiver reaches the caller.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    /**
     * Returns a new list of the root and all its descendants that are instances of the given
     * class or interface, in depth-first order.
     */
    public static List<View> findViewsByClass(View root, Class<?> clazz) {
        // A new list on every call. A null root gives an empty list, because isInstance(null) and
        // instanceof are both false.
        List<View> result = new ArrayList<View>();
        collectViewsByClass(root, clazz, result);
        return result;
    }

    private static void collectViewsByClass(View view, Class<?> clazz, List<View> result) {
        // The root is tested before its children, so a matching root is always element 0.
        // isInstance also matches subclasses and implementers.
        if (clazz.isInstance(view)) {
            result.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, which gives pre-order, depth-first results.
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViewsByClass(group.getChildAt(i), clazz, result);
            }
        }
    }
}
