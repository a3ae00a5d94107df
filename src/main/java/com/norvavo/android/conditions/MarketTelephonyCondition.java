/*
 * Telephony condition that adds the result of DeviceUtils.getDeviceIdMD5d as "device-id" after the
 * superclass's general info.
 */
package com.norvavo.android.conditions;

import android.content.Context;

import com.norvavo.android.device.DeviceUtils;

public class MarketTelephonyCondition extends TelephonyCondition {
    public MarketTelephonyCondition(Context context) {
        super(context);
    }

    @Override
    protected void fetchGeneralInfo() {
        super.fetchGeneralInfo();
        resultTree.setValue("device-id", DeviceUtils.getDeviceIdMD5d(getContext()));
    }
}
