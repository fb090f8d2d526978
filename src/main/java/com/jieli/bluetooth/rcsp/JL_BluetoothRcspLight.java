/*
 * Adds light control on top of the device resource layer. Each setter records the chosen mode
 * locally, wraps its values in one-element int arrays and posts a native send to the profile work
 * thread, then returns 0 without waiting for the device. Every light and scene command carries
 * mModeIndex, which stays 0xFF until setLightModeIndex sets it. The native module is started in
 * the constructor and finalised in finalize, and mode reports from the device overwrite the
 * locally recorded mode.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

/*
 * LIGHT Command
 */
class JL_BluetoothRcspLight extends JL_BluetoothRcspDeviceRes {
	
	//JL_LIGHT_MODE_INDEX
	private byte mModeIndex = (byte)0xFF;
	//light mode
	private static final int JL_BTBOX_LIGHT_OFF = 0; 
	/**
	 * Mode codes passed to the native command, the same values documented for getCurrentLightMode.
	 */
	private static final int JL_BTBOX_LIGHT_MODE_WHITE = 1; 
	private static final int JL_BTBOX_LIGHT_MODE_COLOR = 2; 
	private static final int JL_BTBOX_LIGHT_MODE_COLOR_BLINK = 3;
	/**
	 * Last mode set here or reported by the device; setLightBrightness resends it, so brightness
	 * applies to that mode.
	 */
	private int iCurrentMode; 
   //command
	public static final byte  JL_LIGHT_COMMAND_DATA_PUSH = 0x00;
		
	//JNI
    private native int jniModuleInitialize();
    private native void jniModuleFinalize();

    public JL_BluetoothRcspLight(@NonNull Context context) {
        super(context);

        // The native module is started before any command can be posted.
        jniModuleInitialize();
    }
    
    @Override
	protected void finalize() throws Throwable {
		super.finalize();

		// Native cleanup runs after the parent's finalize.
		jniModuleFinalize();

	}

    /**
     * get the current mode of lights
     * @return   0x00：light off   0x01：white   0x02：color    0x03：color blink
     */
    @Deprecated
    public int getCurrentLightMode() {
    	
    	return iCurrentMode;
    }
    /**
     * set the working mode index
     * @param modeIndex
     * @return
     */
    public int setLightModeIndex(byte modeIndex) {
    	
    	mModeIndex = modeIndex;
    	
    	// Always returns 0; the index is only stored and is sent with later commands.
    	return(0);
    }
    /**
     * get the working mode index
     * @return
     */
    public byte getLightModeIndex() {
    	
    	return(mModeIndex);
    }
    /*
     * Device light mode change callback
     */
    void onDeviceLightModeCallback(int iMode) {
    	
    	// Recorded before the parent handles the callback, so getCurrentLightMode reflects the
    	// device's report.
    	iCurrentMode = iMode;  	
    	
    	super.onDeviceLightModeCallback(iMode);
    }
    
