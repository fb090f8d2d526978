package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in: the natives of JL_BluetoothRcspLight from the chip maker's native library
 * "jlbluetooth". A light command is [0x89, mode index, light mode] with the values given as
 * attributes (LBRI, LEFF, LWHI, LRED, LGRR, LBLU); a scene is [0x89, mode index, 4, scene] with
 * each value array as: its slot, its length, then its ints.
 */
@Implements(className = "com.jieli.bluetooth.rcsp.JL_BluetoothRcspLight", isInAndroidSdk = false)
public class ShadowJlLight extends ShadowJlDeviceMusic {

    @Implementation
    protected int sendDeviceLightControlCommand(Object respond, int modeIndex, int mode,
                                                int[] bright, int[] effects, int[] white, int[] r, int[] g, int[] b) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String[] codes = {"LBRI", "LEFF", "LWHI", "LRED", "LGRR", "LBLU"};
        int[][] values = {bright, effects, white, r, g, b};
        for (int i = 0; i < codes.length; i++) {
            if (values[i] != null && values[i].length > 0) {
                RcspWire.putAttr(data, codes[i], RcspWire.int4(values[i][0]));
            }
        }
        return send(respond, new byte[]{(byte) 0x89, (byte) modeIndex, (byte) mode}, data.toByteArray());
    }

    @Implementation
    protected int sendDeviceLightSceneModeCommand(Object respond, int modeIndex, int sceneMode,
                                                  int[] value0, int[] value1, int[] value2, int[] value3, int[] value4, int[] value5) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[][] values = {value0, value1, value2, value3, value4, value5};
        for (int slot = 0; slot < values.length; slot++) {
            if (values[slot] != null) {
                data.write(slot);
                data.write(values[slot].length);
                for (int v : values[slot]) {
                    data.write(RcspWire.int4(v), 0, 4);
                }
            }
        }
        return send(respond, new byte[]{(byte) 0x89, (byte) modeIndex, 4, (byte) sceneMode}, data.toByteArray());
    }
}
