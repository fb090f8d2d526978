package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.fennolor.bluetooth.ble.sensor.TiUartSensor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in: the lamp speaker, a device that can't be had here. One device with a BLE address
 * (GATT: the chip's RCSP service AE00, its update service 1530 (SpeakerUpdate) and the lamp's
 * UART (LampUart)) and a classic address (SPP, A2DP, HFP, pairing). The classic address is the BLE address with the two top bits of the first
 * octet flipped, the rule of JL_BluetoothAdapter.exchangeBluetoothAddress. It keeps its own state
 * and answers each command from it, on its own thread, as a radio would. The wire format is
 * RcspWire's.
 */
public final class LampSpeaker {
    public static final String BLE_ADDRESS = "C0:4C:41:4D:50:01";
    public static final String CLASSIC_ADDRESS = "00:4C:41:4D:50:01";
    public static final String NAME = "LampSpeaker";
    /** The maker's scan-record mark, carried in the manufacturer data of the advertisement. */
    public static final byte[] SCAN_RECORD = {
            0x02, 0x01, 0x06,
            0x0C, (byte) 0xFF, 'J', 'L', 'S', 'M', 'A', 'R', 'T', 0, 0x4C, 0x53, 0x01,
            0x0C, 0x09, 'L', 'a', 'm', 'p', 'S', 'p', 'e', 'a', 'k', 'e', 'r'};

    static final UUID SERVICE = uuid16("AE00");
    static final UUID WRITE = uuid16("AE01");
    static final UUID NOTIFY = uuid16("AE02");
    static final UUID WRITE_AUTH = uuid16("AE03");
    static final UUID NOTIFY_AUTH = uuid16("AE04");
    static final UUID NOTIFY_SPEEX = uuid16("AE06");
    static final UUID CCC = uuid16("2902");
    static final UUID HFP = uuid16("111E");
    static final UUID A2DP = uuid16("110B");

    private static final byte[] PASS = {0x02, 0x70, 0x61, 0x73, 0x73};
    private static final Charset GBK = Charset.forName("GBK");

    private static LampSpeaker instance;

    /** A link from the app: a GATT connection or an SPP socket. */
    interface Link {
        void sendRcsp(byte[] packet);

        void sendAuth(byte[] data);

        void sendLamp(byte[] frame);
    }

    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final Random random = new Random();

    // pairing and classic profiles
    boolean bonded;
    boolean uuidsFetched;
    final List<String> hfpConnected = new ArrayList<>();
    final List<String> a2dpConnected = new ArrayList<>();

    // RCSP state
    private boolean responding = true;
    final List<String> modes = Arrays.asList("bt_case.app", "music.app", "udisk.app", "light.app", "radio.app", "linein.app");
    int mode;
    int maxVolume = 31;
    int volume = 16;
    int eq;
    final List<int[]> eqValues = new ArrayList<>(Arrays.asList(new int[]{0, 0, 0, 0, 0}, new int[]{4, 2, 0, 2, 4}, new int[]{6, 3, 0, -2, -4}));
    int[] clock = new int[7];
    final List<int[]> alarms = new ArrayList<>();
    final List<String> alarmNames = new ArrayList<>();
    int maxAlarms = 5;
    int enableConfig = 0x0000006F;
    String functionVersion = "AI_SoundBox_V2.2.1";
    String firmwareVersion = "V1.0.3";
    /** The maker's licence the chip holds, and the one it keeps for the app, joined by "&&". */
    String license = "JL-LAMP-0001&&LAMP-DEVICE-KEY";
    String licenseSent;
    String calledNumber;

    // auth state of the current link
    private int authStep;
    private byte[] challenge;
    private boolean authed;
    private final RcspWire.PacketReader reader = new RcspWire.PacketReader();
    private Link link;
    private final int[] received = new int[256];
    private final LampUart lamp = new LampUart();
    private final SpeakerMedia media = new SpeakerMedia();
    private final SpeakerUpdate update = new SpeakerUpdate();
    private final java.util.Map<Link, byte[]> lampBytes = new java.util.HashMap<>();
    private Link lampLink;
    private volatile boolean powered = true;
    volatile int connectAttempts;

