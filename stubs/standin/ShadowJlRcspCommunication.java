package standin;

import android.os.SystemClock;
import android.util.SparseIntArray;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in: the natives of JL_BluetoothRcspCommunication from the chip maker's native library
 * "jlbluetooth", which can't be had. It speaks RcspWire's format: it builds command packets with
 * a sequence number and keeps each command's respond object until the reply with that number
 * comes, hands replies, device commands and attribute values to the Java callbacks, wraps and
 * unwraps the SPP stream, and answers 5 (busy) when eight commands already wait and 6 (timeout)
 * for a command unanswered for three seconds. It extends the discovery natives' stand-in, as
 * the class extends JL_BluetoothDiscovery.
 */
@Implements(className = "com.jieli.bluetooth.rcsp.JL_BluetoothRcspCommunication", isInAndroidSdk = false)
public class ShadowJlRcspCommunication extends ShadowJlDiscovery {
    static final int MAX_PENDING = 8;
    static final long TIMEOUT_MS = 3000;

    @RealObject
    private Object real;

    private final Map<Integer, Object[]> pending = new LinkedHashMap<>();
    private final RcspWire.PacketReader packets = new RcspWire.PacketReader();
    private final RcspWire.SppReader spp = new RcspWire.SppReader();
    private final Random random = new Random();
    private int sn;
    private byte[] linkKey;

    @Implementation
    protected int jniModuleInitialize() {
        return 0;
    }

    @Implementation
    protected int jniModuleFinalize() {
        return 0;
    }

    @Implementation
    protected int jniSetLogStatus(int status) {
        return 0;
    }

    /** Drops bytes of a packet not yet whole; commands still wait for their replies. */
    @Implementation
    protected int JL_bluetoothProtocolCleanupCache() {
        packets.clear();
        return 0;
    }

    @Implementation
    protected byte[] getRandomAuthData() {
        byte[] data = new byte[17];
        random.nextBytes(data);
        data[0] = 1;
        return data;
    }

    @Implementation
    protected byte[] getEncryptedAuthData(byte[] data) {
        return RcspWire.cipher(data);
    }

    @Implementation
    protected byte[] getSppData(int type, byte[] raw) {
        return RcspWire.sppFrame(type, raw);
    }

    @Implementation
    protected int handleSppData(byte[] rawData) {
        for (Object[] frame : spp.feed(rawData)) {
            String method = (Integer) frame[0] == 1 ? "onAuthChannelData" : "onDeviceRcspData";
            call(method, ClassParameter.from(byte[].class, frame[1]));
        }
        return 0;
    }

    @Implementation
    protected int sendCommandToDevice(JL_BluetoothRcspRespond respond, boolean isCheck, byte[] command, byte[] data) {
        return send(respond, command, data);
    }

    int send(Object respond, byte[] command, byte[] data) {
        int key;
        synchronized (pending) {
            if (pending.size() >= MAX_PENDING) {
                return 5;
            }
            sn = (sn + 1) & 0xFF;
            key = sn;
            pending.put(key, new Object[]{respond, SystemClock.uptimeMillis(), command});
        }
        int ret = call("sendDataToDevice", ClassParameter.from(byte[].class, RcspWire.command(RcspWire.KIND_COMMAND, key, command, data)));
        if (ret != 0) {
            synchronized (pending) {
                pending.remove(key);
            }
        }
        return ret;
    }

    @Implementation
    protected int commandListTimeoutCheck() {
        List<Object> timedOut = new ArrayList<>();
        synchronized (pending) {
            Iterator<Object[]> it = pending.values().iterator();
            while (it.hasNext()) {
                Object[] entry = it.next();
                if (SystemClock.uptimeMillis() - (Long) entry[1] >= TIMEOUT_MS) {
                    timedOut.add(entry[0]);
                    it.remove();
                }
            }
        }
        for (Object respond : timedOut) {
            csw(respond, 6, 0);
        }
        return timedOut.size();
    }

    @Implementation
    protected int setLinkKey(byte[] key) {
        linkKey = key == null ? null : key.clone();
        return 0;
    }

    /** Asks a mode for its attributes: 0x85, the mode, and the four-letter codes wanted. */
    @Implementation
    protected int sendGetModeAttrsCommand(JL_BluetoothRcspRespond callback, byte modeIndex, int[] attrs) {
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        if (attrs != null) {
            for (int attr : attrs) {
                codes.write(RcspWire.int4(attr), 0, 4);
            }
        }
        return send(callback, new byte[]{(byte) 0x85, modeIndex}, codes.toByteArray());
    }

    @Implementation
    protected int handleReceivedData(byte[] data) {
        for (RcspWire.Packet p : packets.feed(data)) {
            if (p.kind == RcspWire.KIND_REPLY) {
                Object[] entry;
                synchronized (pending) {
                    entry = pending.remove(p.sn);
                }
                if (entry != null) {
                    reply(entry[0], (byte[]) entry[2], p);
                }
            } else {
                call("onDeviceCommand", ClassParameter.from(byte[].class, p.command), ClassParameter.from(byte[].class, p.data));
            }
        }
        return 0;
    }

    private void reply(Object respond, byte[] command, RcspWire.Packet p) {
        if (p.status == 0 && command.length > 2 && command[0] == 0x01 && (command[2] & 0xFF) == 0xFE) {
            directoryListed(p.data);
        } else if (p.status == 0) {
            switch (p.opcode) {
                case 0x93:
                    call("onDeviceJLLicenseCallback", ClassParameter.from(String.class, new String(p.data)));
                    break;
                case 0x94:
                    call("onFirmwareVersionCallball", ClassParameter.from(String.class, new String(p.data)));
                    break;
                case 0xA8:
                case 0x85:
                case 0x90:
                    attributes(p.data);
                    break;
                default:
                    break;
            }
        }
        if (p.data.length > 0) {
            call("onCommandDataRespond", ClassParameter.from(Object.class, respond), ClassParameter.from(byte[].class, p.data));
        } else {
            csw(respond, p.status, 0);
        }
    }

