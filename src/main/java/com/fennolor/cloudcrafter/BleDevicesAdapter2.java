/*
 * Keeps the Bluetooth devices shown in a ListView, each wrapped in a DeviceBean that adds a
 * display name, a check flag and a scan string. renameDevice and addDevice append a device only
 * when no stored entry has the same address, then refresh the list; an entry already present keeps
 * its old values. setDeviceCheck sets the flag on the entry holding that exact device object, and
 * clear drops every unchecked entry. Neither of those, nor clearAll, refreshes the list, so
 * callers call notifyDataSetChanged afterwards. getView draws each row with a name and a check
 * icon.
 */
package com.fennolor.cloudcrafter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BleDevicesAdapter2 extends BaseAdapter {
	/**
	 * Insertion order is display order; ListView positions index straight into this list in
	 * getItem, getDevice and getView.
	 */
	private final ArrayList<DeviceBean> leDevices;
	private final LayoutInflater inflater;

	private static class ViewHolder {
		TextView deviceName;
		ImageView checkIcon;
	}

	public BleDevicesAdapter2(Context context) {
		super();
		leDevices = new ArrayList<DeviceBean>();
		inflater = LayoutInflater.from(context);
	}
	
	public void renameDevice(BluetoothDevice device ,String name) {
		 
		    // An empty list skips the scan and appends at once. Example: with one entry for
		    // address A, a second call for A changes nothing, while a call for B appends B at
		    // index 1.
		    if (leDevices.size() > 0 ) {
		    	 boolean isSame = false;
		    	 for (int i = 0; i < leDevices.size(); i++){
		    		 DeviceBean exitDevice = (DeviceBean) leDevices.get(i);
		    		 // Duplicates are matched by address string, so two BluetoothDevice objects
		    		 // for the same hardware count as one entry.
		    		 if (exitDevice.device.getAddress().equals(device.getAddress())) {
		    			 isSame = true;
		    			 break;
		    		 }
		    	 }
		    	 if (!isSame) {
		    		DeviceBean deviceBean = new DeviceBean();
		 		    leDevices.add(deviceBean);
		 		    deviceBean.device = device;	
		 		    deviceBean.rename = name;
		    	 }
		    } else {
		    	DeviceBean deviceBean = new DeviceBean();
			    leDevices.add(deviceBean);
			    deviceBean.device = device;
			    deviceBean.rename = name;
			}
			notifyDataSetChanged();
		}

	/**
	 * The rssi argument is not stored in the bean, so DeviceBean.rssi keeps its default of 0.
	 */
	public void addDevice(BluetoothDevice device ,String name ,int rssi, String scanResult, boolean check) {
		 
		    if (leDevices.size() > 0 ) {
		    	 boolean isSame = false;
		    	 for (int i = 0; i < leDevices.size(); i++){
		    		 DeviceBean exitDevice = (DeviceBean) leDevices.get(i);
		    		 if (exitDevice.device.getAddress().equals(device.getAddress())) {
		    			 isSame = true;
		    			 break;
		    		 }
		    	 }
		    	 if (!isSame) {
		    		DeviceBean deviceBean = new DeviceBean();
		 		    leDevices.add(deviceBean);
		 		    deviceBean.device = device;
		 		    deviceBean.rename = name;
		 		    deviceBean.scan = scanResult;
		 		    deviceBean.check = check;
		    	 }
		    } else {
		    	DeviceBean deviceBean = new DeviceBean();
			    leDevices.add(deviceBean);
			    deviceBean.device = device;
			    deviceBean.rename = name;
			    deviceBean.scan = scanResult;
			    deviceBean.check = check;
			}
			notifyDataSetChanged();
		}
	
	public void setDeviceCheck(BluetoothDevice device ,boolean check){
		for (DeviceBean d : leDevices) {
			// Matching here is by reference, not address, so the device must be the object stored
			// by addDevice or renameDevice. Only the first match is changed.
			if (d.device == device){
				d.check = check;
				break;
			}
		}
	}

	public BluetoothDevice getDevice(int position) {
		return leDevices.get(position).device;
	}

	// Removes every device that is not checked; walks backwards so removals do not skip entries.
	public void clear() {
		for(int i=leDevices.size()-1; i>=0; i--){
			if (!((DeviceBean)leDevices.get(i)).check)
				leDevices.remove(i);
		}
	}
	
	public void clearAll() {
		leDevices.clear();
	}

	@Override
	public int getCount() {
		return leDevices.size();
	}

	@Override
	public BluetoothDevice getItem(int i) {
		return leDevices.get(i).device;
	}

	@Override
	public long getItemId(int i) {
		// The row id is just the position, so ids shift when clear removes earlier entries.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		final DeviceBean deviceBean = leDevices.get(i);
		final BluetoothDevice device = deviceBean.device;

		final ViewHolder viewHolder;

		// General ListView optimization code.
		if (view == null) {
			view = inflater.inflate(R.layout.listitem_device, null);
			viewHolder = new ViewHolder();
			viewHolder.deviceName = (TextView) view
					.findViewById(R.id.device_name);
			viewHolder.checkIcon = (ImageView)view.findViewById(R.id.check_icon);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// Both branches set visibility because a recycled row may still show the icon state of
		// another device.
		if (deviceBean.check) {
			viewHolder.checkIcon.setVisibility(View.VISIBLE);
		}
		else {
			viewHolder.checkIcon.setVisibility(View.GONE);
		}

		String deviceName = device.getName();
		String rename = deviceBean.rename;
		
		// Name precedence is: a non-empty rename, then a non-empty system name, then the
		// unknown_device string.
		if (rename!=null && rename.length() > 0) {
			viewHolder.deviceName.setText(rename);
		} else if (deviceName != null && deviceName.length() > 0) {
			viewHolder.deviceName.setText(deviceName);
		}
		else
			viewHolder.deviceName.setText(R.string.unknown_device);

		Log.i("BleDeviceAdapter", ("getView  position " + i +  "  device" +device.getAddress() + "  name : " + device.getName()));
		return view;
	}
	/**
	 * Inner, non-static class, so a bean carries a reference to its adapter; instances are created
	 * only in this adapter.
	 */
	public class DeviceBean {
		public BluetoothDevice device;
		public boolean check = false;
		public String rename;
		public int rssi;
		public String scan;
	}

}