    public static synchronized LampSpeaker get() {
        if (instance == null) {
            instance = new LampSpeaker();
        }
        return instance;
    }

    /** A new device, as if switched off and on. */
    public static synchronized void reset() {
        if (instance != null) {
            instance.radio.shutdownNow();
        }
        instance = null;
    }

    private static UUID uuid16(String hex) {
        return UUID.fromString("0000" + hex + "-0000-1000-8000-00805F9B34FB");
    }

    /** Runs on the device's own thread, after what is already queued there. */
    void post(Runnable r) {
        if (!radio.isShutdown()) {
            radio.execute(r);
        }
    }

    boolean isShutdown() {
        return radio.isShutdown();
    }

    /** Switched off, the device refuses new connections. */
    public void setPowered(boolean on) {
        powered = on;
    }

    boolean isPowered() {
        return powered;
    }

    /** How many GATT connections the app has tried. */
    public int getConnectAttempts() {
        return connectAttempts;
    }

    /** The RCSP link over GATT breaks, as when the phone walks out of range. */
    public synchronized void dropLink() {
        if (link instanceof ShadowLampSpeakerGatt) {
            ((ShadowLampSpeakerGatt) link).drop();
        }
    }

    /** While false the device takes commands but answers none (a stalled chip). */
    public void setResponding(boolean responding) {
        this.responding = responding;
    }

    public LampUart lamp() {
        return lamp;
    }

    public SpeakerMedia media() {
        return media;
    }

    /** A storage device (0 SD card, 2 USB disk) is put in or taken out; the app hears of it. */
    public void setStorage(final int device, final boolean in) {
        post(() -> push(media.setOnline(device, in), null));
    }

    /** How many commands with this opcode the device has taken. */
    public synchronized int received(int opcode) {
        return received[opcode];
    }

    public boolean isAuthed() {
        return authed;
    }

    public int getVolume() {
        return volume;
    }

    public int getEq() {
        return eq;
    }

    public int getMode() {
        return mode;
    }

    public int[] getClock() {
        return clock.clone();
    }

    public int getAlarmCount() {
        return alarms.size();
    }

    /** index, hour, minute, repeat mode, open (1 or 0) of the alarm at that place. */
    public int[] getAlarm(int position) {
        return alarms.get(position).clone();
    }

    public String getCalledNumber() {
        return calledNumber;
    }