    /**
     * set light off
     * @return
     */
    public int lightOff(JL_BluetoothRcspRespond callback) {
    	
    	// The mode is recorded before the command is posted, so it changes even if the later send
    	// fails.
    	iCurrentMode = JL_BTBOX_LIGHT_OFF;
    	int ret = setDeviceLightColorMode(callback, mModeIndex, JL_BTBOX_LIGHT_OFF, null, null, null, null, null, null);
    	
    	return ret;
    }
    /**
     * set light brightness
     * @param brightness
     * @return
     */
    public int setLightBrightness(int brightness, JL_BluetoothRcspRespond callback) {
    	int[] bright ={brightness};
    	// Keeps the current mode and fills only the brightness array.
    	int ret = setDeviceLightColorMode(callback, mModeIndex, iCurrentMode, bright, null, null, null, null, null);
    	return ret;
    }
    /**
     * light set white 
     * @param white
     * @return
     */
	public int setLightWhite(int white, JL_BluetoothRcspRespond callback) {

		int[] ee = new int[] { white };
		iCurrentMode = JL_BTBOX_LIGHT_MODE_WHITE;
		int ret = setDeviceLightColorMode(callback, mModeIndex, JL_BTBOX_LIGHT_MODE_WHITE, null, null, ee, null, null, null);

		return ret;
	}
	/**
	 * light set color
	 * @param r red
	 * @param g green
	 * @param b blue
	 * @return
	 */
	public int setLightColor(int r, int g, int b, JL_BluetoothRcspRespond callback) {

		// Each colour channel gets its own one-element array in the r, g and b positions.
		int[] er = new int[] { r };
		int[] eg = new int[] { g };
		int[] eb = new int[] { b };
		iCurrentMode = JL_BTBOX_LIGHT_MODE_COLOR;
		int ret = setDeviceLightColorMode(callback, mModeIndex, JL_BTBOX_LIGHT_MODE_COLOR, null, null, null, er, eg, eb);

		return ret;

	}
    /**
     * light set color blink effects
     * @param effects
     * @return
     */
	public int setLightColorBlink(int effects, JL_BluetoothRcspRespond callback) {

		int[] ee = new int[] { effects };
		iCurrentMode = JL_BTBOX_LIGHT_MODE_COLOR_BLINK;
		int ret = setDeviceLightColorMode(callback, mModeIndex, JL_BTBOX_LIGHT_MODE_COLOR_BLINK, null, ee, null, null, null, null);

		return ret;
	}
	/**
	 * 获取频谱灯情景模式参数
	 * return 
	 */
	private int[] getSceneValue(JL_BluetoothRcspLightSceneData pData) {
		
		List<JL_BluetoothRcspLightSceneValue> sceneValue = pData.mSceneValue;
		int index = 0;
		// Flattens each scene value into three ints: start, end, time. E.g. two values give an
		// array of six.
		int [] iValue = new int [sceneValue.size()*3];
		for(int i = 0; i < sceneValue.size(); i++) { 
    		
			iValue[index++] = sceneValue.get(i).mStartValue;
			iValue[index++] = sceneValue.get(i).mEndValue;
			iValue[index++] = sceneValue.get(i).mTime; 
        }
		
		return iValue;
	}
	/**
	 * set music spectrum scene mode
	 * @param index scene mode index
	 * @param pData scene mode information
	 * @return
	 */
	public int setLightSceneMode(int index, List<JL_BluetoothRcspLightSceneData>   pData, JL_BluetoothRcspRespond commandRespond) {
		
		// Needs at least four scene data entries. Entries 0, 1 and 2 fill value1 to value3 and
		// entry 3 fills value5, while value0 and value4 stay null; flattening runs on the caller's
		// thread.
		int ret = setLightSceneMode(commandRespond, mModeIndex, index, null, 
				getSceneValue(pData.get(0)), getSceneValue(pData.get(1)), 
				getSceneValue(pData.get(2)), null, getSceneValue(pData.get(3)));
		
		return ret;
	}
    
    private int setDeviceLightColorMode(
    		final Object hJL_bluetoothRcsp, 
    		final int modeIndex, 
    		final int JL_bluetooth_light_mode,
    		final int []bright,
    		final int []effects,
    		final int []white,
    		final int []r,
    		final int []g,
    		final int []b
    		) {

		// The send runs later on the profile work thread, so the 0 returned means only that it was
		// posted; the callback object reaches the native side as hJL_bluetoothRcsp.
		mProfileWorkThread.handler().post(new Runnable() {

			@Override
			public void run() {
				// The protocol cache is cleared before each colour command; scene commands skip
				// this step.
				JL_bluetoothProtocolCleanupCache();
				sendDeviceLightControlCommand(
						hJL_bluetoothRcsp, 
						modeIndex, 
						JL_bluetooth_light_mode, 
						bright, effects, white, r, g, b);
			}
		});

		return (0);
	}
    
    private native int sendDeviceLightControlCommand(Object hJL_bluetoothRcsp, int modeIndex, int JL_bluetooth_light_mode,
    		int []bright,
    		int []effects,
    		int []white,
    		int []r,
    		int []g,
    		int []b
    		);
    
    
    private native int sendDeviceLightSceneModeCommand(Object hJL_bluetoothRcsp, int modeIndex, int  lightSceneMode, 
    		int value0[],
    		int value1[],
    		int value2[],
    		int value3[],
    		int value4[],
    		int value5[]);
    
    
    private int setLightSceneMode(
    		final Object hJL_bluetoothRcsp, 
    		final int modeIndex, 
    		final int  lightSceneMode, 
    		final int value0[],
    		final int value1[],
    		final int value2[],
    		final int value3[],
    		final int value4[],
    		final int value5[]) {

		// Scene commands are posted to the same work thread, so they stay in order with colour
		// commands.
		mProfileWorkThread.handler().post(new Runnable() {

			@Override
			public void run() {
				sendDeviceLightSceneModeCommand(
						hJL_bluetoothRcsp, 
						modeIndex, 
						lightSceneMode, 
						value0, value1, value2, value3, value4, value5);
			}
		});

		return (0);
	}
    
}
