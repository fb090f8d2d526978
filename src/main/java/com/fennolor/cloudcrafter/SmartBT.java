/*
 * Application subclass that holds app-wide Bluetooth state for a controlled device. onCreate
 * stores the static context, and init creates the JL RCSP SDK instance and the SPP service and
 * registers the SDK callback. SDK events then drive the connection flow through
 * connectToBleDevice, startConnectByBreProfiles, connectionSuccessed and connectionFailed, which
 * share the connectTimes retry counter and the target address held in Address. Commands are framed
 * by commandsendBytes and checked by checkBytes; they travel over BLE through the bound BleService
 * or over SPP. Name, alarm and light lists stay null until loadParameters runs, and saveParameters
 * writes them back as Gson JSON.
 */
package com.fennolor.cloudcrafter;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.fennolor.bluetooth.ble.sensor.TiUartSensor;
import com.fennolor.bluetooth.ble.service.BleScanner;
import com.fennolor.bluetooth.ble.service.BleService;
import com.fennolor.bluetooth.spp.SPPConnectorService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.howfun.music.control.IMusicService;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class SmartBT extends Application {
	public static final String TAG = "SmartBT";
	public static final boolean DBG = true;
	/**
	 * Assigned in onCreate, so getContext returns null before the Application is created.
	 */
	private static Context context;

	/**
	 * APP ID
	 **/
	public static final int mAppId = 1;

	/**
	 * 通知设备蓝牙连接状态
	 **/
	public static final int CMD_NOTIFY_DEVICE_BT_CONNECT_STATE = 0xA5;

	/**
	 * Created in init; nearly every method here dereferences it, so init must run first.
	 */
	private JL_BluetoothRcsp mJl_bluetoothRcsp;

	/*
	 * 内部使用变量
	 */
	private boolean isRequestUuid = false;
	/**
	 * Retry counter for BLE attempts. connectToBleDevice sets it to 3, and on each
	 * CONNECTION_FAILED connectionFailed retries and decrements it: 3→2→1→0, and the next failure
	 * is reported. Zero also marks a working link, so a later disconnect counts as a dropped
	 * connection rather than a failed attempt.
	 */
	private int connectTimes = 0;
	/**
	 * Notified only after the retries are used up, right after onConnectFailed.
	 */
	private OnConnectedFailedListener connectedFailedListener;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before init so SDK setup can already reach the context.
		context = getApplicationContext();
		init();
	}

	public interface OnConnectedFailedListener {
		public void onFailed();
	}

	public void setOnConnectedFailedListener(OnConnectedFailedListener listener) {
		connectedFailedListener = listener;
	}

	// 连接成功
	protected void onConnected(BluetoothDevice device) {
		// Reached from connectionSuccessed after the scan has stopped and the retry counter is
		// reset.
		Toast.makeText(getApplicationContext(), "蓝牙设备连接成功", Toast.LENGTH_SHORT).show();
	}

	// 连接失败
	protected void onConnectFailed(BluetoothDevice device) {
		// Reached only when connectTimes is already zero, before the failure listener runs.
		Toast.makeText(getApplicationContext(), "蓝牙连接失败", Toast.LENGTH_SHORT).show();
	}

	// 设备连接断开
	protected void onDisconnected(BluetoothDevice device) {
		// Reached for a lost working link, before any automatic reconnect.
		Toast.makeText(getApplicationContext(), "蓝牙设备连接已断开", Toast.LENGTH_SHORT)
				.show();
	}

	/*
	 * 回调监听，主要用于蓝牙状态以改变
	 */
	private JL_BluetoothRcspCallback mJl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {

		@Override
		public void onConnection(BluetoothDevice device, int status) {
			super.onConnection(device, status);
			if (device != null) {
				// CONNECTION_OK is success, CONNECTION_FAILED a failed attempt, and
				// CONNECTION_DISCONNECT counts only while no BLE device is connected. connectTimes
				// tells a failed attempt (non-zero) from a dropped working link (zero).
				if (status == JL_BluetoothRcsp.CONNECTION_OK) {
					connectionSuccessed(device);
				} else if (mJl_bluetoothRcsp.getConnectedDevice() == null
						&& status == JL_BluetoothRcsp.CONNECTION_DISCONNECT) {
					
					// A cancelled attempt takes this flag back to false and clears the counter,
					// with no failure report and no reconnect.
					if (cancelConnect)
					{
						cancelConnect = false;
						connectTimes = 0;
					}
					else if (connectTimes != 0) {
						// At 1 the counter drops to 0 so connectionFailed reports the failure; at
						// 2 or 3 connectionFailed retries instead.
						if (connectTimes == 1) {
							connectTimes--;
						}
						connectionFailed(device);
					} else {
						// A dropped working link is reconnected only when a target address is
						// stored (Address defaults to "") and the adapter is on.
						connectTimes = 0;
						String currentDeviceAddress = getAddress();
						onDisconnected(device);
						if (!TextUtils.isEmpty(currentDeviceAddress)
								&& mJl_bluetoothRcsp.isEnabled()) {
							connectToBleDevice(device);
						}
					}
				} else if (status == JL_BluetoothRcsp.CONNECTION_FAILED) {
					connectionFailed(device);
				}
			}

		};

		@Override
		public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
			super.onDiscovery(device, scanRecord);
			onDiscoveryed(device);
		}

		@Override
		public void onDiscoveryStatus(boolean bBle, boolean bStart) {
			super.onDiscoveryStatus(bBle, bStart);
			// A BLE discovery start begins the SDK scan, whose results come back through
			// onDiscovery.
			if (bBle && bStart) {
				mJl_bluetoothRcsp.startScan();
			}
		}

		@Override
		public void onA2dpStatus(BluetoothDevice device, int status) {
			super.onA2dpStatus(device, status);
			// A connected classic audio profile is the trigger for opening the matching BLE link.
			if (status == BluetoothProfile.STATE_CONNECTED) {
				connectBleWhenBreConnected(device);
			}
		}

		@Override
		public void onHfpStatus(BluetoothDevice device, int status) {
			super.onHfpStatus(device, status);
			if (status == BluetoothProfile.STATE_CONNECTED) {
				connectBleWhenBreConnected(device);
			}
		}

		@Override
		public void onBondStatus(BluetoothDevice device, int status) {
			super.onBondStatus(device, status);
			// Bonding that startConnectByBreProfiles started with pair() finishes here and goes
			// back into that method to connect profiles.
			if (BluetoothDevice.BOND_BONDED == status) {
				startConnectByBreProfiles(device);
			}
		}

		@Override
		public void onDeviceUuidsDiscovery(BluetoothDevice device,
				ParcelUuid[] uuids) {
			super.onDeviceUuidsDiscovery(device, uuids);
			// Acts only on UUIDs that startConnectByBreProfiles asked for, and clears the flag so
			// later UUID events are ignored. Unlike that method, it connects only one profile,
			// preferring HFP over A2DP.
			if (isRequestUuid) {
				isRequestUuid = false;
				if (device != null
						&& !mJl_bluetoothRcsp.isConnectedByProfile(device)) {
					if (mJl_bluetoothRcsp.deviceHasHfp(device)) {
						mJl_bluetoothRcsp.connectByHfp(device);
					} else if (mJl_bluetoothRcsp.deviceHasA2dp(device)) {
						mJl_bluetoothRcsp.connectByA2dp(device);
					}
				}
			}
		}

		@Override
		public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
			super.onAdapterStatus(bEnabled, bHasBle);
			// With the adapter off it shows a notice; turning it back on restarts the SDK scan.
			if (!bEnabled) {
				Toast.makeText(getApplicationContext(), "蓝牙设备已关闭",
						Toast.LENGTH_SHORT).show();
			} else {
				mJl_bluetoothRcsp.startScan();
			}
		}

		@Override
		public boolean onDeviceCommand(byte[] command, byte[] data) {
			boolean isFindCmd = false;
			// An empty command or the absence of a connected device returns false without passing
			// the command to super.
			if (command.length < 1) {
				return isFindCmd;
			}
			BluetoothDevice device = mJl_bluetoothRcsp.getConnectedDevice();
			if (device == null) {
				return isFindCmd;
			}
			// Either way the command is still passed to super, and super's result is returned.
			if ((command[0] & 0xff) == CMD_NOTIFY_DEVICE_BT_CONNECT_STATE) {
				// The byte is masked because Java bytes are signed: 0xA5 read as a byte is -91,
				// and & 0xff turns it back into 165. The connected BLE address is turned into its
				// classic counterpart, and the classic profiles are connected to it.
				String btAddress = mJl_bluetoothRcsp
						.exchangeBluetoothAddress(mJl_bluetoothRcsp
								.getConnectedDevice().getAddress());
				startConnectByBreProfiles(mJl_bluetoothRcsp
						.getRemoteDevice(btAddress));
			} else if (command[0] == JL_BluetoothRcsp.JL_COMMAND_MODE_SET) {
				mJl_bluetoothRcsp.syncTime(null);
			}
			isFindCmd = super.onDeviceCommand(command, data);
			return isFindCmd;
		}

		@Override
		public void onDeviceOnlineStateChange(byte deviceIndex, boolean isOnline) {
			super.onDeviceOnlineStateChange(deviceIndex, isOnline);
		}

		@Override
		public void onDeviceVoiceCallback(byte[] data) {
			super.onDeviceVoiceCallback(data);
		}

		@Override
		public void onDeviceLicenseCallback(String license) {
			super.onDeviceLicenseCallback(license);
		}
	};

	/*
	 * 初始化JL 蓝牙SDK
	 */
	public void init() {
		// Order matters: the SDK instance must exist before the callback is registered. The SPP
		// service is built here so that sendBytes and connectSPP have an instance.
		mJl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(this);
		mJl_bluetoothRcsp.setLogStatus(0);
		mSPPControlService = new SPPConnectorService(this);

		/**
		 * 设置回调
		 * */
		mJl_bluetoothRcsp
				.registerBluetoothCallback(mJl_bluetoothRcspCallback);

		/**
		 * 注册闹钟监听
		 */
		JL_AlramManager.getInstance().init(mJl_bluetoothRcsp);
	}

	/*
	 * 经典蓝牙连接成功之后开始连接BLE
	 */
	protected void connectBleWhenBreConnected(BluetoothDevice breDevice) {
		// A BLE link is opened only when none is connected, the adapter is on, and the BLE address
		// derived from the classic device equals the stored target. With Address left at ""
		// nothing matches, so nothing connects.
		String currentDeviceAddress = getAddress();
		if (mJl_bluetoothRcsp.getConnectedDevice() == null
				&& breDevice != null && mJl_bluetoothRcsp.isEnabled()) {
			BluetoothDevice bleDevice = mJl_bluetoothRcsp
					.getRemoteDevice(mJl_bluetoothRcsp
							.exchangeBluetoothAddress(breDevice.getAddress()));
			if (bleDevice != null
					&& bleDevice.getAddress().equals(currentDeviceAddress)) {
				connectToBleDevice(bleDevice);
			}
		}
	}

	/*
	 * 连接BLE设备
	 */
	public void connectToBleDevice(BluetoothDevice device) {
		// A null device is ignored.
		if (device == null) {
			return;
		}
		// If the SDK is not already connecting to this device, the counter resets and a new
		// attempt starts. While an attempt is running the counter stays non-zero and this call
		// does nothing.
		if (!mJl_bluetoothRcsp.isConnectingDevice(device)) {
			connectTimes = 0;
		}
		/*
		 * 当前没有连接成功的设备
		 * */
		if (connectTimes == 0) {
			// The current BLE link is dropped before a new one is opened.
			if (mJl_bluetoothRcsp.getConnectedDevice() != null) {
				mJl_bluetoothRcsp.disconnectFromDevice(mJl_bluetoothRcsp
						.getConnectedDevice());
			}

			// 断开其他设备的经典蓝牙连接
			if (mJl_bluetoothRcsp.getDevicesConnectedByProfile() != null) {
				// Classic profile links of other devices are dropped, matched through their
				// exchanged BLE address. A null entry or an empty address ends the method without
				// starting a connection.
				for (BluetoothDevice b : mJl_bluetoothRcsp
						.getDevicesConnectedByProfile()) {
					if (b == null) {
						return;
					}
					String breAddress = b.getAddress();
					if (!TextUtils.isEmpty(breAddress)) {
						if (!device.getAddress().equals(
								mJl_bluetoothRcsp
										.exchangeBluetoothAddress(breAddress))) {
							mJl_bluetoothRcsp.disconnectFromProfiles(b);
						}
					} else {
						return;
					}

				}
			}
			// Allows the three retries counted down by connectionFailed.
			connectTimes = 3;
			mJl_bluetoothRcsp.connectToDevice(device);

		}
	}

	/*
	 * 通过经典蓝牙协议(HFP/A2DP)连接设备
	 */
	public void startConnectByBreProfiles(BluetoothDevice breDevice) {
		// A BLE device is swapped for its classic counterpart, since pairing and profiles work on
		// the classic address.
		if (JL_BluetoothRcsp.isBleDevice(breDevice)) {
			String breAddress = mJl_bluetoothRcsp
					.exchangeBluetoothAddress(breDevice.getAddress());
			breDevice = mJl_bluetoothRcsp.getRemoteDevice(breAddress);
			Log.i(TAG, "startConnectByBreProfiles  111");
		}
		// An unpaired device is paired first; onBondStatus calls back into this method once
		// bonded.
		if (!mJl_bluetoothRcsp.isPaired(breDevice)) {
			// 先配对
			mJl_bluetoothRcsp.pair(breDevice);
			Log.i(TAG, "startConnectByBreProfiles  222");
		} else {
			/*
			 * 已经配对，需要获取UUIDS,因为后续连接服务需要得到UUID进行连接
			 * UUID无效时重新获取。
			 */
			if (breDevice.getUuids() == null) {
				isRequestUuid = true;
				breDevice.fetchUuidsWithSdp();
				Log.i(TAG, "startConnectByBreProfiles  333");
			} else {
				isRequestUuid = false;
				// Both HFP and A2DP are tried when present. If neither is found, the UUIDs are
				// fetched again in case the cached ones are stale.
				if (mJl_bluetoothRcsp.deviceHasHfp(breDevice)) {
					mJl_bluetoothRcsp.connectByHfp(breDevice);
					Log.i(TAG, "startConnectByBreProfiles  444");
				}
				if (mJl_bluetoothRcsp.deviceHasA2dp(breDevice)) {
					mJl_bluetoothRcsp.connectByA2dp(breDevice);
					Log.i(TAG, "startConnectByBreProfiles  555");
				}
				if (!mJl_bluetoothRcsp.deviceHasHfp(breDevice)
						&& !mJl_bluetoothRcsp.deviceHasA2dp(breDevice)) {
					isRequestUuid = true;
					breDevice.fetchUuidsWithSdp();
					Log.i(TAG, "startConnectByBreProfiles  666");
				}
			}
		}
	}

	/**
	 * Only an LE-type device whose address equals the stored target is acted on; the scan is
	 * stopped before connecting.
	 */
	protected void onDiscoveryed(BluetoothDevice device) {
		String currentDeviceAddress = getAddress();
		if (device.getAddress().equals(currentDeviceAddress)) {
			if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
				mJl_bluetoothRcsp.stopScan();
				connectToBleDevice(device);
			}
		}
	}

	/**
	 * Resetting the counter makes a later disconnect count as a dropped link; the result of the
	 * address exchange is discarded.
	 */
	private void connectionSuccessed(BluetoothDevice device) {
		mJl_bluetoothRcsp.stopScan();
		mJl_bluetoothRcsp.exchangeBluetoothAddress(device.getAddress());
		connectTimes = 0;
		onConnected(device);

	}

	/**
	 * At zero the failure is reported; otherwise the same device is tried again and one retry is
	 * used up.
	 */
	private void connectionFailed(BluetoothDevice device) {
		if (connectTimes == 0) {
			onConnectFailed(device);
			if (connectedFailedListener != null) {
				connectedFailedListener.onFailed();
			}
		} else {
			mJl_bluetoothRcsp.connectToDevice(device);
			connectTimes--;
		}
	}

	/**
	 * Read and cleared in onConnection to tell a cancelled attempt apart.
	 */
	private boolean cancelConnect = false;
	public Intent a2dp_service;

	/**
	 * Key names offered to callers through getters; loadParameters and saveParameters use their
	 * own literal keys.
	 */
	private final String LastAddrKey = "LastDeviceAddress";
	private final String LastModeKey = "LastMode";
	private final String LastSpeedKey = "LastSpeed";
	private final String LastLuminKey = "LastLumin";
	private final String LastRepeatKey = "LastRepeat";
	private final String LastPlayKey = "LastPlay";
	private final String LastMusicRepeatKey = "LastMusicRepeat";
	private final String LastMusicShuffleKey = "LastMusicShuffle";

	/**
	 * Target device address used by onDiscoveryed, connectBleWhenBreConnected and reconnects; ""
	 * means no target.
	 */
	private String Address = "";
	private String DeviceName;
	private String LastConnectAddress = "";
	public boolean isSPPConnected;
	public IMusicService mService = null;

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getLastConnectAddress() {
		return LastConnectAddress;
	}

	public void setLastConnectAddress(String lastConnectAddress) {
		LastConnectAddress = lastConnectAddress;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public void setDeviceName(String deviceName) {
		DeviceName = deviceName;
	}

	public String getLastAddrKey() {
		return LastAddrKey;
	}

	public String getLastModeKey() {
		return LastModeKey;
	}

	public String getLastSpeedKey() {
		return LastSpeedKey;
	}

	public String getLastLuminKey() {
		return LastLuminKey;
	}

	public String getLastRepeatKey() {
		return LastRepeatKey;
	}

	public String getLastPlayKey() {
		return LastPlayKey;
	}

	public String getLastMusicRepeatKey() {
		return LastMusicRepeatKey;
	}

	public String getLastMusicShuffleKey() {
		return LastMusicShuffleKey;
	}

	public String getLastPlayListKey() {
		return LastPlayListKey;
	}

	private final String LastPlayListKey = "LastPlayListKey";

	/**
	 * Set by createBond and connectSPP before they try, even if the attempt fails.
	 */
	public String connectingAddress;

	public HashMap<String, String> btNameList;
	public WebView webview;

	// 默认亮度、均衡器与音量
	public int bright = 120;
	public int eq_80hz = 50;
	public int eq_200hz = 50;
	public int eq_500hz = 50;
	public int eq_2khz = 50;
	public int eq_8khz = 50;
	public int vol = 32;

	/**
	 * Calls BluetoothDevice.createBond through reflection and unboxes its Boolean result.
	 * Reflection and invocation errors go to the caller.
	 */
	public boolean createBond(BluetoothDevice btDevice) throws Exception {
		connectingAddress = btDevice.getAddress();
		Method createBondMethod = btDevice.getClass().getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * Exceptions from the SPP connect are swallowed, so the caller gets no failure signal here.
	 */
	public void connectSPP(BluetoothDevice device) {
		connectingAddress = device.getAddress();
		try {
			mSPPControlService.connect(device);
		} catch (Exception e) {
		}
	}

	/**
	 * A name saved in btNameList takes priority over the system name; loadParameters must have
	 * run, or btNameList is null.
	 */
	public String getDeviceName(BluetoothDevice bd) {
		String ret = btNameList.get(bd.getAddress());
		if (ret == null) {
			ret = bd.getName();
		}
		return ret;
	}

	public String getBleDeviceName(BluetoothDevice device) {
		String deviceName = null;

		// bleDevicesAddress and blenamelist are parallel lists that share an index. This returns
		// null when the address is not listed.
		for (int i = 0; i < bleDevicesAddress.size(); i++) {
			if (device.getAddress().equals(bleDevicesAddress.get(i))) {
				deviceName = blenamelist.get(i);
				Log.i("info", "leDevices  ok==" + i + deviceName);
				break;
			}
		}
		return deviceName;
	}

	public ArrayList<String> bleDevicesAddress;
	public ArrayList<String> blenamelist = null;

	/**
	 * Duplicate addresses are skipped so the two parallel lists keep the same index. Each new
	 * entry saves all parameters at once.
	 */
	public void addDeviceandblename(BluetoothDevice device, String name) {
		if (!bleDevicesAddress.contains(device.getAddress())) {
			bleDevicesAddress.add(device.getAddress());
			blenamelist.add(name);
			Log.i("info", "add name==" + name);
			saveParameters();

		}
	}

	/**
	 * Clears only on API 26 and above; on older systems it does nothing. Nothing is saved until
	 * saveParameters runs.
	 */
	public void blenameclear() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			bleDevicesAddress.clear();
			blenamelist.clear();
		}
	}

	/**
	 * Parallel alarm lists; loadParameters defaults them to 12 entries each.
	 */
	public ArrayList<String> alarmTimeStr;
	public ArrayList<Boolean> alarmOn;
	public ArrayList<String> lightNameList;
	public ImageButton localMusicBtn;
	public ImageButton baiduMusiBtn;

	public int sleep;
	public int music_type = 60;
	public boolean is_usb = true;

	public GridView gridView;
	public String lastAddress;
	public BluetoothAdapter mBtAdapter;
	public SPPConnectorService mSPPControlService = null;

	/**
	 * True only when the device has the BLE feature and runs API 19 or later; commandsendBytes
	 * uses it to choose the transport.
	 */
	public boolean isBLE() {
		return getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * SPP transport, used by commandsendBytes when isBLE is false.
	 */
	private void sendBytes(byte[] byteArray) {
		if (mSPPControlService != null
				&& mSPPControlService.getState() == SPPConnectorService.STATE_CONNECTED) {
			// Bytes are written only when the SPP service is connected and the array is not
			// empty.
			if (byteArray.length > 0) {
				mSPPControlService.write(byteArray);
			}
		}
	}

	/**
	 * BLE transport: the frame goes into the shared UartSensor and is pushed through the bound
	 * service. This needs the service to be bound and gattDiscovered to be true.
	 */
	private void sendBytesBLE(byte[] byteArray) {
		if (bleService != null && gattDiscovered == true) {
			Log.i(TAG, "send: " + BytesUtils.BytesToString(byteArray));
			this.UartSensor.setData(byteArray);
			this.bleService.updateSensor(this.UartSensor);
		}
	}

	/**
	 * Reads back through the same UartSensor; commandsendBytes calls it after every send,
	 * whichever transport was used.
	 */
	private void readBytesBLE() {
		if (bleService != null && gattDiscovered == true) {
			this.bleService.readSensor(this.UartSensor);
		}
	}

	public int width = 0, height = 0;
	public BleService bleService = null;
	public boolean gattDiscovered = false;
	public boolean Select_Lamp_uiFlags = false;
	public boolean Lamp_on_off = true;
	public boolean Motor_on_off = true;
	public boolean power_on_off = true;
	public int led_falsh_speed = 0x80;
	public int led_falsh_mode = (byte) 0x00;
	public int motor_speed_status = 0;
	public int led_disp_mode = (byte) 0x3c;

	public BluetoothLeScanner bluetoothLeScanner;
	

	/**
	 * Frame layout: 55 AA, a length byte equal to payload length minus 2, the payload, then a
	 * checksum. The checksum is 256 minus the byte-wrapped sum from the length byte onward.
	 * Example: payload 01 02 03 gives length 01, sum 01+01+02+03 = 7, checksum 256-7 = 249 (F9),
	 * so the frame is 55 AA 01 01 02 03 F9.
	 */
	public void commandsendBytes(byte[] com_buf) {
		byte[] buf = { (byte) 0x55, (byte) 0xaa, (byte) 0x00 };
		byte[] sum = { 0 };

		buf[2] = (byte) ((com_buf.length - 2) & 0xff);
		buf = BytesUtils.appendToByteArray(buf, com_buf);
		for (int i = 2; i < buf.length; i++) {
			sum[0] += buf[i];
		}
		sum[0] = (byte) (256 - sum[0]);
		buf = BytesUtils.appendToByteArray(buf, sum);
		Log.e(TAG, BytesUtils.BytesToString(buf));
		if (isBLE()) {
			sendBytesBLE(buf);
		} else {

			sendBytes(buf);
		}
		readBytesBLE();
	}

	/**
	 * Checks the frame made by commandsendBytes. The shortest frame is 6 bytes, and the length
	 * byte must equal total length minus 6, which equals payload length minus 2. For 55 AA 01 01
	 * 02 03 F9: 7-6 = 1 matches, the sum of bytes 2 to 5 is 7, and 256-7 = F9 matches the last
	 * byte. Any mismatch returns false.
	 */
	public boolean checkBytes(byte[] buf) {
		boolean ret = false;
		byte len;
		byte[] sum = { 0 };

		if (!(buf.length >= (2 + 2 + 1 + 1))) {
			// Length valid is failed.
		} else if (!(buf[0] == (byte) 0x55)) {
			// Head valid is failed.
		} else if (!(buf[1] == (byte) 0xaa)) {
			// Head valid is failed.
		} else if ((len = (byte) ((buf.length - 6) & 0xff)) != buf[2]) {
			// Length valid is failed.
		} else {
			// Checksum valid.
			for (int i = 2; i < (buf.length - 1); i++) {
				sum[0] += buf[i];
			}
			sum[0] = (byte) (256 - sum[0]);
			if (!(sum[0] == buf[buf.length - 1]))
				// Checksum valid is failed.
				;
			else
				ret = true;
		}

		return ret;
	}

	/**
	 * Uses the same API-level split as startScan, so the scanner and callback that started a scan
	 * are the ones stopped.
	 */
	public void stopScan() {
		
		if (android.os.Build.VERSION.SDK_INT >= 21)
		{
			if (bluetoothLeScanner != null)
				bluetoothLeScanner.stopScan(mScanCallback);
		}
		else
		{
		if (scanner != null) {
			scanner.stopScanning();
			scanner = null;
		}
		}
	}
	/**
	 * Not assigned in this class; startScan passes whatever value these fields hold.
	 */
	public BluetoothAdapter.LeScanCallback mLeScanCallback;

	public ScanCallback mScanCallback;
	
	private BleScanner scanner;
	public void startScan() {
		// API 21 and above use BluetoothLeScanner with mScanCallback, which stopScan must pass
		// back. Older systems use one BleScanner that is replaced only when it is not already
		// scanning.
		if (android.os.Build.VERSION.SDK_INT >= 21)
		{
			BluetoothManager bluetoothManager =(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			// The scanner is null while Bluetooth is off.
			if (bluetoothLeScanner != null)
				bluetoothLeScanner.startScan(mScanCallback);
			
		}
		else{
		// An existing BleScanner that is still scanning is kept, so repeated calls do not start a
		// second scan.
		if (scanner == null || scanner.isScanning()==false) {
			scanner = new BleScanner(BluetoothAdapter.getDefaultAdapter(),
					mLeScanCallback);
			scanner.startScanning();
		}
		}
	}

	/**
	 * Shared buffer object that sendBytesBLE writes into and readBytesBLE reads through.
	 */
	public TiUartSensor UartSensor = new TiUartSensor();

	/**
	 * Each list is parsed from its JSON key. Gson returns null for the "" default, which triggers
	 * the fallback: 12 alarms at "12:00", 12 alarm flags off, and 21 light names ("all" plus
	 * lights 1 to 20).
	 */
	public void loadParameters() {

		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(this);
		Type type = new TypeToken<HashMap<String, String>>() {
		}.getType();
		String json = spf.getString("nameList", "");
		btNameList = new Gson().fromJson(json, type);
		if (btNameList == null)
			btNameList = new HashMap<String, String>();

		type = new TypeToken<ArrayList<String>>() {
		}.getType();
		json = spf.getString("blenamelist", "");
		blenamelist = new Gson().fromJson(json, type);
		if (blenamelist == null)
			blenamelist = new ArrayList<String>();

		type = new TypeToken<ArrayList<String>>() {
		}.getType();
		json = spf.getString("bleDevicesAddress", "");
		bleDevicesAddress = new Gson().fromJson(json, type);
		if (bleDevicesAddress == null)
			bleDevicesAddress = new ArrayList<String>();

		type = new TypeToken<ArrayList<String>>() {
		}.getType();
		json = spf.getString("alarmTimeStr", "");
		alarmTimeStr = new Gson().fromJson(json, type);
		if (alarmTimeStr == null) {
			alarmTimeStr = new ArrayList<String>();
			for (int i = 0; i < 12; i++) {
				String time = "12:00";
				alarmTimeStr.add(time);
			}
		}

		type = new TypeToken<ArrayList<Boolean>>() {
		}.getType();
		json = spf.getString("alarmOn", "");
		alarmOn = new Gson().fromJson(json, type);
		if (alarmOn == null) {
			alarmOn = new ArrayList<Boolean>();
			for (int i = 0; i < 12; i++) {
				alarmOn.add(false);
			}
		}

		type = new TypeToken<ArrayList<String>>() {
		}.getType();
		json = spf.getString("lightNameList", "");
		lightNameList = new Gson().fromJson(json, type);
		if (lightNameList == null) {
			lightNameList = new ArrayList<String>();
			lightNameList.add(getString(R.string.all));
			for (int i = 1; i <= 20; i++) {
				String lightName = String.format(getString(R.string.light, i));
				lightNameList.add(lightName);
			}
		}
		lastAddress = spf.getString("lastAddress", "");
	}

	/**
	 * Writes every list and lastAddress back under the keys loadParameters reads, and commits
	 * synchronously.
	 */
	public void saveParameters() {
		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = spf.edit();

		Gson gson = new Gson();
		String json = gson.toJson(btNameList);
		prefsEditor.putString("nameList", json);

		json = gson.toJson(blenamelist);
		prefsEditor.putString("blenamelist", json);

		json = gson.toJson(bleDevicesAddress);
		prefsEditor.putString("bleDevicesAddress", json);

		json = gson.toJson(alarmTimeStr);
		prefsEditor.putString("alarmTimeStr", json);

		json = gson.toJson(alarmOn);
		prefsEditor.putString("alarmOn", json);

		json = gson.toJson(lightNameList);
		prefsEditor.putString("lightNameList", json);
		prefsEditor.putString("lastAddress", lastAddress);

		prefsEditor.commit();
	}

	public ListView fileListView;

	/**
	 * Binding gives a BleService, which connects at once to lastAddress as loaded from
	 * preferences.
	 */
	public final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			bleService = ((BleService.LocalBinder) iBinder).getService();

			if (!bleService.initialize()) {
			}
			// Connects to the last device once the service is bound.
			bleService.connect(lastAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes sendBytesBLE and readBytesBLE skip until the service is
			// bound again.
			bleService = null;
		}
	};

}