    public String getLicenseSent() {
        return licenseSent;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** The services the device offers over GATT, new for each connection. */
    List<BluetoothGattService> gattServices() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service(SERVICE, new UUID[]{WRITE, WRITE_AUTH}, new UUID[]{NOTIFY, NOTIFY_AUTH, NOTIFY_SPEEX}));
        services.add(service(SpeakerUpdate.SERVICE, new UUID[]{SpeakerUpdate.WRITE}, new UUID[]{SpeakerUpdate.NOTIFY}));
        BluetoothGattService uart = service(TiUartSensor.UART_SERVICE, new UUID[0], new UUID[]{TiUartSensor.UART_DATA});
        uart.getCharacteristic(TiUartSensor.UART_DATA).setValue(new byte[0]);
        services.add(uart);
        return services;
    }

    static BluetoothGattService service(UUID uuid, UUID[] writes, UUID[] notifies) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID w : writes) {
            service.addCharacteristic(new BluetoothGattCharacteristic(w,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        for (UUID n : notifies) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(n, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            service.addCharacteristic(c);
        }
        return service;
    }

    /** Lamp frames from the app, which may come in pieces; the lamp answers on the same link. */
    synchronized void onLamp(Link from, byte[] bytes) {
        lampLink = from;
        byte[] all = lampBytes.getOrDefault(from, new byte[0]);
        all = Arrays.copyOf(all, all.length + bytes.length);
        System.arraycopy(bytes, 0, all, all.length - bytes.length, bytes.length);
        int start = 0;
        while (all.length - start >= 3) {
            if (all[start] != 0x55 || all[start + 1] != (byte) 0xAA) {
                start++;
                continue;
            }
            int end = start + (all[start + 2] & 0xFF) + 6;
            if (end > all.length) {
                break;
            }
            List<byte[]> answers = new ArrayList<>();
            lamp.handle(Arrays.copyOfRange(all, start, end), answers);
            for (byte[] answer : answers) {
                from.sendLamp(answer);
            }
            start = end;
        }
        lampBytes.put(from, Arrays.copyOfRange(all, start, all.length));
    }

    /** Someone turns the lamp's motor knob: the lamp reports its new speed to the app. */
    public void turnMotorKnob(final int speed) {
        lampReports(() -> lamp.motorSpeedChanged(speed));
    }

    /** Someone puts another disk (folders: name, then its files) into the chosen source. */
    public void insertDisk(final String[][] folders) {
        lampReports(() -> lamp.diskIn(folders));
    }

    private void lampReports(final java.util.function.Supplier<byte[]> frame) {
        post(() -> {
            synchronized (this) {
                if (lampLink != null) {
                    lampLink.sendLamp(frame.get());
                }
            }
        });
    }

    synchronized void linkDown(Link oldLink) {
        lampBytes.remove(oldLink);
        if (lampLink == oldLink) {
            lampLink = null;
        }
        if (link == oldLink) {
            link = null;
            authed = false;
        }
    }

    /** Bytes the app wrote to a characteristic of the device. */
    synchronized void onGattWrite(Link from, UUID service, UUID characteristic, byte[] value) {
        if (WRITE_AUTH.equals(characteristic)) {
            onAuth(from, value);
        } else if (WRITE.equals(characteristic) && from == link) {
            onRcsp(value);
        } else if (TiUartSensor.UART_DATA.equals(characteristic)) {
            onLamp(from, value);
        } else if (SpeakerUpdate.WRITE.equals(characteristic) && from instanceof ShadowLampSpeakerGatt) {
            update.onWrite((ShadowLampSpeakerGatt) from, value);
        }
    }

    synchronized void onSppFrame(Link from, int type, byte[] raw) {
        if (type == 1) {
            onAuth(from, raw);
        } else if (type == 0 && from == link) {
            onRcsp(raw);
        }
    }

    /**
     * The handshake: the app's random data is answered with its cipher; the app's "pass" is
     * answered with a 17-byte challenge starting with 0; the right answer to it gets "pass". The
     * link that starts a handshake becomes the RCSP link.
     */
    private void onAuth(Link from, byte[] data) {
        if (from != link) {
            link = from;
            authStep = 0;
            authed = false;
            reader.clear();
        }
        if (authStep == 1 && Arrays.equals(PASS, data)) {
            challenge = new byte[17];
            random.nextBytes(challenge);
            challenge[0] = 0;
            authStep = 2;
            link.sendAuth(challenge);
        } else if (authStep == 2) {
            if (Arrays.equals(RcspWire.cipher(challenge), data)) {
                authed = true;
                authStep = 3;
                link.sendAuth(PASS);
            } else {
                authStep = 0;
                link.sendAuth(new byte[]{0x02, 'f', 'a', 'i', 'l'});
            }
        } else if (authStep == 0) {
            authStep = 1;
            link.sendAuth(RcspWire.cipher(data));
        }
    }

    private void onRcsp(byte[] bytes) {
        for (RcspWire.Packet p : reader.feed(bytes)) {
            if (!authed || p.kind != RcspWire.KIND_COMMAND) {
                continue;
            }
            received[p.command[0] & 0xFF]++;
            if (!responding) {
                continue;
            }
            byte[][] answer = handle(p.command, p.data);
            link.sendRcsp(RcspWire.reply(p.sn, answer[0][0] & 0xFF, p.command[0] & 0xFF, answer[1]));
            if (answer.length > 2) {
                link.sendRcsp(RcspWire.command(RcspWire.KIND_DEVICE_COMMAND, 0, answer[2], null));
            }
            if ((p.command[0] & 0xFF) == 0x95 && link instanceof ShadowLampSpeakerGatt) {
                update.open((ShadowLampSpeakerGatt) link);
            }
        }
    }

    /** A device command of its own, such as a mode change. */
    public synchronized void push(byte[] command, byte[] data) {
        if (link != null && authed) {
            link.sendRcsp(RcspWire.command(RcspWire.KIND_DEVICE_COMMAND, 0, command, data));
        }
    }

    private static byte[][] status(int status) {
        return new byte[][]{{(byte) status}, null};
    }

    private static byte[][] data(byte[] data) {
        return new byte[][]{{0}, data};
    }

    /** {status}, reply data, and optionally a device command to push after the reply. */
    byte[][] handle(byte[] command, byte[] data) {
        int op = command[0] & 0xFF;
        switch (op) {
            case 0xA8:
                return data(infoAttributes());
            case 0x96:
                return data(functionInfo());
            case 0x97:
                return data(frame("ALCF", RcspWire.int4(enableConfig)));
            case 0x93:
                return data(license.getBytes());
            case 0x9A:
                licenseSent = data.length > 8 ? new String(data, 8, data.length - 8) : "";
                return status(0);
            case 0x94:
                if (update.installedVersion() != null) {
                    firmwareVersion = update.installedVersion();
                }
                return data(firmwareVersion.getBytes());
            case 0x95:
                return status(0);
            case 0x81:
            case 0x82:
            case 0x83: {
                int step = command.length > 1 ? command[1] : 1;
                volume = op == 0x81 ? volume + step : op == 0x82 ? volume - step : step & 0xFF;
                volume = Math.max(0, Math.min(maxVolume, volume));
                return status(0);
            }
            case 0x88:
                return eq(command);
            case 0x84:
                if (command.length < 2 || command[1] < 0 || command[1] >= modes.size()) {
                    return status(1);
                }
                mode = command[1];
                return new byte[][]{{0}, null, {(byte) 0x84, (byte) mode}};
            case 0x85:
            case 0x90:
                return data(modeAttributes());
            case 0x92:
                return alarm(command, data);
            case 0x99:
                calledNumber = new String(data);
                return status(0);
            default:
                byte[][] answer = media.handle(command, data);
                return answer != null ? answer : status(1);
        }
    }

    private byte[][] eq(byte[] command) {
        int sub = command.length > 1 ? command[1] : -1;
        if (sub == 0 && command.length > 2 && command[2] >= 0 && command[2] < eqValues.size()) {
            eq = command[2];
        } else if (sub == 1 && command.length > 3 && command[2] >= 0 && command[2] < eqValues.size()) {
            eq = command[2];
            int[] values = new int[command.length - 3];
            for (int i = 0; i < values.length; i++) {
                values[i] = command[3 + i];
            }
            eqValues.set(eq, values);
        } else if (sub == 4) {
            eq = (eq + 1) % eqValues.size();
        } else if (sub != 2 && sub != 3) {
            return status(1);
        }
        return status(0);
    }

    private byte[][] alarm(byte[] command, byte[] data) {
        int sub = command.length > 1 ? command[1] : -1;
        if (sub == 0 && command.length >= 9) {
            clock = new int[]{((command[2] & 0xFF) << 8) | (command[3] & 0xFF), command[4], command[5], command[6], command[7], command[8], 0};
            return status(0);
        } else if (sub == 1) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] f = frame("ALMM", new byte[]{(byte) maxAlarms});
            out.write(f, 0, f.length);
            f = frame("ALMN", new byte[]{(byte) alarms.size()});
            out.write(f, 0, f.length);
            for (int i = 0; i < alarms.size(); i++) {
                int[] a = alarms.get(i);
                byte[] body = new byte[36];
                body[0] = (byte) a[0];
                body[1] = (byte) (a[1] | (a[4] == 1 ? 0x80 : 0));
                body[2] = (byte) a[2];
                body[3] = (byte) a[3];
                byte[] name = alarmNames.get(i).getBytes(GBK);
                System.arraycopy(name, 0, body, 4, Math.min(24, name.length));
                f = frame("ALMI", body);
                out.write(f, 0, f.length);
            }
            return data(out.toByteArray());
        } else if (sub == 2 && data.length >= 12 && "ALMI".equals(new String(data, 0, 4))) {
            int index = data[8];
            if (index < 0 || index >= maxAlarms) {
                return status(1);
            }
            int[] a = {index, data[9] & 0x7F, data[10], data[11], (data[9] & 0x80) != 0 ? 1 : 0};
            int end = 12;
            while (end < Math.min(data.length, 12 + 24) && data[end] != 0) {
                end++;
            }
            String name = new String(data, 12, end - 12, GBK);
            int at = find(index);
            if (at >= 0) {
                alarms.set(at, a);
                alarmNames.set(at, name);
            } else {
                int pos = 0;
                while (pos < alarms.size() && alarms.get(pos)[0] < index) {
                    pos++;
                }
                alarms.add(pos, a);
                alarmNames.add(pos, name);
            }
            return status(0);
        } else if (sub == 3 && command.length > 2) {
            int at = find(command[2]);
            if (at < 0) {
                return status(1);
            }
            alarms.remove(at);
            alarmNames.remove(at);
            return status(0);
        }
        return status(1);
    }

    private int find(int index) {
        for (int i = 0; i < alarms.size(); i++) {
            if (alarms.get(i)[0] == index) {
                return i;
            }
        }
        return -1;
    }

    /** A frame as RCSPUtil.getFrameDatas reads it: id(4), length(4), value. */
    static byte[] frame(String id, byte[] value) {
        byte[] f = new byte[8 + value.length];
        System.arraycopy(id.getBytes(), 0, f, 0, 4);
        f[6] = (byte) (value.length >> 8);
        f[7] = (byte) value.length;
        System.arraycopy(value, 0, f, 8, value.length);
        return f;
    }

    private byte[] functionInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] f = frame("PFCF", new byte[]{0, 1, 2, 3});
        out.write(f, 0, f.length);
        f = frame("VERS", functionVersion.getBytes());
        out.write(f, 0, f.length);
        return out.toByteArray();
    }

    /** The device's info: version, modes, volume and EQ. */
    private byte[] infoAttributes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RcspWire.putAttr(out, "VERN", firmwareVersion.getBytes());
        RcspWire.putAttr(out, "MODN", RcspWire.int4(modes.size()));
        RcspWire.putAttr(out, "MODI", String.join("\0", modes).getBytes());
        byte[] rest = modeAttributes();
        out.write(rest, 0, rest.length);
        return out.toByteArray();
    }

    /** The state of the current mode, as the app polls it. */
    byte[] modeAttributes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RcspWire.putAttr(out, "MVOL", RcspWire.int4(maxVolume));
        RcspWire.putAttr(out, "CVOL", RcspWire.int4(volume));
        RcspWire.putAttr(out, "EQCU", RcspWire.int4(eq));
        ByteArrayOutputStream eqs = new ByteArrayOutputStream();
        eqs.write(eqValues.size());
        for (int[] values : eqValues) {
            eqs.write(values.length);
            for (int v : values) {
                eqs.write(v);
            }
        }
        RcspWire.putAttr(out, "EQSL", RcspWire.int4(eqValues.size()));
        RcspWire.putAttr(out, "EQVL", eqs.toByteArray());
        media.attributes(out);
        return out.toByteArray();
    }
}