    /** A directory reply, handed to the directory callback; the device music natives read it. */
    void directoryListed(byte[] data) {
    }

    private void csw(Object respond, int ret, int state) {
        call("onCommandCswRespond", ClassParameter.from(Object.class, respond),
                ClassParameter.from(int.class, ret), ClassParameter.from(int.class, state));
    }

    /** Attribute values, each to the callback of its attribute. */
    void attributes(byte[] data) {
        Map<String, byte[]> values = new LinkedHashMap<>();
        for (int i = 0; i + 6 <= data.length; ) {
            int len = ((data[i + 4] & 0xFF) << 8) | (data[i + 5] & 0xFF);
            if (i + 6 + len > data.length) {
                break;
            }
            values.put(new String(data, i, 4), Arrays.copyOfRange(data, i + 6, i + 6 + len));
            i += 6 + len;
        }
        for (Map.Entry<String, byte[]> e : values.entrySet()) {
            byte[] v = e.getValue();
            String intCallback = INT_ATTRIBUTES.get(e.getKey());
            if (intCallback != null && v.length == 4) {
                call(intCallback, ClassParameter.from(int.class, (int) toInt(v)));
            } else if (e.getKey().equals("VERN")) {
                call("onFirmwareVersionCallball", ClassParameter.from(String.class, new String(v)));
            } else if (e.getKey().equals("FILN")) {
                call("onDeviceMusicPlayFileNameCallback", ClassParameter.from(String.class, new String(v)));
            } else if (e.getKey().equals("MODI")) {
                call("onDeviceModeListCallback", ClassParameter.from(List.class, new ArrayList<>(Arrays.asList(new String(v).split("\0")))));
            } else if (e.getKey().equals("EQVL")) {
                List<int[]> eqs = new ArrayList<>();
                for (int i = 1, n = 0; n < (v[0] & 0xFF) && i < v.length; n++) {
                    int[] eq = new int[v[i] & 0xFF];
                    for (int k = 0; k < eq.length; k++) {
                        eq[k] = v[i + 1 + k];
                    }
                    eqs.add(eq);
                    i += 1 + eq.length;
                }
                byte[] eqsl = values.get("EQSL");
                call("onDeviceEQValuesCallback", ClassParameter.from(int.class, eqsl == null ? eqs.size() : (int) toInt(eqsl)),
                        ClassParameter.from(List.class, eqs));
            } else if (e.getKey().equals("FMTF")) {
                SparseIntArray channels = new SparseIntArray();
                for (int i = 0; i + 4 <= v.length; i += 4) {
                    channels.put(i / 4 + 1, (int) toInt(Arrays.copyOfRange(v, i, i + 4)));
                }
                call("onDeviceChannelListCallback", ClassParameter.from(SparseIntArray.class, channels));
            }
        }
    }

    private static final Map<String, String> INT_ATTRIBUTES = new LinkedHashMap<>();

    static {
        INT_ATTRIBUTES.put("MVOL", "onDeviceMaxVolumeCallback");
        INT_ATTRIBUTES.put("CVOL", "onDeviceCurrentVolumeCallback");
        INT_ATTRIBUTES.put("EQCU", "onDeviceCurrentEQCallback");
        INT_ATTRIBUTES.put("CHAL", "onDeviceCurrentChannelCallback");
        INT_ATTRIBUTES.put("FMCP", "onDeviceCurrentFreqCallback");
        INT_ATTRIBUTES.put("LMOD", "onDeviceLightModeCallback");
        INT_ATTRIBUTES.put("LBRI", "onDeviceLightModeBrightCallback");
        INT_ATTRIBUTES.put("LEFF", "onDeviceLightModeEffectsCallback");
        INT_ATTRIBUTES.put("LRED", "onDeviceLightColorRedCallback");
        INT_ATTRIBUTES.put("LGRR", "onDeviceLightColorGreenCallback");
        INT_ATTRIBUTES.put("LBLU", "onDeviceLightColorBlueCallback");
        INT_ATTRIBUTES.put("CLUS", "onDeviceMusicCurrentFileClusterNumberCallback");
        INT_ATTRIBUTES.put("CDEV", "onDeviceMusicDeviceIndexNumCallback");
        INT_ATTRIBUTES.put("CURF", "onDeviceMusicPlayFileIndexNumCallback");
        INT_ATTRIBUTES.put("TOTF", "onDeviceMusicFileTotalNumCallback");
        INT_ATTRIBUTES.put("CURT", "onDeviceMusicCurrentPlayTimeCallback");
        INT_ATTRIBUTES.put("SATT", "onDeviceMusicStartTimeCallback");
        INT_ATTRIBUTES.put("TOTT", "onDeviceMusicTotalTimeCallback");
        INT_ATTRIBUTES.put("PLMD", "onDeviceMusicPlayModeCallback");
        INT_ATTRIBUTES.put("PLCU", "onDeviceMusicCurrentPlayModeCallback");
    }

    private static long toInt(byte[] v) {
        return ((v[0] & 0xFFL) << 24) | ((v[1] & 0xFF) << 16) | ((v[2] & 0xFF) << 8) | (v[3] & 0xFF);
    }

    <T> T call(String method, ClassParameter<?>... params) {
        return ReflectionHelpers.callInstanceMethod(real, method, params);
    }
}
