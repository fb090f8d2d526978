/*
 * Sets up the phone side of the RCSP link without any screens. The constructor enables the adapter
 * and installs the API keys. It then starts a CloudServer, builds HttpClient on that server's
 * Retrofit, and only after that creates the JL_BluetoothRcsp singleton. The registered callback
 * turns each event into a short string in events, or keeps the latest alarm list, config info or
 * licence error. connect blocks on those strings, and close stops the server.
 */
package testutil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.jieli.bluetooth.bean.AlarmBean;
import com.jieli.bluetooth.bean.ConfigInfo;
import com.jieli.bluetooth.bean.JLError;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.jl_http.HttpClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.CloudServer;
import standin.LampSpeaker;

/**
 * The phone side of the chip link for tests: Bluetooth on, the cloud stand-in known to the cloud
 * client, a fresh JL_BluetoothRcsp as the app gets it, and every event it reports, in order.
 */
public final class Rcsp {
    /**
     * Synchronized because callbacks append while the test thread reads.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public final List<List<AlarmBean>> alarmLists = Collections.synchronizedList(new ArrayList<List<AlarmBean>>());
    public final JL_BluetoothRcsp rcsp;
    public final BluetoothDevice ble;
    public final BluetoothDevice classic;
    /**
     * Only the last value reported is kept; earlier ones are overwritten.
     */
    public ConfigInfo configInfo;
    public JLError licenseError;
    private final CloudServer cloud;

    public Rcsp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        ApiKeys.install();
        cloud = new CloudServer(ApiKeys.key(), ApiKeys.secret());
        HttpClient.newInstance(context, cloud.retrofit(), null);
        rcsp = JL_BluetoothRcsp.instantiate(context);
        ble = adapter.getRemoteDevice(LampSpeaker.BLE_ADDRESS);
        classic = adapter.getRemoteDevice(LampSpeaker.CLASSIC_ADDRESS);
        rcsp.registerBluetoothCallback(new JL_BluetoothRcspCallback() {
            @Override
            public void onConnection(BluetoothDevice device, int status) {
                events.add("connection " + status);
            }

            @Override
            public void onCurrentVolumeCallback(int iCurrent) {
                events.add("volume " + iCurrent);
            }

            @Override
            public void onCurrentEQCallback(int iCurrent) {
                events.add("eq " + iCurrent);
            }

            @Override
            public void onDeviceModeListCallback(List<String> modeList) {
                events.add("modes " + modeList.size());
            }

            @Override
            public boolean onDeviceCommand(byte[] command, byte[] data) {
                // Only the command's first byte is recorded, as unsigned, so 0x84 reads "command
                // 132".
                events.add("command " + (command[0] & 0xFF));
                // Returns false for every command.
                return false;
            }

            @Override
            public void onAlarmListCallback(List<AlarmBean> list) {
                alarmLists.add(list);
            }

            @Override
            public void onConfigInfoCallback(ConfigInfo info) {
                configInfo = info;
            }

            @Override
            public void onFunEnableConfigCallback(int status) {
                events.add("enable " + Integer.toHexString(status));
            }

            @Override
            public void onDeviceLicenseCallback(String license) {
                events.add("license " + license);
            }

            @Override
            public void onDeviceLicenseErrorCallback(JLError error) {
                licenseError = error;
            }
        });
    }

    public void connect(BluetoothDevice device) {
        rcsp.connectToDevice(device);
        try {
            // The speaker counts as connected only after status 0 and the enable-config report
            // have both arrived.
            Await.until("the speaker connected", () -> events.contains("connection 0") && events.contains("enable 6f"));
        } catch (AssertionError e) {
            // On timeout, the events heard so far are added to the message to show how far the
            // link got.
            throw new AssertionError(e.getMessage() + " " + events);
        }
    }

    /**
     * Only the server is stopped here; the HttpClient and rcsp instances are left as they are.
     */
    public void close() {
        cloud.stop();
    }

    /** A respond that records what it hears as "ret data", or the data's length. */
    public static final class Respond extends JL_BluetoothRcspRespond {
        public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onRespond(int ret, int data) {
            heard.add(ret + " " + data);
        }

        @Override
        public void onRespond(byte[] data) {
            // Bytes are turned into text with the platform's default charset.
            heard.add(new String(data));
        }
    }
}
