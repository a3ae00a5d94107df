package com.norvavo.android.conditions;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.norvavo.android.common.Tree;

import java.lang.reflect.Method;

public class ScreenCondition extends Condition {

    /**
     * The result tree.
     */
    private Tree resultTree = null;

    /**
     * Default display, extracted from the given context.
     */
    private Display defaultDisplay;

    /**
     * Display metrics.
     */
    private DisplayMetrics displayMetrics;

    /**
     * Class that provides information about pixel format.
     */
    private PixelFormat pixelFormat;

    /**
     * Instance of the window manager, extracted from the given context.
     */
    private WindowManager windowManager;

    /**
     * Constructor, ScreenCondition class does not require any parameters to pass.
     * The constructor only proceeds the context and assigns certain private properties.
     *
     * @param context an application context.
     */
    public ScreenCondition(Context context) {
        super(context);
        createObjects(context);
    }

    /**
     * Method to acquire ScreenCondition as a tree.
     *
     * @return screen condition as a tree.
     */
    @Override
    public Tree asTree() {
        // The tree is built once on first request; later calls return it unchanged even if the
        // screen rotates.
        if (resultTree == null) {
            resultTree = new Tree();
            fetchScreenConditionInfo();
        }

        return this.resultTree;
    }

    /**
     * Retrieves required objects for screen condition from context that will be used during the execution.
     *
     * @param context an application context.
     */
    private void createObjects(Context context) {
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        defaultDisplay = windowManager.getDefaultDisplay();
        displayMetrics = context.getResources().getDisplayMetrics();

        pixelFormat = new PixelFormat();
        // Fills pixelFormat with details for the display's current format, used for the colour
        // count.
        PixelFormat.getPixelFormatInfo(defaultDisplay.getPixelFormat(), pixelFormat);
    }

    /**
     * This is a wrapper method. Run this if you want to fetch all screen condition related information.
     *
     * - resolution
     * - orientation
     * - rotation
     */
    private void fetchScreenConditionInfo() {
        fetchResolution();
        fetchOrientation();
    }

    /**
     * Method that fetches display resolution (monitor resolution), and populates a tree with the following:
     *
     * - screen width (pixels)
     * - screen height (pixels)
     * - display density (arbitrary (X:1) measurement)
     * - number of displaying colors
     */
    private void fetchResolution() {
        resultTree.setValue("width", defaultDisplay.getWidth());
        resultTree.setValue("height", defaultDisplay.getHeight());
        resultTree.setValue("density", displayMetrics.density);
        // Equals 2 to the power bitsPerPixel, e.g. 16 bits gives 65536 and 32 bits 4294967296 (a
        // long, so 32 bits do not overflow); a value of 0 bits makes the shift count negative and
        // gives 0.
        resultTree.setValue("colors", 2L << (pixelFormat.bitsPerPixel - 1));
    }

    /**
     * Method that fetches screen orientation and rotation.
     */
    private void fetchOrientation() {
        String orientation = this.getScreenOrientation();
        if (orientation != null) {
            resultTree.setValue("orientation", orientation);
        }
        resultTree.setValue("rotation", this.getScreenRotation());
    }

    /**
     * Wrapper method for mapping a {@link Configuration} orientation code to its name.
     *
     * @param orientationCode {@link Configuration} specific value.
     *
     * @return Screen orientation (portrait, landscape, square, undefined as a fallback) or null in case of failure.
     */
    private static String mapScreenOrientation(int orientationCode) {
        String orientation;
        switch (orientationCode) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "landscape";
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "portrait";
                break;

            case Configuration.ORIENTATION_SQUARE:
                orientation = "square";
                break;

            case Configuration.ORIENTATION_UNDEFINED:
                orientation = "undefined";
                break;

            default:
                orientation = null;
        }

        return orientation;
    }

    /**
     * Method to get current screen orientation.
     *
     * @return String representation of current orientation (portrait, landscape, square) or null in case of failure.
     */
    public String getScreenOrientation() {
        int displayWidth = this.defaultDisplay.getWidth();
        int displayHeight = this.defaultDisplay.getHeight();
        int orientationCode;

        // Derived from display width and height, not from the configuration.
        if (displayWidth > displayHeight) {
            orientationCode = Configuration.ORIENTATION_LANDSCAPE;
        } else if (displayHeight > displayWidth) {
            orientationCode = Configuration.ORIENTATION_PORTRAIT;
        } else if (displayHeight == displayWidth) {
            orientationCode = Configuration.ORIENTATION_SQUARE;
        } else {
            // Unreachable, since the three comparisons above cover every pair of ints.
            orientationCode = Configuration.ORIENTATION_UNDEFINED;
        }

        return mapScreenOrientation(orientationCode);
    }

    /**
     * Wrapper for fetching rotation automatically, using either post-Froyo or fallback way.
     *
     * @return current screen rotation in degrees (0, 90, 180, 270).
     */
    public int getScreenRotation() {
        int resultRotation = 0; // surface rotation might not be supported

        try {
        /* Android 2.2 way */
            resultRotation = getFroyoScreenRotation();
        } catch (NoSuchMethodException e) {
        /* No such method (getRotation), so we need the fallback */
            resultRotation = getFallbackScreenRotation();
        } catch (Exception e) {
        /* Other reflection failures leave the rotation at 0 */
        }

        return resultRotation;
    }

    /**
     * Getting a rotation for Android >= 2.2, using reflection because of specific API changes.
     *
     * @return surface rotation in degrees.
     * @throws Exception exception related to reflection issues (NoSuchMethod, invocation failures).
     */
    private int getFroyoScreenRotation() throws Exception {
        Class<?> displayClass = this.defaultDisplay.getClass();
        Method getRotation = displayClass.getMethod("getRotation");
        // Raw Surface constants are converted to degrees; unknown values map to 0.
        int rot = ((Integer)getRotation.invoke(this.defaultDisplay)).intValue();

        int degrees;
        switch (rot) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }

        return degrees;
    }

    /**
     * Fallback method (for Android <= 2.1) when exercising rotation is a problem because there's no API for getting it.
     *
     * @return rotation in degrees, 0 or 90 (for portrait or landscape orientation).
     */
    private int getFallbackScreenRotation() {
        // fallback: if we're in landscape - the rotation is 90, and in any other case is 0
        String orientation = getScreenOrientation();

        // Cannot tell 90 from 270 or 0 from 180; landscape is always reported as 90.
        return (orientation != null && orientation.equals("landscape")) ? 90 : 0;
    }
}
