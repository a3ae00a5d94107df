package com.norvavo.android.device;

import android.bluetooth.BluetoothClass;

/**
 * Turns a BluetoothClass into readable major and minor labels. Both are computed once in the
 * constructor and do not change afterwards.
 */
public class BluetoothDeviceClassMapper
{

    private String majorClass;
    private String minorClass;

    public String getMajorClass()
    {
        return this.majorClass;
    }

    public String getMinorClass()
    {
        return this.minorClass;
    }

    private BluetoothClass bluetoothClass;

    /**
     * Null is rejected up front. After construction neither label is null, because every switch
     * ends in a default of "unknown".
     */
    public BluetoothDeviceClassMapper(BluetoothClass bluetoothClass)
    {
        if (bluetoothClass == null)
        {
            throw new IllegalArgumentException("Bluetooth class must not be null");
        }
        this.bluetoothClass = bluetoothClass;
        this.mapMajorClass();
        this.mapMinorClass();
    }

    private void mapMajorClass()
    {
        // Only the major bits are examined here. A value not listed gives "unknown", which is
        // distinct from the listed "uncategorized".
        int majorDeviceClassId = this.bluetoothClass.getMajorDeviceClass();
        switch (majorDeviceClassId)
        {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                this.majorClass = "audio/video";
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                this.majorClass = "computer";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                this.majorClass = "health";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                this.majorClass = "imaging";
                break;
            case BluetoothClass.Device.Major.MISC:
                this.majorClass = "miscellanuous";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                this.majorClass = "networking";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                this.majorClass = "peripheral";
                break;
            case BluetoothClass.Device.Major.PHONE:
                this.majorClass = "phone";
                break;
            case BluetoothClass.Device.Major.TOY:
                this.majorClass = "toy";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                this.majorClass = "wearable";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                this.majorClass = "uncategorized";
                break;
            default:
                this.majorClass = "unknown";
                break;
        }
    }

    private void mapMinorClass()
    {
        // getDeviceClass returns the full device class with the major bits included, so these
        // cases are combined values rather than minor bits alone. They fall into groups: each
        // group base (256, 512, 1024, 1792, 2048, 2304) maps to "uncategorized", and entries step
        // up by 4 from it. For example, 1024 + 4 = 1028 is "wearable headset" and 2304 + 24 = 2328
        // is "pulse rate".
        int minorDeviceClassId = this.bluetoothClass.getDeviceClass();
        switch (minorDeviceClassId)
            {
            case 256:
                this.minorClass = "uncategorized";
                break;
            case 260:
                this.minorClass = "desktop";
                break;
            case 264:
                this.minorClass = "server";
                break;
            case 268:
                this.minorClass = "laptop";
                break;
            case 272:
                this.minorClass = "handheld PC (PDA)";
                break;
            case 276:
                this.minorClass = "palm-size PC (PDA)";
                break;
            case 280:
                this.minorClass = "wearable";
                break;
            case 512:
                this.minorClass = "uncategorized";
                break;
            case 516:
                this.minorClass = "cellular";
                break;
            case 520:
                this.minorClass = "cordless";
                break;
            case 524:
                this.minorClass = "smartphone";
                break;
            case 528:
                this.minorClass = "modem/gateway";
                break;
            case 532:
                this.minorClass = "ISDN";
                break;
            case 1024:
                this.minorClass = "uncategorized";
                break;
            case 1028:
                this.minorClass = "wearable headset";
                break;
            case 1032:
                this.minorClass = "hands-free";
                break;
            case 1040:
                this.minorClass = "microphone";
                break;
            case 1044:
                this.minorClass = "loudspeaker";
                break;
            case 1048:
                this.minorClass = "headphones";
                break;
            case 1052:
                this.minorClass = "portable audio";
                break;
            case 1056:
                this.minorClass = "car audio";
                break;
            case 1060:
                this.minorClass = "set top box (?)";
                break;
            case 1064:
                this.minorClass = "Hi-Fi audio";
                break;
            case 1068:
                this.minorClass = "VCR";
                break;
            case 1072:
                this.minorClass = "video camera";
                break;
            case 1076:
                this.minorClass = "camcorder";
                break;
            case 1080:
                this.minorClass = "video monitor";
                break;
            case 1084:
                this.minorClass = "video display & loudspeaker";
                break;
            case 1088:
                this.minorClass = "video conferencing";
                break;
            case 1096:
                this.minorClass = "video gaming toy";
                break;
            case 1792:
                this.minorClass = "uncategorized";
                break;
            case 1796:
                this.minorClass = "wrist watch";
                break;
            case 1800:
                this.minorClass = "pager";
                break;
            case 1804:
                this.minorClass = "jacket";
                break;
            case 1808:
                this.minorClass = "helmet";
                break;
            case 1812:
                this.minorClass = "glasses";
                break;
            case 2048:
                this.minorClass = "uncategorized";
                break;
            case 2052:
                this.minorClass = "robot";
                break;
            case 2056:
                this.minorClass = "vehicle";
                break;
            case 2060:
                this.minorClass = "doll action figure";
                break;
            case 2064:
                this.minorClass = "controller";
                break;
            case 2068:
                this.minorClass = "game";
                break;
            case 2304:
                this.minorClass = "uncategorized";
                break;
            case 2308:
                this.minorClass = "blood pressure";
                break;
            case 2312:
                this.minorClass = "thermometer";
                break;
            case 2316:
                this.minorClass = "weighing";
                break;
            case 2320:
                this.minorClass = "glucose";
                break;
            case 2324:
                this.minorClass = "pulse oximeter";
                break;
            case 2328:
                this.minorClass = "pulse rate";
                break;
            case 2332:
                this.minorClass = "data display";
                break;
            // Gaps inside a group, such as 1036 or 1092, and values outside every group land here.
            // The minor label is worked out independently of the major one, so a known major label
            // can pair with a minor label of "unknown".
            default:
                this.minorClass = "unknown";
            }
    }
}
