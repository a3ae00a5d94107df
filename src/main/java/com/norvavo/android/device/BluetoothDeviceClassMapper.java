/*
 * Turns an Android BluetoothClass into two readable labels, one for the major device class and one
 * for the specific device type. The constructor rejects null and then runs both mapping steps
 * once. Both labels therefore stay fixed for the object's lifetime, and the getters only return
 * stored strings. Any code that neither switch matches becomes "unknown".
 */
package com.norvavo.android.device;

import android.bluetooth.BluetoothClass;

public class BluetoothDeviceClassMapper
{

    /**
     * Set once by mapMajorClass during construction; every switch path assigns it, so it is never
     * null afterwards.
     */
    private String majorClass;
    /**
     * Set once by mapMinorClass during construction; the default branch guarantees a value, so it
     * is never null afterwards.
     */
    private String minorClass;

    public String getMajorClass()
    {
        return this.majorClass;
    }

    public String getMinorClass()
    {
        return this.minorClass;
    }

    /**
     * Kept so that the argument-free mapping methods can read it; it must be assigned before they
     * run.
     */
    private BluetoothClass bluetoothClass;

    public BluetoothDeviceClassMapper(BluetoothClass bluetoothClass)
    {
        // Checked before any mapping, since both mapping methods dereference this object.
        if (bluetoothClass == null)
        {
            throw new IllegalArgumentException("Bluetooth class must not be null");
        }
        this.bluetoothClass = bluetoothClass;
        // The two calls are independent, because each reads only bluetoothClass and writes its own
        // field.
        this.mapMajorClass();
        this.mapMinorClass();
    }

    private void mapMajorClass()
    {
        // getMajorDeviceClass returns only the major bits of the class code, so the result can be
        // compared directly with the BluetoothClass.Device.Major constants.
        int majorDeviceClassId = this.bluetoothClass.getMajorDeviceClass();
        switch (majorDeviceClassId)
        {
            // Each Major constant maps to one lowercase label; the constants are distinct, so the
            // order of cases does not affect the result.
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
            // Any major code not listed above maps to "unknown" rather than leaving the field
            // null.
            default:
                this.majorClass = "unknown";
                break;
        }
    }

    private void mapMinorClass()
    {
        // getDeviceClass returns the major and minor bits together, so each BluetoothClass.Device
        // constant identifies a full device type. This is why labels such as "uncategorized" can
        // repeat across groups without the cases clashing.
        int minorDeviceClassId = this.bluetoothClass.getDeviceClass();
        switch (minorDeviceClassId)
            {
            // Cases are grouped by major class in this order: computer, phone, audio/video,
            // wearable, toy, health. Each constant carries its major bits, so a code from one
            // group can never match a case in another group.
            case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                this.minorClass = "uncategorized";
                break;
            case BluetoothClass.Device.COMPUTER_DESKTOP:
                this.minorClass = "desktop";
                break;
            case BluetoothClass.Device.COMPUTER_SERVER:
                this.minorClass = "server";
                break;
            case BluetoothClass.Device.COMPUTER_LAPTOP:
                this.minorClass = "laptop";
                break;
            case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                this.minorClass = "handheld PC (PDA)";
                break;
            case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                this.minorClass = "palm-size PC (PDA)";
                break;
            case BluetoothClass.Device.COMPUTER_WEARABLE:
                this.minorClass = "wearable";
                break;
            // Every group's UNCATEGORIZED case gives the same "uncategorized" label, so the minor
            // label alone does not tell which group it came from; pair it with getMajorClass.
            case BluetoothClass.Device.PHONE_UNCATEGORIZED:
                this.minorClass = "uncategorized";
                break;
            // For a cellular phone, getMajorDeviceClass yields Major.PHONE and getDeviceClass
            // yields PHONE_CELLULAR, which gives the labels "phone" and "cellular".
            case BluetoothClass.Device.PHONE_CELLULAR:
                this.minorClass = "cellular";
                break;
            case BluetoothClass.Device.PHONE_CORDLESS:
                this.minorClass = "cordless";
                break;
            case BluetoothClass.Device.PHONE_SMART:
                this.minorClass = "smartphone";
                break;
            case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                this.minorClass = "modem/gateway";
                break;
            case BluetoothClass.Device.PHONE_ISDN:
                this.minorClass = "ISDN";
                break;
            // The audio/video constants share the AUDIO_VIDEO major bits, so these cases match
            // only when the major label is "audio/video".
            case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                this.minorClass = "uncategorized";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                this.minorClass = "wearable headset";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                this.minorClass = "hands-free";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                this.minorClass = "microphone";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                this.minorClass = "loudspeaker";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                this.minorClass = "headphones";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                this.minorClass = "portable audio";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                this.minorClass = "car audio";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                this.minorClass = "set top box (?)";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                this.minorClass = "Hi-Fi audio";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                this.minorClass = "VCR";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                this.minorClass = "video camera";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                this.minorClass = "camcorder";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                this.minorClass = "video monitor";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                this.minorClass = "video display & loudspeaker";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                this.minorClass = "video conferencing";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                this.minorClass = "video gaming toy";
                break;
            case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
                this.minorClass = "uncategorized";
                break;
            // These wearable subtypes are separate from the "wearable" label at COMPUTER_WEARABLE,
            // which belongs to the computer major class.
            case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                this.minorClass = "wrist watch";
                break;
            case BluetoothClass.Device.WEARABLE_PAGER:
                this.minorClass = "pager";
                break;
            case BluetoothClass.Device.WEARABLE_JACKET:
                this.minorClass = "jacket";
                break;
            case BluetoothClass.Device.WEARABLE_HELMET:
                this.minorClass = "helmet";
                break;
            case BluetoothClass.Device.WEARABLE_GLASSES:
                this.minorClass = "glasses";
                break;
            case BluetoothClass.Device.TOY_UNCATEGORIZED:
                this.minorClass = "uncategorized";
                break;
            case BluetoothClass.Device.TOY_ROBOT:
                this.minorClass = "robot";
                break;
            case BluetoothClass.Device.TOY_VEHICLE:
                this.minorClass = "vehicle";
                break;
            case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
                this.minorClass = "doll action figure";
                break;
            case BluetoothClass.Device.TOY_CONTROLLER:
                this.minorClass = "controller";
                break;
            case BluetoothClass.Device.TOY_GAME:
                this.minorClass = "game";
                break;
            case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
                this.minorClass = "uncategorized";
                break;
            case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                this.minorClass = "blood pressure";
                break;
            case BluetoothClass.Device.HEALTH_THERMOMETER:
                this.minorClass = "thermometer";
                break;
            case BluetoothClass.Device.HEALTH_WEIGHING:
                this.minorClass = "weighing";
                break;
            case BluetoothClass.Device.HEALTH_GLUCOSE:
                this.minorClass = "glucose";
                break;
            case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                this.minorClass = "pulse oximeter";
                break;
            case BluetoothClass.Device.HEALTH_PULSE_RATE:
                this.minorClass = "pulse rate";
                break;
            case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
                this.minorClass = "data display";
                break;
            // There are no cases for the peripheral, imaging, networking or miscellaneous groups.
            // A device whose major class is peripheral therefore gets the major label "peripheral"
            // and the minor label "unknown".
            default:
                this.minorClass = "unknown";
            }
    }
}
