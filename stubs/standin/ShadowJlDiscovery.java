package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in: the natives of JL_BluetoothDiscovery from the chip maker's native library
 * "jlbluetooth", which can't be had. It keeps the scan filter and tells whether a scan record
 * carries it: the filter's bytes standing together anywhere in the record.
 */
@Implements(className = "com.jieli.bluetooth.JL_BluetoothDiscovery", isInAndroidSdk = false)
public class ShadowJlDiscovery {
    private byte[] filter;

    @Implementation
    protected int setJieLiDeviceSpecialData(byte[] filterData) {
        if (filterData == null || filterData.length == 0) {
            return 1;
        }
        filter = filterData.clone();
        return 0;
    }

    @Implementation
    protected boolean isJieLiDeviceRecord(byte[] scanRecord) {
        if (filter == null || scanRecord == null) {
            return false;
        }
        for (int i = 0; i + filter.length <= scanRecord.length; i++) {
            int j = 0;
            while (j < filter.length && scanRecord[i + j] == filter[j]) {
                j++;
            }
            if (j == filter.length) {
                return true;
            }
        }
        return false;
    }
}
