/*
 * Extends the telephony condition with the carrier name, the result of DeviceUtils.getDeviceId as
 * "device-id", and a medium label taken from the phone type. Each is added after the superclass
 * has run its own fetch step.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.norvavo.android.device.DeviceUtils;

public class QaTelephonyCondition extends TelephonyCondition {
    public QaTelephonyCondition(Context context) {
        super(context);
    }

    @Override
    protected void fetchTelephonyInfo() {
        // The medium is added to the same resultTree once the superclass's telephony fetch is
        // done.
        super.fetchTelephonyInfo();
        fetchMedium();
    }

    @Override
    protected void fetchGeneralInfo() {
        super.fetchGeneralInfo();
        resultTree.setValue("carrier", telephonyManager.getNetworkOperatorName());
        resultTree.setValue("device-id", DeviceUtils.getDeviceId(getContext()));
    }

    private void fetchMedium() {
        String medium;
        int phoneType = telephonyManager.getPhoneType();
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                medium = "GSM";
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
                medium = "CDMA";
                break;

            // Other types keep their numeric code, e.g. type 0 gives "unidentified (0)".
            default:    // for PHONE_TYPE_NONE or PHONE_TYPE_SIP
                medium = "unidentified (" + phoneType + ")";
        }

        resultTree.setValue("medium", medium);
    }
}
