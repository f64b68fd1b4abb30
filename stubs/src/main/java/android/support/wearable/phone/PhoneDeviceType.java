// Stand-in for android.support.wearable.phone.PhoneDeviceType (Wearable Support Library, not served by any
// registry): not the real library. Hands on to androidx.wear.phone.interactions.PhoneTypeHelper.
package android.support.wearable.phone;

import android.content.Context;

import androidx.wear.phone.interactions.PhoneTypeHelper;

public final class PhoneDeviceType {
    public static final int DEVICE_TYPE_ERROR_UNKNOWN = 0;
    public static final int DEVICE_TYPE_ANDROID = 1;
    public static final int DEVICE_TYPE_IOS = 2;

    private PhoneDeviceType() {}

    public static int getPhoneDeviceType(Context context) {
        switch (PhoneTypeHelper.getPhoneDeviceType(context)) {
            case PhoneTypeHelper.DEVICE_TYPE_ANDROID:
                return DEVICE_TYPE_ANDROID;
            case PhoneTypeHelper.DEVICE_TYPE_IOS:
                return DEVICE_TYPE_IOS;
            default:
                return DEVICE_TYPE_ERROR_UNKNOWN;
        }
    }
}
