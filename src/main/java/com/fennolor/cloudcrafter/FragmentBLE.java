/*
 * Lists nearby BLE devices and connects to the one tapped, keeping the connection state on the
 * SmartBT application object (bleService, serviceConnection, lastAddress, gattDiscovered,
 * btNameList). A tap unbinds any bound BleService, then either only drops the connection to the
 * current device or records the new address and binds BleService again. The search button removes
 * unchecked rows, starts a scan and stops it 1.5 s later; found devices come in through addDevice
 * and addDevice1. A long tap opens a rename dialog that sends the name as a command. The adapter
 * exists only after onActivityCreated.
 */
package com.fennolor.cloudcrafter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.fennolor.bluetooth.ble.service.BleService;

import java.io.UnsupportedEncodingException;

public class FragmentBLE extends Fragment {

	public static final int BLE_MESSAGE_ADD_DEVICE = 1;
	Animation scanAnim;
	
	OnListItemSelectedListener mListener;
	OnBtnClickListener mcListener;
	private SmartBT app;
	private ListView lv_devices;
	private Button sib_search;
	private ImageView iv_scan;
	private BleDevicesAdapter2 adapter;
	private AlertDialog renameDialog;
	// Set while the rename dialog is in use, so list clicks do not start a connection.
	private boolean name_start = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object is fetched here, before any views exist, because the list and
		// button handlers all read and write its fields.
		app = (SmartBT) getActivity().getApplicationContext();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_devices, null);

		scanAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.scan);
		LinearInterpolator lin = new LinearInterpolator();
		// A linear interpolator keeps the scan animation turning at constant speed.
		scanAnim.setInterpolator(lin);

		lv_devices = (ListView) v.findViewById(R.id.lv_devices);
		lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (!name_start) {
					BluetoothDevice bd = (BluetoothDevice) adapter
							.getItem(arg2);
					Log.i("info", "lastAddress->>" + app.lastAddress);
					Log.i("info", "bd.getAddress().->>" + bd.getAddress());
					// Any bound service is released before either branch, so a tap always ends the
					// current connection first.
					if (app.bleService != null) {
						getActivity().unbindService(app.serviceConnection);
						app.bleService = null;
					}
					// Tapping the device that is already connected only disconnects. The row is
					// unchecked and gattDiscovered is cleared, with no new bind.
					if (app.gattDiscovered
							&& bd.getAddress().equals(app.lastAddress)) {
						setDeviceCheck(bd, false);
						app.gattDiscovered = false;
					} else {
						Log.i("info", "connect other Address>>"
								+ app.lastAddress);
						// The address is recorded and gattDiscovered cleared before binding, so
						// the same-device check above stays false until discovery is flagged
						// again.
						app.lastAddress = bd.getAddress();
						app.gattDiscovered = false;
						final Intent gattServiceIntent = new Intent(
								getActivity().getApplicationContext(),
								BleService.class);
						getActivity().bindService(gattServiceIntent,
								app.serviceConnection, Context.BIND_AUTO_CREATE);
						Toast.makeText(getActivity().getApplicationContext(),
								R.string.connecting, Toast.LENGTH_SHORT).show();
					}

				}

			}
		});
		lv_devices.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (app.bleService != null) {
					// Set only when a service is bound. It is cleared by OK with a non-empty name
					// or by a new search; Cancel leaves it set.
					name_start = true;
					BluetoothDevice bd = (BluetoothDevice) adapter
							.getItem(arg2);
					showReameDialog(bd);
				}
				return false;
			}
		});

		sib_search = (Button) v.findViewById(R.id.sib_search);
		iv_scan = (ImageView) v.findViewById(R.id.iv_scan);
		sib_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Checked rows survive, because the adapter's clear removes only unchecked
				// entries.
				clearList();

				sib_search.setVisibility(View.GONE);
				// The button is hidden and disabled for the whole scan window; the delayed
				// runnable restores both.
				sib_search.setEnabled(false);

				app.startScan();

				name_start = false;
				iv_scan.setVisibility(View.VISIBLE);

				if (null != scanAnim)
					iv_scan.startAnimation(scanAnim);

				// The Handler is created on the UI thread in onClick, so the runnable also runs
				// there and may touch the views.
				Handler mh = new Handler();
				mh.postDelayed(new Runnable() {

					public void run() {
						app.stopScan();

						sib_search.setEnabled(true);

						iv_scan.clearAnimation();
						iv_scan.setVisibility(View.GONE);
						sib_search.setVisibility(View.VISIBLE);
					}
				}, 1500L);

			}

		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created here rather than in onCreateView. addDevice checks for null, but addDevice1,
		// setDeviceCheck and clearList do not.
		adapter = new BleDevicesAdapter2(this.getActivity());
		lv_devices.setAdapter(adapter);

		// On re-entry, the connected device is re-added as checked. It uses the name from
		// getBleDeviceName if there is one, otherwise the btNameList lookup in addDevice.
		if (app.gattDiscovered
				&& BluetoothAdapter
						.checkBluetoothAddress(app.lastAddress)) {

			String deviceName = app.getBleDeviceName(BluetoothAdapter
					.getDefaultAdapter().getRemoteDevice(app.lastAddress));
			if (deviceName != null) {
				addDevice1(BluetoothAdapter.getDefaultAdapter()
						.getRemoteDevice(app.lastAddress), deviceName, 0, null,
						true);
			} else {
				addDevice(BluetoothAdapter.getDefaultAdapter()
						.getRemoteDevice(app.lastAddress), 0, null, true);
			}

		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void clearList() {
		adapter.clear();
		app.blenameclear();
		adapter.notifyDataSetChanged();
	}

	public void clearAll() {
		adapter.clearAll();
		adapter.notifyDataSetChanged();
	}

	public void addDevice(BluetoothDevice device,int rssi, String utc, boolean check){
		
		if (app == null || adapter == null) {
			return;
		}
		// The stored name is looked up by address and may be null; the adapter then falls back to
		// the device's own name.
		adapter.addDevice(device, app.btNameList.get(device.getAddress()),  rssi,
				utc,check);
		adapter.notifyDataSetChanged();
	}
	
	public void addDevice1(BluetoothDevice device,String name, int rssi, String utc, boolean check){
		

		adapter.addDevice(device, name,  rssi,utc,check);
		adapter.notifyDataSetChanged();
	}
	
	
	public void setDeviceCheck(BluetoothDevice device, boolean check){
		adapter.setDeviceCheck(device, check);
		adapter.notifyDataSetChanged();
	}

	public interface OnListItemSelectedListener {
		public void onListItemSelected(BluetoothDevice device);
	}

	public interface OnBtnClickListener {
		public void OnBtnClick();
	}

	private void showReameDialog(BluetoothDevice addr) {
		final EditText rename = new EditText(getActivity());
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

		b.setTitle(R.string.rename)
				.setView(rename)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								// An empty name leaves the dialog open and sends nothing.
								String name = rename.getText().toString();
								if (name.length() > 0) {
									renameDialog.dismiss();

									byte a1 = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SET_BT_NAME);
									byte a2 = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SET_BT_NAME);
									// This buffer is replaced by getBytes; it only remains if the
									// encoding is missing.
									byte[] a = new byte[name.length() * 2];
									try {
										a = name.getBytes("UTF-16BE");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									// Example: "Lamp" gives 8 UTF-16BE bytes, so b has 10 bytes:
									// the two command bytes, then 00 4C 00 61 00 6D 00 70. The
									// loop copies length*2 bytes because UTF-16BE writes two bytes
									// per char.
									byte[] b = new byte[a.length+2];
									b[0]=a1;
									b[1]=a2;
									for (int i = 0; i < name.length() * 2; i++) {
										b[i+2]=a[i];
									}
									name_start = false;
									app.commandsendBytes(b);
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								renameDialog.dismiss();
							}
						});

		// The dialog is kept in a field so that both button handlers can dismiss it.
		renameDialog = b.show();
	}
}
