/*
 * Lists the songs on a USB disk or SD card of a Bluetooth LE device and drives its player from
 * this screen. Clicks on buttons and list items build byte requests from a two-byte command code
 * and send them with app.commandsendBytes. Replies arrive as ACTION_DATA_AVAILABLE broadcasts, and
 * mReceiver dispatches on the command code in bytes 3-4, often answering with the next request, so
 * the listing is a chain of request and reply. The fields filetotal, filetotalcnt and foldnumber
 * hold the progress of that chain and are shared by mReceiver and GetIncSongInfoThread. The
 * receiver is registered in onCreate; onDestroy unregisters it and stops the thread.
 */
package com.fennolor.cloudcrafter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.bluetooth.ble.service.BleService;
import com.fennolor.view.SolidImageButton;

import java.io.UnsupportedEncodingException;

public class ActivityUSB_SD_Play extends Activity {
	private SmartBT app;
	private static final String TAG = "ActivityUSB_SD_Play";

	public int cellRowCount;
	public int cellCount;
	public int count;
	public int fileCount;
	public int backCount;
	public int changeCount;
	public int folderNumCount;
	
	private final static int GETDIRECTORY = 1;
	private final static int GETFILESYSTEM = 0;
	private final static int GETPREDIRECTORY = 2;
	private final static int GETTINGFOLDERINFO = 3;
	private final static int GETTINGFILEINFO = 4;

	/**
	 * Repeat mode as last sent or reported: 0 shows the cycle icon, 1 the repeat-one icon, 2 the
	 * random icon; the two mode buttons toggle it and SLAVE_GET_PLAY_STATUS overwrites it.
	 */
	private byte playmode = 0;
	/**
	 * True while the play button shows the suspend icon, so its next click sends SLAVE_PAUSE;
	 * false makes it send SLAVE_PLAY.
	 */
	private boolean playflag = true;
	private SeekBar sb_vol;
	private int CurPlayStatus = 0;
	/**
	 * Number in folder and folder index of the playing file, read from a SLAVE_GET_PLAY_STATUS
	 * reply and matched against list entries.
	 */
	private int CurPlaynumInFolder;
	private int CurPlayFoldeIndex;

	private ListView lv_list;
	private boolean readBle;

	/**
	 * Song total from the last SLAVE_GET_FILE_SUM reply; reset to 0 when a new count is requested.
	 */
	private int filetotal = 0;
	/**
	 * 1-based index of the next entry to request with SLAVE_GET_INC_SONG_INFO; the listing is
	 * complete once it reaches filetotal + 1.
	 */
	private int filetotalcnt =0;

	/**
	 * Folder number sent in the last byte of the latest SLAVE_GET_FOLDER_INFO request; each folder
	 * reply raises it by one.
	 */
	public byte foldnumber =1; 
	private TextView Title;
	
	/**
	 * List adapter holding every parsed entry; created once in init and shared by the click
	 * handler and mReceiver.
	 */
	private FileInfoAdapter Tflist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object carries the connection (commandsendBytes) and the is_usb choice
		// that picks title and source byte.
		app= (SmartBT)this.getApplicationContext();
		setContentView(R.layout.activity_usbsd_play);
		
		TextView centertitle = (TextView) findViewById(R.id.usbsdtitle);
		centertitle.setText(app.is_usb ? R.string.u_pan : R.string.title_activity_activity_SD);

