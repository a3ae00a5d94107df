package com.norvavo.android.conditions;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.norvavo.android.common.Tree;
import com.norvavo.android.device.DeviceUtils;

/**
 * Condition containing all power-related information:
 * - battery level (if available)
 * - charging state.
 */
public class PowerCondition extends Condition {
    /**
     * Battery intent sent whenever the battery levels.
     * We're trying to investigate it in order to extract battery charge level and charging state in one step.
     */
    private Intent batteryIntent = null;

    /**
     * Instance of result tree.
     */
    private Tree resultTree = new Tree();

    /**
     * Constructor, with a given context.
     *
     * @param context an instance of {@link Context}
     */
    public PowerCondition(Context context) {
        super(context);
    }

    /**
     * Power condition constructor with a given instance of battery intent.
     *
     * @param context an instance pf {@link Context}
     * @param batteryIntent the battery action intent, which holds all required information about battery charge level and charging state.
     */
    public PowerCondition(Context context, Intent batteryIntent) {
        this(context);

        if (batteryIntent == null) {
            throw new IllegalArgumentException("Intent must not be null.");
        }

        // Only battery-changed intents carry the extras parsed below; a null action throws here.
        if (!batteryIntent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            throw new IllegalArgumentException("Invalid intent action (should be " + Intent.ACTION_BATTERY_CHANGED + ")");
        }

        this.batteryIntent = batteryIntent;

        parseBatteryIntent();
    }

    /**
     * Method to acquire power condition as a tree.
     *
     * @return power condition as a tree.
     */
    @Override
    public Tree asTree() {
        if (batteryIntent == null) {
            // Registering with a null receiver just returns the sticky battery broadcast, without
            // listening for changes.
            batteryIntent = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // parseBatteryIntent runs only once per instance; later asTree calls return the same
            // values.
            parseBatteryIntent();
        }

        return resultTree;
    }

    /**
     * Method to parse a battery intent and fetch what we need from it.
     */
    private void parseBatteryIntent() {
        // The extras read below exist only from API 5, so older devices get an empty tree.
        if (DeviceUtils.supportsApiVersion(5)) {    // scale, plugged, present (5)
            String state = null;
            int scale = this.batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int level = this.batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            switch (this.batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                case -1:    // plugged state not reported
                    state = null;
                    break;

                case 0:
                    state = "battery";
                    break;

                default:    // plugged into any power source
                    // Plugged in with level below scale is "charging"; with no valid scale it is
                    // treated as "charged".
                    state = (scale > 0 && level < scale) ? "charging" : "charged";
                    break;
            }
            // A missing plugged extra stores a null state.
            resultTree.setValue("state", state);

            // A missing present extra is treated as a battery being present.
            boolean extra_present = this.batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
            if (extra_present) {
                float batteryLevel = level;
                if (scale > 0) {
                    // Converted to percent, e.g. level 45 of scale 50 gives 90.0; without a valid
                    // scale the raw level is stored.
                    batteryLevel = 100.0f * ((float) level / (float) scale);
                }
                resultTree.setValue("battery/level", batteryLevel);
            }
        }
    }

}
