package standin;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in: the natives of JL_BluetoothRcspDeviceMusic from the chip maker's native library
 * "jlbluetooth". It builds the directory and play-file commands ([0x01, mode, 0xFE] and
 * [0x01, mode, 0xFD]) and turns a directory reply, laid out as SpeakerMedia says, into
 * JL_FileInfoItem entries through createFileInfoItem and getJavaString, the directory first.
 */
@Implements(value = JL_BluetoothRcspDeviceMusic.class, isInAndroidSdk = false)
public class ShadowJlDeviceMusic extends ShadowJlRcspCommunication {

    @Implementation
    protected List<Object> getFileInfoItems(byte[] values) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i + 7 <= values.length; ) {
            int regular = values[i];
            int cluster = (int) (((values[i + 1] & 0xFFL) << 24) | ((values[i + 2] & 0xFF) << 16) | ((values[i + 3] & 0xFF) << 8) | (values[i + 4] & 0xFF));
            int type = values[i + 5];
            int len = values[i + 6] & 0xFF;
            if (i + 7 + len > values.length) {
                break;
            }
            String name = call("getJavaString", ClassParameter.from(byte[].class, Arrays.copyOfRange(values, i + 7, i + 7 + len)),
                    ClassParameter.from(int.class, type));
            items.add(call("createFileInfoItem", ClassParameter.from(String.class, name),
                    ClassParameter.from(int.class, cluster), ClassParameter.from(int.class, regular)));
            i += 7 + len;
        }
        return items;
    }

    @Override
    void directoryListed(byte[] data) {
        List<Object> items = data.length == 4 ? new ArrayList<>() : getFileInfoItems(data);
        call("onDeviceMusicDirInfoCallback", ClassParameter.from(List.class, items));
    }

    @Implementation
    protected int sendGetDirInfoCommand(Object callback, int modeIndex, int fileIndex, int count, int bCache, int[] path) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(fileIndex >> 8);
        data.write(fileIndex);
        data.write(count >> 8);
        data.write(count);
        data.write(bCache);
        data.write(path.length);
        for (int cluster : path) {
            data.write(RcspWire.int4(cluster), 0, 4);
        }
        return send(callback, new byte[]{0x01, (byte) modeIndex, (byte) 0xFE}, data.toByteArray());
    }

    @Implementation
    protected int sendPlayMusicFileRequest(Object callback, int modeIndex, int[] path) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int cluster : path) {
            data.write(RcspWire.int4(cluster), 0, 4);
        }
        return send(callback, new byte[]{0x01, (byte) modeIndex, (byte) 0xFD}, data.toByteArray());
    }
}