		// 监听返回按键
		View.OnClickListener backListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		};
		// 返回
		View backBtn = findViewById(R.id.title_bar_left_menu);
		backBtn.setOnClickListener(backListener);

		// 设置播放模式（单循环，列表循环）
		SolidImageButton btn_playrmode = (SolidImageButton) findViewById(R.id.btn_playrmode);
		btn_playrmode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each request starts with the command code split into a high and a low byte by
				// COMMAND_HI and COMMAND_LO.
				byte commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SET_REPEAT_MODE);
				byte commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SET_REPEAT_MODE);
				// Toggles only between 0 and 1, so from random (2) this click goes to repeat one
				// (1); the new value is sent before the icons change.
				if (playmode == 1)
					playmode = 0;
				else
					playmode = 1;
				byte[] datas = { commandHI, commandLOW, playmode };
				app.commandsendBytes(datas);
				SolidImageButton btn_playrmode = (SolidImageButton) findViewById(R.id.btn_playrmode);
				SolidImageButton btn_playrammode = (SolidImageButton) findViewById(R.id.btn_playrammode);
				switch (playmode) {
				case 0:
					btn_playrmode.setImageResource(R.drawable.icon_music_cycle);
					btn_playrammode.setImageResource(R.drawable.icon_music_randomoff);
					break;
				case 1:
					btn_playrmode.setImageResource(R.drawable.icon_music_one);
					btn_playrammode.setImageResource(R.drawable.icon_music_randomoff);
					break;
				default:
					break;
				}

			}
		});

		// 设置播放模式（单次，随机循环）
		SolidImageButton btn_playrammode = (SolidImageButton) findViewById(R.id.btn_playrammode);
		btn_playrammode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				byte commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SET_REPEAT_MODE);
				byte commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SET_REPEAT_MODE);
				// Toggles between 0 and 2, so from repeat one (1) this click goes to random (2).
				if (playmode == 2) {
					playmode = 0;
				} else {
					playmode = 2;
				}

				byte[] datas = { commandHI, commandLOW, playmode };
				app.commandsendBytes(datas);
				SolidImageButton btn_playrmode = (SolidImageButton) findViewById(R.id.btn_playrmode);
				SolidImageButton btn_playrammode = (SolidImageButton) findViewById(R.id.btn_playrammode);
				switch (playmode) {
				case 0:
					btn_playrmode.setImageResource(R.drawable.icon_music_cycle);
					btn_playrammode.setImageResource(R.drawable.icon_music_randomoff);
					break;
				case 2:
					btn_playrmode.setImageResource(R.drawable.icon_music_cycle);
					btn_playrammode.setImageResource(R.drawable.icon_music_random);
					break;
				default:
					break;
				}

			}
		});
		// 设置暂停
		SolidImageButton btn_play = (SolidImageButton) findViewById(R.id.btn_play);
		btn_play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SolidImageButton btn_play = (SolidImageButton) findViewById(R.id.btn_play);
				// The request sent and the icon set both follow the local flag, not a device
				// reply.
				if (playflag == true) {
					playflag = false;
					byte commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_PAUSE);
					byte commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_PAUSE);
					byte[] datas = { commandHI, commandLOW };
					app.commandsendBytes(datas);
					btn_play.setImageResource(R.drawable.icon_music_playback);
				} else {
					playflag = true;
					byte commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_PLAY);
					byte commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_PLAY);
					byte[] datas = { commandHI, commandLOW };
					app.commandsendBytes(datas);
					btn_play.setImageResource(R.drawable.icon_music_suspend);
				}
			}
		});
		// 设置下一首
		SolidImageButton btn_next = (SolidImageButton) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				byte commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_NEXT);
				byte commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_NEXT);
				byte[] datas = { commandHI, commandLOW };
				app.commandsendBytes(datas);
			}
		});
		// 设置上一首
		SolidImageButton btn_prev = (SolidImageButton) findViewById(R.id.btn_prev);
		btn_prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				byte commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_PRE);
				byte commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_PRE);
				byte[] datas = { commandHI, commandLOW };
				app.commandsendBytes(datas);
			}
		});


		lv_list = (ListView)findViewById(R.id.lv_tf);
		// Tflist is still unset here; init, run from onResume, creates the adapter and sets it on
		// this list.
		lv_list.setAdapter(this.Tflist);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The request carries the folder index and then the number in folder, two bytes
				// each, taken from the entry the SLAVE_GET_INC_SONG_INFO or SLAVE_GET_FILE_INFO
				// reply created.
				TfFileInfo tmpFileInfo = Tflist.getFile(position);
				byte commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_SONG);
				byte commandLOW= (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_SONG);
				byte fileNumHi = (byte) SmartBTCommand.COMMAND_HI(tmpFileInfo.numInFolder);
				byte fileNumLo= (byte) SmartBTCommand.COMMAND_LO(tmpFileInfo.numInFolder);
				byte foldNumHi = (byte) SmartBTCommand.COMMAND_HI(tmpFileInfo.FoldeIndex);
				byte foldNumLo= (byte) SmartBTCommand.COMMAND_LO(tmpFileInfo.FoldeIndex);
				byte[] datas = { commandHI, commandLOW, foldNumHi,foldNumLo,fileNumHi,fileNumLo };
				app.commandsendBytes(datas);
				// Highlights the row at once; a later SLAVE_GET_PLAY_STATUS reply may move the
				// highlight to the file the device reports.
				Tflist.setSelectPosition(position);
			}
		});

		// The receiver is registered before the first request below is sent, so the reply that
		// starts the listing is caught.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleService.ACTION_DATA_AVAILABLE);
		this.registerReceiver(mReceiver, intentFilter);	

		// The chosen source (USB disk or SD card) is sent at start, and the SLAVE_SELECT_MODE1
		// reply begins the folder walk.
		byte commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_MODE1);
		byte commandLOW= (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_MODE1);
		byte src = app.is_usb ? SmartBTCommand.APP_ID_PLAYER_USB : SmartBTCommand.APP_ID_PLAYER_SD;
		byte[] datas = { commandHI, commandLOW ,src};
		app.commandsendBytes(datas);
		
		// The ACTION_MEDIA_PAUSE action is broadcast through the application context; receivers
		// for it elsewhere act on it.
		Intent  commandIntent = new Intent();
		commandIntent.setAction("ACTION_MEDIA_PAUSE");
		app.sendBroadcast(commandIntent);
	}



	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() 
	{		
		super.onDestroy();		
		unregisterReceiver(mReceiver);
		readBle = false;
		// The thread checks flag at the top of each loop, so it ends within one 180 ms sleep after
		// this.
		if(getIncSongInfoThread  != null)
		{
			getIncSongInfoThread.flag = false;
		}
	}


	@Override
	protected void onResume() 
	{
		super.onResume();
		init();
	}

	@SuppressLint("NewApi")
	private void init() {		
		// Created only on the first resume, so later resumes keep the entries already listed.
		if (this.Tflist == null) {
			this.Tflist = new FileInfoAdapter(this.getBaseContext()); //Adapter适配器
			this.lv_list.setAdapter(Tflist);
		}
		// Makes the framework rebuild the options menu through onCreateOptionsMenu.
		this.invalidateOptionsMenu();  //会调用onCreateOptionsMenu函数
	}

	private GetIncSongInfoThread getIncSongInfoThread;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {			
			final String action = intent.getAction();			
			if (BleService.ACTION_DATA_AVAILABLE.equals(action)) 
			{
				// Replies shorter than 6 bytes are dropped, because the command code sits at bytes
				// 3-4 and most cases read byte 5.
				byte[] datas = intent.getByteArrayExtra(BleService.EXTRA_DATA);
				Log.i(TAG,"USB_SD_Play: "+ BytesUtils.BytesToString(datas));
				if (datas.length < 6) 
				{
				    return ;
			    }				
				// The mask clears bit 15 before dispatch, so 0x8320 and 0x0320 both land in case
				// SLAVE_GET_PLAY_STATUS (0x320).
				int cmd = BytesUtils.byteToShort(datas, 3) &0x7FFF;
				Log.i(TAG,"cmd: "+ cmd);			
				byte commandHI;
				byte commandLOW;
				
				switch (cmd)
				{
				case SmartBTCommand.SLAVE_GET_PLAY_STATUS:
				{
					// Case SLAVE_GET_PLAY_STATUS reads up to datas[19], so it needs at least 20
					// bytes.
					if (datas.length < 20) {
						return;
					}
	
					// Byte 6 picks the play button image: 0 sets the suspend icon, any other value
					// the playback icon.
					if (datas[6] == 0) {
						SolidImageButton btn_play = (SolidImageButton) findViewById(R.id.btn_play);
						btn_play.setImageResource(R.drawable.icon_music_suspend);
					} else {
						SolidImageButton btn_play = (SolidImageButton) findViewById(R.id.btn_play);
						btn_play.setImageResource(R.drawable.icon_music_playback);
					}
	
					// The device's mode replaces the local one, so the next mode-button click
					// toggles from the device value. The status counts 2 repeat one and 3 random,
					// where the buttons send 1 and 2.
					playmode = (byte) (datas[7] == 2 ? 1 : datas[7] == 3 ? 2 : 0);
					Log.i(TAG,"playmode8555555555555544444444 : "+ playmode);
	
					SolidImageButton btn_playrmode = (SolidImageButton) findViewById(R.id.btn_playrmode);
					SolidImageButton btn_playrammode = (SolidImageButton) findViewById(R.id.btn_playrammode);
					// Icons follow the raw status byte; status 1 runs on into case 4, which sets
					// the same images, and unknown values leave the icons unchanged.
					switch (datas[7]) {
					case 0:
						btn_playrmode.setImageResource(R.drawable.icon_music_cycle);
						btn_playrammode.setImageResource(R.drawable.icon_music_randomoff);
						break;
					case 1:
						btn_playrmode.setImageResource(R.drawable.icon_music_cycle);
						btn_playrammode.setImageResource(R.drawable.icon_music_randomoff);
					case 4:
						btn_playrmode.setImageResource(R.drawable.icon_music_cycle);
						btn_playrammode.setImageResource(R.drawable.icon_music_randomoff);
						break;
					case 2:
						btn_playrmode.setImageResource(R.drawable.icon_music_one);
						btn_playrammode.setImageResource(R.drawable.icon_music_randomoff);
						break;
					case 3:
						btn_playrmode.setImageResource(R.drawable.icon_music_cycle);
						btn_playrammode.setImageResource(R.drawable.icon_music_random);
						break;
					default:
						break;
					}
					
					// Masking keeps a byte's sign out of the sum: datas[18] = 0x01 and datas[19] =
					// 0x85 give 0x0100 + 0x85 = 389, where an unmasked 0x85 would add -123.
					CurPlaynumInFolder = ((datas[18] << 8 )& 0xFF00) + (0x00FF&datas[19]);
					CurPlayFoldeIndex = ((datas[16] << 8 )& 0xFF00) + (0x00FF&datas[17]);
					
					Log.i(TAG,"CurPlaynumInFolder : "+ CurPlaynumInFolder);
					Log.i(TAG,"CurPlayFoldeIndex : "+ CurPlayFoldeIndex);
					
					// Every matching row is selected in turn, so with duplicates the last match
					// stays highlighted; with no match the selection is left as it was.
					for(int i = 0 ; i < Tflist.getCount();i++)
					{
						if((Tflist.getFile(i).numInFolder == CurPlaynumInFolder) && (Tflist.getFile(i).FoldeIndex == CurPlayFoldeIndex))
						{
							Tflist.setSelectPosition(i);
							Log.i(TAG,"CurPlayFoldeIndex 9999999999999999: "+ i);
						}
					}
				}
				break;
				case SmartBTCommand.SLAVE_MUSIC_PLAY_COMPLAETE:
			
					// Longer replies carry a source in byte 6: for USB only 2 is accepted, for SD
					// any value up to 1; replies for the other source stop here.
					if (datas[2] > 1) 
					{
						if (datas.length < 7)
						{
							return;
						}
						if ((app.is_usb)&&(datas[6] != 2))
						{
							return ;
						}
						else if((!app.is_usb)&&(datas[6] > 1))
						{
							return;
						}						
					}
	
					// The file count (SLAVE_GET_FILE_SUM) is requested only when datas[5] is 1.
					if (datas[5] != 1) {
						return;
					}
	
					commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_FILE_SUM);
					commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_FILE_SUM);
					byte[] oridata = { commandHI, commandLOW };
					app.commandsendBytes(oridata);
					// Clearing the total makes a running GetIncSongInfoThread loop end, since
					// filetotalcnt is then at least 0 + 1.
					filetotal = 0;
				
					break;
				case SmartBTCommand.SLAVE_GET_FILE_SUM: {
					Log.i(TAG," xxxxxxxxxxxxxx SLAVE_GET_FILE_SUM");
					if (datas.length < 7) {
						return;
					}
					// The total is read unsigned from bytes 5-6, so it ranges 0 to 65535.
					filetotal = BytesUtils.byteToShort(datas, 5) &0xFFFF;
					Log.i(TAG," 22filetotal : "+filetotal);					
					// A new count starts a new listing, so earlier entries are removed first.
					Tflist.clear();
					Tflist.notifyDataSetChanged();
	
					filetotalcnt = 0;
					// With a total of 0, no SLAVE_GET_INC_SONG_INFO request is sent and the polling
					// thread never starts.
					if (filetotal != 0) {
						// The first request asks for index 1; with a total of 3 the requests go 1,
						// 2, 3 and the listing ends with the counter at 4.
						filetotalcnt++;
						commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_INC_SONG_INFO);
						commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_INC_SONG_INFO);
						byte nextfileHi = (byte) SmartBTCommand.COMMAND_HI(filetotalcnt);
						byte nextfileLo = (byte) SmartBTCommand.COMMAND_LO(filetotalcnt);
						datas = new byte[] { commandHI, commandLOW ,nextfileHi,nextfileLo};
						app.commandsendBytes(datas);
					}
					
				}
				break;
				
				// SLAVE_SELECT_MODE1 falls through into SLAVE_SELECT_MODE and shares its handling.
				case SmartBTCommand.SLAVE_SELECT_MODE1:
					Log.i(TAG," xxxxxxxxxxxxxx SLAVE_SELECT_MODE1");
				case SmartBTCommand.SLAVE_SELECT_MODE: {
					Log.i(TAG," xxxxxxxxxxxxxx SLAVE_SELECT_MODE");
					// A payload byte of 3 only logs, so this reply starts no folder walk.
					if (datas[5] == 3)
					{
						Log.i(TAG," xxxxxxxxxxxxxx SLAVE_SELECT_MODE  111");
					}
					else
					{
						Log.i(TAG," xxxxxxxxxxxxxx SLAVE_SELECT_MODE  222");
						commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_FOLDER_INFO);
						commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_FOLDER_INFO);
						byte folderNumber =1;
						// The folder number goes in the last byte after three zero bytes; the walk
						// always starts again at folder 1.
						datas = new byte[] { commandHI, commandLOW ,0,0,0,folderNumber };
						foldnumber = 1;
						app.commandsendBytes(datas);
					}
				}
				break;
				case SmartBTCommand.SLAVE_GET_MODE: {
					// While datas[5] is 3, this asks again with SLAVE_GET_MODE 1 s later, posted so
					// the thread that delivers the broadcast does not wait.
					if (datas[5] == 3)
					{
						// The Handler is bound to the thread that runs onReceive, so the repeat
						// request runs there after the delay.
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								byte commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_MODE);
								byte commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_MODE);
								byte[] oridata2 = { commandHI, commandLOW };
								app.commandsendBytes(oridata2);
							}
						},1000);
					}
					else
					{
						commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_FOLDER_INFO);
						commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_FOLDER_INFO);
						// Same folder-1 request as in the SLAVE_SELECT_MODE case, starting the
						// folder walk.
						datas = new byte[] { commandHI, commandLOW ,0,0,0,1 };
						foldnumber = 1;
						app.commandsendBytes(datas);
					}
				}
				break;
				case SmartBTCommand.SLAVE_GET_FOLDER_INFO: {
					// A reply whose byte 2 is 1 and byte 5 is 0x7F ends the folder walk; no
					// further request is sent.
					if(datas[2] == 1 && datas[5] == 0x7F)
					{
						Log.i("v","end FOLDER_INFO : "+  foldnumber);
						return;
					}
					
					if (datas.length < 13)
					{
						return;
					}
					// This requests files 1 to count of the folder given by datas[5..6]
					// (SLAVE_GET_FILE_INFO), then the next folder (SLAVE_GET_FOLDER_INFO). If count
					// is 0 or negative, only the folder request goes out.
					short count = (short)BytesUtils.byteToShort(datas, 11);
					commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_FILE_INFO);
					commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_FILE_INFO);
					Log.i(TAG, "folder : "+ datas[6]);
					
					// request every file of this folder
					for (short i = 1; i <= count; i++) {
						byte fileindexHi= (byte) SmartBTCommand.COMMAND_HI(i);
						byte fileindexLo= (byte) SmartBTCommand.COMMAND_LO(i);	
						byte[] dsp = { commandHI, commandLOW, datas[5],datas[6],fileindexHi,fileindexLo};
						app.commandsendBytes(dsp);
						Log.i(TAG,"next file : "+ i);
					}					
					
					commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_FOLDER_INFO);
					commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_FOLDER_INFO);
					// The next folder is asked for whether or not this one had files; the walk
					// goes on until the end reply above.
					foldnumber ++;
					datas = new byte[] { commandHI, commandLOW ,0,0,0,foldnumber };
					app.commandsendBytes(datas);
					Log.i(TAG,"next FOLDER_INFO : "+  foldnumber);
					
				}
				break;
		
				case SmartBTCommand.SLAVE_GET_INC_SONG_INFO:
				{
					Log.i(TAG," xxxxxxxxxxxxxx SLAVE_GET_INC_SONG_INFO");
					// The end marker (byte 2 is 1, byte 5 is 0x7F) stops the handler before any
					// length or index check.
					if(datas[2] == 1 && datas[5] == 0x7F)
					{
						Log.i(TAG,"next FOLDER_INFO : "+  foldnumber);
						Log.i(TAG," xxxxxxxxxxxxxx SLAVE_GET_INC_SONG_INFO break 1");
						return ;
					}					
					// Byte 22 holds the name length, so at least 23 bytes are needed to read it.
					if (datas.length < 23)
					{
						return ;
					}
					// A late answer to a request sent again carries an index already listed, and
					// is dropped.
					if ((BytesUtils.byteToShort(datas, 5) & 0xFFFF) != filetotalcnt)
					{
						return ;
					}
					// A signed byte: lengths above 127 read as negative and take the fixed-field
					// branch.
					byte lenFileNAME = datas[22];
					String sName = null;
					if(lenFileNAME>0)
					{
						if (datas.length < 23 + lenFileNAME) 
						{
							Log.i(TAG," xxxxxxxxxxxxxx SLAVE_GET_INC_SONG_INFO break 2");
							return ;
						}
						try {
							// The name is lenFileNAME bytes of UTF-16LE from byte 23; a length of
							// 8 gives 4 characters. If decoding throws, sName stays null.
							sName = new String(datas, 23, lenFileNAME,"UTF-16LE");
						} catch (UnsupportedEncodingException e) {
							Log.i(TAG," xxxxxxxxxxxxxx SLAVE_GET_INC_SONG_INFO break 3");
							e.printStackTrace();					
						}
					}
					else
					{
						if (datas.length < 22) 
						{
							Log.i(TAG," xxxxxxxxxxxxxx SLAVE_GET_INC_SONG_INFO break 4");
							return ;
						}
						// Without a length, the name is the 11 bytes at 11-21 decoded with the
						// platform default charset.
						sName = new String(datas, 11, 11);
					}
					Log.i(TAG, "FIND FILE lenNAME s3: " + sName);

					TfFileInfo file = new TfFileInfo();
					file.name = sName;
					// The folder index is in bytes 7-8 and the number in folder in bytes 9-10. The
					// item click (SLAVE_SELECT_SONG) and the status match (SLAVE_GET_PLAY_STATUS)
					// use these two values.
					file.numInFolder = ((datas[9] << 8) & 0xFF00) + (datas[10] & 0x00FF);
					file.FoldeIndex = ((datas[7] << 8) & 0xFF00) + (datas[8] & 0x00FF);
					Log.i(TAG, "FoldeIndex : " + file.FoldeIndex );
					Log.i(TAG, "numInFolder : " + file.numInFolder );
					
					Tflist.addFile(file);
					Tflist.notifyDataSetChanged();				
				
					// Each reply for the index asked adds an entry and advances the counter.
					filetotalcnt++;
					Log.i(TAG," xxxxxxxxxxxxxx filetotalcnt "+filetotalcnt);
					Log.i(TAG," xxxxxxxxxxxxxx filetotal "+filetotal);
					// The thread starts after the first SLAVE_GET_INC_SONG_INFO reply of a listing,
					// unless one still runs. It re-sends SLAVE_GET_INC_SONG_INFO for the current
					// filetotalcnt every 180 ms, and each reply advances the counter, so the thread
					// moves on to the next index.
					if(getIncSongInfoThread == null || !getIncSongInfoThread.isAlive())
					{
						// A thread is started only when none exists or the last one has ended, so
						// at most one polls at a time.
						getIncSongInfoThread = new GetIncSongInfoThread();
						getIncSongInfoThread.start();	
					}
					
					// When the last entry has arrived, a play-status request
					// (SLAVE_GET_PLAY_STATUS) goes out 150 ms later. Its reply highlights the
					// playing file in the list.
					if(filetotalcnt == filetotal + 1)
					{		
						new Handler().postDelayed(new Runnable()
					    {  
					        @Override  
					        public void run()
					        {  
					            Log.i(TAG, "get curplay_name 555: ");
					        	byte commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_PLAY_STATUS);
								byte commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_PLAY_STATUS);	
								byte[] oridata3 = { commandHI, commandLOW};
								app.commandsendBytes(oridata3);
								Log.i(TAG," xxxxxxxxxxxxxx SLAVE_GET_INC_SONG_INFO break 6");
					        }  
					    },150);  


					}		
						
				}
				break;
				case SmartBTCommand.SLAVE_GET_FILE_INFO:
				{
					Log.i(TAG," xxxxxxxxxxxxxx SLAVE_GET_FILE_INFO");
					// The same end marker as in the other listing cases ends this reply without
					// adding an entry.
					if(datas[2] == 1 && datas[5] == 0x7F)
					{
						return;
					}					
					String sName = null;
					if (datas.length < 23)
					{
						return ;
					}
					BytesUtils.byteToShort(datas, 7);
					
					// Parsed as in the SLAVE_GET_INC_SONG_INFO case, but no index is checked, so
					// every reply long enough adds a new entry.
					byte lenFileNAME = datas[22];
					if(lenFileNAME>0)
					{
						if (datas.length < 23 + lenFileNAME) 
						{
							return ;
						}
						try {
							sName = new String(datas, 23, lenFileNAME,"UTF-16LE");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();					
						}
					}
					else
					{
						if (datas.length < 22) 
						{
							return ;
						}
						sName = new String(datas, 11, 11);
					}
					
					Log.i(TAG, "FIND FILE lenNAME s3: " + sName);

					TfFileInfo file = new TfFileInfo();
					file.name = sName;
					// Folder index from bytes 7-8 and number in folder from bytes 9-10, masked so
					// they stay unsigned.
					file.numInFolder = ((datas[9] << 8) & 0xFF00) + (datas[10] & 0x00FF);
					file.FoldeIndex = ((datas[7] << 8) & 0xFF00) + (datas[8] & 0x00FF);
					Log.i(TAG, "FoldeIndex : " + file.FoldeIndex );
					
					Tflist.addFile(file);
					Tflist.notifyDataSetChanged();
					
				}
				break;
				
				default:
				break;
			}
		}			
	}
	};


	/**
	 * Polls the device for the next song entry (SLAVE_GET_INC_SONG_INFO) until the whole listing
	 * has arrived or the activity is destroyed.
	 */
	private class GetIncSongInfoThread extends Thread {

		/**
		 * 表示是否继续执行本线程
		 */
		public boolean flag = true;
		@Override
		public void run()
		{
			long startTime=System.currentTimeMillis();  
			// Both fields are changed by mReceiver; the loop ends when flag is cleared or the
			// counter passes the total, for example at 4 when the total is 3.
			while(flag && (filetotalcnt <  filetotal+1)) {
				byte commandHI = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_INC_SONG_INFO);
				byte commandLOW = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_INC_SONG_INFO);
				// Asks again for the current counter value; if its reply has already arrived, the
				// counter has moved on and the next index is asked.
				byte nextfileHi = (byte) SmartBTCommand.COMMAND_HI(filetotalcnt);
				byte nextfileLo = (byte) SmartBTCommand.COMMAND_LO(filetotalcnt);

				byte[] datas = new byte[] { commandHI, commandLOW ,nextfileHi,nextfileLo};
				app.commandsendBytes(datas);
				Log.i(TAG," xxxxxxxxxxxxxx SLAVE_GET_INC_SONG_INFO break filetotalcnt = "+filetotalcnt);

				try {
					// The 180 ms pause sets the polling rate; an interrupt only prints the trace
					// and the loop continues.
					Thread.sleep(180);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			// Logs the time the loop ran, in seconds.
			long endtime=System.currentTimeMillis();
			Log.i(TAG," xxxxxxxxxxxxxx 耗时：= "+(endtime-startTime)/(double)1000+"秒");
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity; the event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();

		}
		return super.onKeyDown(keyCode, event);
	}
}
