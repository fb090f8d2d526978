/*
 * Holds the phone music mode index, stored by setPhoneMusicModeIndex and read by
 * getPhoneMusicModeIndex, which is 0xFF until set; the byte constants name play actions and
 * push/get command types.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

class JL_BluetoothRcspPhoneMusic extends JL_BluetoothRCSPAlarm {
	
	//JL_PHONE_MUSIC_MODE
	private byte mModeIndex = (byte)0xFF;
	//play command
	public static final byte  JL_PHONE_MUSIC_PLAY_PREV = (byte) 0x0;
	public static final byte  JL_PHONE_MUSIC_PLAY_NEXT = (byte) 0x1;
	public static final byte  JL_PHONE_MUSIC_PLAY_CONTROL = (byte) 0x2;
	/**
	 * PLAY shares the value 2 with PLAY_CONTROL.
	 */
	public static final byte  JL_PHONE_MUSIC_PLAY = (byte) 0x2;
	public static final byte  JL_PHONE_MUSIC_PAUSE = (byte) 0x3;
    //command
	public static final byte JL_PHONE_MUSIC_COMMAND_DATA_PUSH = (byte) 0x0;
	public static final byte JL_PHONE_MUSIC_COMMAND_DATA_GET = (byte) 0x1;

    JL_BluetoothRcspPhoneMusic(Context context) {
        super(context);
    }
    
    @Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

    /**
     * set phone playback MUSIC mode
     * @param modeIndex
     * @return
     */
    public int setPhoneMusicModeIndex(byte modeIndex) {
    	
    	mModeIndex = modeIndex;
    	
    	// Always returns 0; the index is only stored here.
    	return(0);
    }
    /**
     * get the working mode index
     * @return
     */
    public byte getPhoneMusicModeIndex() {
    	
    	return(mModeIndex);
    }

}
