package com.fennolor.cloudcrafter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;

import com.fennolor.bluetooth.ble.service.BleService;

/**
 * The launcher: the device list above the bottom tabs, with the USB, SD and media screens a tap
 * away. It loads the saved settings first, feeds the scan's lamps to the list, and reads the
 * lamp's link state and reports.
 */
public class ActivityMainmenu1 extends ActionBarActivity implements FragmentHome.OnTabClickListener,
		FragmentLamp.LightNameOnClickListener {

	/**
	 * 电机速度状态
	 */
	public interface MotorSpeedStatus {
		void status(int status);
	}

	private static MotorSpeedStatus motorSpeedStatus;

	public static void setMotorSpeedStatus(MotorSpeedStatus status) {
		motorSpeedStatus = status;
	}

	private SmartBT app;
	private FragmentBLE fragmentBLE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SmartBT) getApplicationContext();
		app.loadParameters();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		app.width = dm.widthPixels;
		app.height = dm.heightPixels;
		setContentView(R.layout.activity_mainmenu1);

		app.mScanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
				found(result.getDevice(), name);
			}
		};
		app.mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				found(device, device.getName());
			}
		};

		if (savedInstanceState == null) {
			fragmentBLE = new FragmentBLE();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_ble, fragmentBLE)
					.add(R.id.fragment_home, new FragmentHome()).commit();
		} else {
			fragmentBLE = (FragmentBLE) getSupportFragmentManager().findFragmentById(R.id.fragment_ble);
		}

		findViewById(R.id.btn_usb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.is_usb = true;
				startActivity(new Intent(ActivityMainmenu1.this, ActivityUSB_SD_Play.class));
			}
		});
		findViewById(R.id.btn_sd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.is_usb = false;
				startActivity(new Intent(ActivityMainmenu1.this, ActivityUSB_SD_Play.class));
			}
		});
		findViewById(R.id.btn_media).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityMainmenu1.this, Activity_mp5.class));
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction(BleService.ACTION_GATT_CONNECTED);
		filter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BleService.ACTION_GATT_DISCONNECTED);
		filter.addAction(BleService.ACTION_DATA_AVAILABLE);
		registerReceiver(receiver, filter);
	}

	/**
	 * A lamp the scan found: the list takes each address once, under the name saved for it if
	 * any, and its advertised name is kept.
	 */
	private void found(final BluetoothDevice device, final String name) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				app.addDeviceandblename(device, name);
				fragmentBLE.addDevice1(device, app.getBleDeviceName(device), 0, null, false);
			}
		});
	}

	/**
	 * The list checks a row by the device object it holds, so the row's own object is looked up.
	 * Only the linked lamp's row stays checked.
	 */
	private void checkRow(boolean check) {
		ListView list = (ListView) findViewById(R.id.lv_devices);
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			BluetoothDevice device = (BluetoothDevice) list.getAdapter().getItem(i);
			fragmentBLE.setDeviceCheck(device, check && device.getAddress().equals(app.lastAddress));
		}
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BleService.ACTION_GATT_CONNECTED.equals(action) || BleService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				app.gattDiscovered = true;
				checkRow(true);
			} else if (BleService.ACTION_GATT_DISCONNECTED.equals(action)) {
				app.gattDiscovered = false;
				checkRow(false);
			} else if (BleService.ACTION_DATA_AVAILABLE.equals(action)) {
				byte[] frame = intent.getByteArrayExtra(BleService.EXTRA_DATA);
				if (!app.checkBytes(frame)) {
					return;
				}
				int cmd = BytesUtils.byteToShort(frame, 3) & 0xFFFF;
				if (cmd == SmartBTCommand.SLAVE_SET_MOTOR_SPEED && frame.length > 6) {
					app.motor_speed_status = frame[5] & 0xFF;
					if (motorSpeedStatus != null) {
						motorSpeedStatus.status(app.motor_speed_status);
					}
				} else if (cmd == SmartBTCommand.SLAVE_GET_SLEEP && frame.length > 6) {
					// The lamp reports the sleep step; the app keeps minutes.
					app.sleep = (frame[5] & 0xFF) * 30;
				}
			}
		}
	};

	/**
	 * The timer tab (4) asks the lamp for its sleep step, which the tab shows a second later.
	 */
	@Override
	public void OnTabClick(int i) {
		if (i == 4) {
			app.commandsendBytes(new byte[] { (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_SLEEP),
					(byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_SLEEP) });
		}
	}

	@Override
	public void LightNameOnClick() {
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		app.saveParameters();
		super.onDestroy();
	}
}
