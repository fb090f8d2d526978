/*
 * Remote-control screen for a media player reached over Bluetooth LE. Buttons and list taps build
 * command frames (two command bytes, sometimes followed by payload bytes) and send them through
 * the application object's commandsendBytes. Replies arrive as ACTION_DATA_AVAILABLE broadcasts
 * and are handled in mReceiver. A total reply for movie, music, photo or ebook clears that
 * category's adapter and starts a chain that requests one item per reply. Each item reply is
 * decoded into a TfFileInfo, added to the adapter, and followed 150 ms later by a request for the
 * next index. Tapping a listed item sends its folder index and number back to select it.
 */
package com.fennolor.cloudcrafter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fennolor.bluetooth.ble.service.BleService;
import com.fennolor.view.SegmentedGroup;
import com.fennolor.view.SolidImageButton;

import java.io.UnsupportedEncodingException;

/**
 * Every callback here (clicks, broadcasts, Handler runnables) runs on the main thread, so the
 * counters, adapters and flags below are shared without locking.
 */
public class Activity_mp5 extends ActionBarActivity {

	/**
	 * Adapters stay null until init runs from onResume; the item-click handlers and the reply
	 * handlers both use them, so they need init to have run first.
	 */
	private FileInfoAdapter moivelist;
	private FileInfoAdapter musiclist;
	private FileInfoAdapter photolist;
	private FileInfoAdapter ebooklist;
	private ListView lv_moive;
	private ListView lv_music;
	private ListView lv_photo;
	private ListView lv_ebook;

	/**
	 * Application object that every outgoing command frame is passed to.
	 */
	private SmartBT app;

	/**
	 * Shared by both mode buttons and sent as the payload of SLAVE_SET_REPEAT_MODE: 0 once either
	 * button is toggled off, 1 from btn_playrmode, 2 from btn_playrammode.
	 */
	private byte playmode = 0;
	/**
	 * Starts true, so the first press of btn_play sends SLAVE_PAUSE and shows the playback icon;
	 * the next press sends SLAVE_PLAY and shows the suspend icon.
	 */
	private boolean playflag = true;

	/**
	 * Wires every control, attaches the list views and registers the reply receiver. The lv_*
	 * fields set here must exist before onResume calls init, which attaches adapters to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		app = (SmartBT) getApplicationContext();
		setContentView(R.layout.activity_mp5);

		TextView tv = (TextView) findViewById(R.id.usbsdtitle);

		// Title-bar back control; it simply closes the activity, the same as the hardware back key
		// in onKeyDown.
		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};

		findViewById(R.id.title_bar_left_menu).setOnClickListener(backListener);

		// The four lists are filled only by mReceiver. Switching segments shows whatever entries
		// that adapter already holds, until replies arrive.
		SegmentedGroup segmented4 = (SegmentedGroup) findViewById(R.id.segmented4);
		// Each segment sends SLAVE_SELECT_FILE_TYPE with a category byte (0 movie, 1 music, 2
		// photo, 3 ebook) and shows only that category's list.
		segmented4
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						byte hi;
						byte lo;
						byte[] b;
						switch (checkedId) {
						case R.id.button41:
							Log.i("info", "music: ");

							hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_FILE_TYPE);
							lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_FILE_TYPE);
							b = new byte[] { hi, lo, SmartBTCommand.FILE_TYPE_MUSIC };
							app.commandsendBytes(b);

							findViewById(R.id.lv_moive).setVisibility(View.GONE);
							findViewById(R.id.lv_music).setVisibility(View.VISIBLE);
							findViewById(R.id.lv_photo).setVisibility(View.GONE);
							findViewById(R.id.lv_ebook).setVisibility(View.GONE);
							break;
						case R.id.button42:
							Log.i("info", "moive: ");

							hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_FILE_TYPE);
							lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_FILE_TYPE);
							b = new byte[] { hi, lo, SmartBTCommand.FILE_TYPE_MOIVE };
							app.commandsendBytes(b);

							findViewById(R.id.lv_moive).setVisibility(View.VISIBLE);
							findViewById(R.id.lv_music).setVisibility(View.GONE);
							findViewById(R.id.lv_photo).setVisibility(View.GONE);
							findViewById(R.id.lv_ebook).setVisibility(View.GONE);

							break;
						case R.id.button43:
							Log.i("info", "photo: ");

							hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_FILE_TYPE);
							lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_FILE_TYPE);
							b = new byte[] { hi, lo, SmartBTCommand.FILE_TYPE_PHOTO };
							app.commandsendBytes(b);

							findViewById(R.id.lv_moive).setVisibility(View.GONE);
							findViewById(R.id.lv_music).setVisibility(View.GONE);
							findViewById(R.id.lv_photo).setVisibility(View.VISIBLE);
							findViewById(R.id.lv_ebook).setVisibility(View.GONE);

							break;
						case R.id.button44:
							Log.i("info", "ebook: ");

							hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_FILE_TYPE);
							lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_FILE_TYPE);
							b = new byte[] { hi, lo, SmartBTCommand.FILE_TYPE_EBOOK };
							app.commandsendBytes(b);

							findViewById(R.id.lv_moive).setVisibility(View.GONE);
							findViewById(R.id.lv_music).setVisibility(View.GONE);
							findViewById(R.id.lv_photo).setVisibility(View.GONE);
							findViewById(R.id.lv_ebook).setVisibility(View.VISIBLE);

							break;

						default:
							break;
						}

					}
				});

		((SolidImageButton) findViewById(R.id.btn_playrmode))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						byte hi, lo;
						byte[] b;

						hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SET_REPEAT_MODE);
						lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SET_REPEAT_MODE);

						// Pressing this button while mode 1 is active turns it off. From mode 0 or
						// 2 it sets 1, so single repeat replaces random. Example: playmode 2,
						// press here, send payload 1, icons become one and random-off.
						if (playmode == 1) {
							playmode = 0;
						}else {
							playmode = 1;
						}

						b = new byte[] { hi, lo, playmode };
						app.commandsendBytes(b);

						SolidImageButton b_btn = (SolidImageButton) findViewById(R.id.btn_playrmode);
						SolidImageButton a_btn = (SolidImageButton) findViewById(R.id.btn_playrammode);
						
						// Both icons are redrawn from the new playmode. The random icon is always
						// set to off here, because this handler only produces 0 or 1.
						switch (playmode) {
						case 0:
							b_btn.setImageResource(R.drawable.icon_music_cycle);
							a_btn.setImageResource(R.drawable.icon_music_randomoff);
							break;
						case 1:
							b_btn.setImageResource(R.drawable.icon_music_one);
							a_btn.setImageResource(R.drawable.icon_music_randomoff);
							break;

						default:
							break;
						}
					}
				});

		((SolidImageButton) findViewById(R.id.btn_playrammode))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						byte hi, lo;
						byte[] b;

						hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SET_REPEAT_MODE);
						lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SET_REPEAT_MODE);

						// Mirror of the repeat button. From 1 it goes to 2, so random replaces
						// single repeat. Pressing it again while 2 is active returns to 0 and the
						// cycle icon.
						if (playmode == 2) {
							playmode = 0;
						}else {
							playmode = 2;
						}

						b = new byte[] { hi, lo, playmode };
						app.commandsendBytes(b);

						SolidImageButton b_btn = (SolidImageButton) findViewById(R.id.btn_playrmode);
						SolidImageButton a_btn = (SolidImageButton) findViewById(R.id.btn_playrammode);
						
						switch (playmode) {
						case 0:
							b_btn.setImageResource(R.drawable.icon_music_cycle);
							a_btn.setImageResource(R.drawable.icon_music_randomoff);
							break;
						case 2:
							b_btn.setImageResource(R.drawable.icon_music_cycle);
							a_btn.setImageResource(R.drawable.icon_music_random);
							break;

						default:
							break;
						}
					}
				});

		((SolidImageButton) findViewById(R.id.btn_play))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						byte hi, lo;
						byte[] b;

						SolidImageButton playBtn = (SolidImageButton) findViewById(R.id.btn_play);
						// playflag chooses the command and is then flipped. It tracks only presses
						// of this button, not what the player reports.
						if (playflag) {
							playflag = false;
							hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_PAUSE);
							lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_PAUSE);
							b = new byte[] { hi, lo };

							app.commandsendBytes(b);
							playBtn.setImageResource(R.drawable.icon_music_playback);
						} else {
							playflag = true;
							hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_PLAY);
							lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_PLAY);
							b = new byte[] { hi, lo };

							app.commandsendBytes(b);
							playBtn.setImageResource(R.drawable.icon_music_suspend);
						}
					}
				});

		((SolidImageButton) findViewById(R.id.btn_next))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						byte hi, lo;
						byte[] b;

						// Two-byte command with no payload; next uses SLAVE_NEXT and previous uses
						// SLAVE_PRE.
						hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_NEXT);
						lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_NEXT);
						b = new byte[] { hi, lo };

						app.commandsendBytes(b);

					}
				});

		((SolidImageButton) findViewById(R.id.btn_prev))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						byte hi, lo;
						byte[] b;
						hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_PRE);
						lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_PRE);
						b = new byte[] { hi, lo };

						app.commandsendBytes(b);

					}
				});

		// moivelist is still null at this point, so the list starts with no adapter. init replaces
		// it on the first onResume, and the same applies to the other three lists.
		lv_moive = (ListView) findViewById(R.id.lv_moive);
		lv_moive.setAdapter(moivelist);

		lv_moive.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				TfFileInfo tmpFileInfo;
				byte hi, lo;
				byte fHi, fLo;
				byte foldHi, foldLo;

				// position indexes the entries the receiver added, in arrival order.
				tmpFileInfo = moivelist.getFile(position);

				hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_MOIVE_PLAY);
				lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_MOIVE_PLAY);
				// Both values are ints split into two bytes. Example: FoldeIndex 2 and numInFolder
				// 300 (0x012C) give the payload 00 02 01 2C after the command bytes.
				fHi = (byte) SmartBTCommand.COMMAND_HI(tmpFileInfo.numInFolder);
				fLo = (byte) SmartBTCommand.COMMAND_LO(tmpFileInfo.numInFolder);
				foldHi = (byte) SmartBTCommand.COMMAND_HI(tmpFileInfo.FoldeIndex);
				foldLo = (byte) SmartBTCommand.COMMAND_LO(tmpFileInfo.FoldeIndex);
				// Six bytes: the command id, the folder index, then the number in folder, each with
				// its high byte first. The id is SLAVE_SELECT_MOIVE_PLAY for movies,
				// SLAVE_SELECT_MUSIC_PLAY for music, SLAVE_SELECT_PHOTO_PLAY for photos and
				// SLAVE_SELECT_EBOOK_PLAY for ebooks.
				byte[] b = { hi, lo, foldHi, foldLo, fHi, fLo };

				app.commandsendBytes(b);
				// Selecting a file shows the suspend icon, but playflag keeps its value, so the
				// next play-button press follows whatever playflag already holds.
				SolidImageButton b1 = (SolidImageButton) findViewById(R.id.btn_play);
				b1.setImageResource(R.drawable.icon_music_suspend);
			}

		});

		lv_music = (ListView) findViewById(R.id.lv_music);
		lv_music.setAdapter(musiclist);

		lv_music.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				TfFileInfo tmpFileInfo;

				tmpFileInfo = musiclist.getFile(position);

				byte hi, lo;
				byte fHi, fLo;
				byte foldHi, foldLo;

				hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_MUSIC_PLAY);
				lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_MUSIC_PLAY);
				fHi = (byte) SmartBTCommand.COMMAND_HI(tmpFileInfo.numInFolder);
				fLo = (byte) SmartBTCommand.COMMAND_LO(tmpFileInfo.numInFolder);
				foldHi = (byte) SmartBTCommand.COMMAND_HI(tmpFileInfo.FoldeIndex);
				foldLo = (byte) SmartBTCommand.COMMAND_LO(tmpFileInfo.FoldeIndex);
				byte[] b = { hi, lo, foldHi, foldLo, fHi, fLo };

				app.commandsendBytes(b);
				SolidImageButton b1 = (SolidImageButton) findViewById(R.id.btn_play);
				b1.setImageResource(R.drawable.icon_music_suspend);

			}
		});

		lv_photo = (ListView) findViewById(R.id.lv_photo);
		lv_photo.setAdapter(photolist);

		lv_photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				TfFileInfo tmpFileInfo;
				byte hi, lo;
				byte fHi, fLo;
				byte foldHi, foldLo;

				tmpFileInfo = photolist.getFile(position);

				hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_PHOTO_PLAY);
				lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_PHOTO_PLAY);
				fHi = (byte) SmartBTCommand.COMMAND_HI(tmpFileInfo.numInFolder);
				fLo = (byte) SmartBTCommand.COMMAND_LO(tmpFileInfo.numInFolder);
				foldHi = (byte) SmartBTCommand.COMMAND_HI(tmpFileInfo.FoldeIndex);
				foldLo = (byte) SmartBTCommand.COMMAND_LO(tmpFileInfo.FoldeIndex);
				byte[] b = { hi, lo, foldHi, foldLo, fHi, fLo };

				app.commandsendBytes(b);
				SolidImageButton b1 = (SolidImageButton) findViewById(R.id.btn_play);
				b1.setImageResource(R.drawable.icon_music_suspend);
			}
		});

		lv_ebook = (ListView) findViewById(R.id.lv_ebook);
		lv_ebook.setAdapter(ebooklist);

		lv_ebook.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				TfFileInfo tmpFileInfo;
				byte hi, lo;
				byte fHi, fLo;
				byte foldHi, foldLo;

				tmpFileInfo = ebooklist.getFile(position);

				hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_EBOOK_PLAY);
				lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_EBOOK_PLAY);
				fHi = (byte) SmartBTCommand.COMMAND_HI(tmpFileInfo.numInFolder);
				fLo = (byte) SmartBTCommand.COMMAND_LO(tmpFileInfo.numInFolder);
				foldHi = (byte) SmartBTCommand.COMMAND_HI(tmpFileInfo.FoldeIndex);
				foldLo = (byte) SmartBTCommand.COMMAND_LO(tmpFileInfo.FoldeIndex);
				byte[] b = { hi, lo, foldHi, foldLo, fHi, fLo };

				app.commandsendBytes(b);
				SolidImageButton b1 = (SolidImageButton) findViewById(R.id.btn_play);
				b1.setImageResource(R.drawable.icon_music_suspend);
			}
		});

		// Initial state shows only the music list, matching the default music selection that
		// onStart may resend.
		findViewById(R.id.lv_moive).setVisibility(View.GONE);
		findViewById(R.id.lv_music).setVisibility(View.VISIBLE);
		findViewById(R.id.lv_photo).setVisibility(View.GONE);
		findViewById(R.id.lv_ebook).setVisibility(View.GONE);

		// Registered for the whole life of the activity, up to onDestroy. Replies that arrive
		// while the screen is stopped are still decoded into the adapters.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BleService.ACTION_DATA_AVAILABLE);
		registerReceiver(mReceiver, filter);

	}

	/**
	 * Runs after onCreate and before onResume on first launch, and again each time the activity
	 * becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		byte hi, lo;
		byte[] b;

		// Command SLAVE_SELECT_MODE1 with payload 2 goes out on every onStart, including returns
		// from other activities.
		hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_MODE1);
		lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_MODE1);
		b = new byte[] { hi, lo, 2 };
		app.commandsendBytes(b);

		// Three seconds after start, if no nonzero music total has been stored, select the music
		// category again (SLAVE_SELECT_FILE_TYPE with 1).
		new Handler().postDelayed(new Runnable() {
			// Reads musicfiletotal when it runs, three seconds later, not when it was posted. A
			// SLAVE_GET_MUSIC_SUM reply with a nonzero total arriving in between cancels the
			// resend.
			public void run() {
				// 获取最新的数据

				if (musicfiletotal == 0) {
					byte hi, lo;
					byte[] b;

					hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_FILE_TYPE);
					lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_FILE_TYPE);
					b = new byte[] { hi, lo, SmartBTCommand.FILE_TYPE_MUSIC };
					app.commandsendBytes(b);

				}
			}
		}, 3000);
	}

	/**
	 * Unregisters the receiver that onCreate registered. The two calls must stay paired, because
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * init runs on every resume, but its null checks make adapter creation happen once per
	 * activity instance.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		init();

		// Every resume shows the music list again, whichever list was visible before the pause.
		findViewById(R.id.lv_moive).setVisibility(View.GONE);
		findViewById(R.id.lv_music).setVisibility(View.VISIBLE);
		findViewById(R.id.lv_photo).setVisibility(View.GONE);
		findViewById(R.id.lv_ebook).setVisibility(View.GONE);
	}

	/**
	 * Creates each adapter only if it is missing, tags it with its file type and attaches it to
	 * the list view found in onCreate. That makes onCreate a required predecessor.
	 */
	@SuppressLint("NewApi")
	private void init() {

		// Adapters are created once and then kept, so entries fetched earlier survive pause and
		// resume. Each gets its type's icon: 1 movie, 2 music, 3 photo, 4 ebook.
		if (moivelist == null) {
			moivelist = new FileInfoAdapter(getBaseContext());
			moivelist.setFiletype(1);
			lv_moive.setAdapter(moivelist);
		}
		if (musiclist == null) {
			musiclist = new FileInfoAdapter(getBaseContext());
			musiclist.setFiletype(2);
			lv_music.setAdapter(musiclist);
		}

		if (photolist == null) {
			photolist = new FileInfoAdapter(getBaseContext());
			photolist.setFiletype(3);
			lv_photo.setAdapter(photolist);
		}
		if (ebooklist == null) {
			ebooklist = new FileInfoAdapter(getBaseContext());
			ebooklist.setFiletype(4);
			lv_ebook.setAdapter(ebooklist);
		}
		// Asks the platform to rebuild the options menu.
		invalidateOptionsMenu();
	}

	/**
	 * Decodes device replies. The command id read at offset 3 picks the case. Item replies carry a
	 * folder index in bytes 7 and 8, a number in folder in bytes 9 and 10, and a name described
	 * from byte 22 on. Ids not listed in the switch are ignored.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BleService.ACTION_DATA_AVAILABLE.equals(action)) {
				// Raw reply frame from the BLE service; every case indexes it directly by fixed
				// offsets.
				byte[] buffer = intent
						.getByteArrayExtra(BleService.EXTRA_DATA);
				Log.i("info", "mp5: " + BytesUtils.BytesToString(buffer));
				int value;
				byte hi, lo;
				byte[] b;

				// command id without the top bit
				value = BytesUtils.byteToShort(buffer, 3);
				// Worked example of the mask: a reply carrying 0x8D06 and one carrying 0x0D06 both
				// come out as SLAVE_GET_MUSIC_SUM and reach the music-total case.
				value = value & 0x7fff;

				switch (value) {

				// Reply SLAVE_MUSIC_PLAY_COMPLAETE switches the title to u_pan when byte 2 is at
				// least 1 and byte 5 isn't 1, then asks for the music total. Zeroing musicfiletotal
				// lets the three-second check in onStart resend the music selection if no total has
				// come back yet.
				case SmartBTCommand.SLAVE_MUSIC_PLAY_COMPLAETE:
					// Bytes are signed, so this test passes only for values 1 to 127.
					if (buffer[2] >= 1) {
						if (buffer[5] != 1) {
							TextView tv = (TextView) findViewById(R.id.usbsdtitle);
							tv.setText(R.string.u_pan);
						}
					}

					hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_MUSIC_SUM);
					lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_MUSIC_SUM);
					b = new byte[] { hi, lo };
					app.commandsendBytes(b);

					musicfiletotal = 0;

					break;

				// Music listing starts here: store the total, empty the list, then ask for item 1.
				// Each item reply (SLAVE_GET_INC_MUSIC_INFO) asks for the next index, so the list
				// fills at one request per reply and stops if a reply doesn't arrive.
				case SmartBTCommand.SLAVE_GET_MUSIC_SUM:
					// The total is read from offset 5.
					musicfiletotal = BytesUtils.byteToShort(buffer, 5);
					// Keeps the low 16 bits as an unsigned count, so a negative short result such
					// as -1 becomes 65535.
					musicfiletotal = musicfiletotal & 0xffff;
					Log.i("info", " music : " + musicfiletotal);
					musicfiletotalcnt = 0;

					// The old entries are dropped before the first item request, so a new total
					// always restarts the list from index 1.
					musiclist.clear();
					musiclist.notifyDataSetChanged();

					// A total of zero sends no request, leaving the list empty and the chain idle.
					if (musicfiletotal != 0) {
						musicfiletotalcnt += 1;

						hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_INC_MUSIC_INFO);
						lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_INC_MUSIC_INFO);
						byte fileNumhi = (byte) SmartBTCommand.COMMAND_HI(musicfiletotalcnt);
						byte fileNumlo = (byte) SmartBTCommand.COMMAND_LO(musicfiletotalcnt);

						byte[] c = new byte[] { hi, lo, fileNumhi, fileNumlo };
						app.commandsendBytes(c);
					}

					break;

				case SmartBTCommand.SLAVE_GET_INC_MUSIC_INFO:
					// A reply with byte 2 equal to 1 and byte 5 equal to 127 is dropped. Nothing
					// is added and no next request is scheduled, so the chain stops here.
					if ((buffer[2] == 1) && (buffer[5] == 127)) {
						break;
					}

					String b_info = null;
					int lenNAME = 0x00;
					// Byte 22 is a signed length. The values 1 to 127 select a UTF-16LE name of
					// that many bytes starting at offset 23. Zero, or any byte with its top bit
					// set, selects the fixed field instead.
					lenNAME = buffer[22];

					if (lenNAME > 0) {

						if (buffer.length < (23 + lenNAME)) {
							break;
						}

						try {
							// lenNAME counts bytes, not characters. Example: 10 bytes decode to 5
							// UTF-16 code units. UTF-16LE is a charset every Java platform must
							// support, so the catch leaves the name null only in theory.
							b_info = new String(buffer, 23, lenNAME, "UTF-16LE");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {

						if (buffer.length < 22) {
							break;
						}
						// Eleven bytes at offsets 11 to 21, decoded with the platform default
						// charset.
						b_info = new String(buffer, 11, 11);
					}

					Log.i("info", "music lenNAME: " + b_info);

					TfFileInfo tmpFileInfo_music;

					tmpFileInfo_music = new TfFileInfo();
					tmpFileInfo_music.name = b_info;
					// Big-endian two-byte value. The masks undo sign extension. Example: buffer[9]
					// = 0x81 and buffer[10] = 0xC8 give 0x8100 + 200 = 33224, not a negative
					// number.
					tmpFileInfo_music.numInFolder = ((buffer[9] << 8) & 0xff00)
							+ (buffer[10] & 0xff);
					// Same decoding for bytes 7 and 8, which give the folder index sent back when
					// the entry is tapped.
					tmpFileInfo_music.FoldeIndex = ((buffer[7] << 8) & 0xff00)
							+ (buffer[8] & 0xff);

					Log.i("info", "music FoldeIndex : "
							+ tmpFileInfo_music.FoldeIndex);
					Log.i("info", "music numInFolder : "
							+ tmpFileInfo_music.numInFolder);
					// Entries are appended in reply order; no check rejects duplicates or
					// out-of-order replies.
					musiclist.addFile(tmpFileInfo_music);
					musiclist.notifyDataSetChanged();

					// Continues while the last requested index is at most the total. Example with
					// total 3: index 1 is requested at the total reply, and the replies to 1, 2
					// and 3 request 2, 3 and 4. The reply to 4 then fails the test.
					if (musicfiletotalcnt < (musicfiletotal + 1)) {

						// The 150 ms delay spaces the requests out. The counter is incremented
						// inside the runnable, so it only advances when the request is actually
						// sent.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								// musicfiletotalcnt always holds the index most recently
								// requested, counting from 1.
								musicfiletotalcnt += 1;

								byte hi, lo;
								byte[] b;

								hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_INC_MUSIC_INFO);
								lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_INC_MUSIC_INFO);
								byte fileNumhi = (byte) SmartBTCommand.COMMAND_HI(musicfiletotalcnt);
								byte fileNumlo = (byte) SmartBTCommand.COMMAND_LO(musicfiletotalcnt);

								b = new byte[] { hi, lo, fileNumhi, fileNumlo };
								app.commandsendBytes(b);

							}
						}, 150);

					}

					break;
				// Same chain as music: SLAVE_GET_MOIVE_SUM gives the movie total, and
				// SLAVE_GET_INC_MOIVE_INFO fetches each item.
				case SmartBTCommand.SLAVE_GET_MOIVE_SUM:
					moivefiletotal = BytesUtils.byteToShort(buffer, 5);
					moivefiletotal = moivefiletotal & 0xffff;
					Log.i("info", " moive : " + moivefiletotal);

					moivelist.clear();
					moivelist.notifyDataSetChanged();

					moivefiletotalcnt = 0;

					if (moivefiletotal != 0) {
						moivefiletotalcnt += 1;

						hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_INC_MOIVE_INFO);
						lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_INC_MOIVE_INFO);
						byte fileNumhi = (byte) SmartBTCommand.COMMAND_HI(moivefiletotalcnt);
						byte fileNumlo = (byte) SmartBTCommand.COMMAND_LO(moivefiletotalcnt);

						byte[] c = new byte[] { hi, lo, fileNumhi, fileNumlo };
						app.commandsendBytes(c);
					}
					break;

				case SmartBTCommand.SLAVE_GET_INC_MOIVE_INFO:
					// && binds tighter than ||, so a movie reply is also dropped when byte 2 is
					// below 17. That includes any byte 2 with its top bit set, since it reads as
					// negative. Nothing is added and the chain stops.
					if ((buffer[2] == 1) && (buffer[5] == 127) || (buffer[2] < 17)) {
						break;
					}

					String m_info = null;
					lenNAME = 0x00;
					lenNAME = buffer[22];
					if (lenNAME > 0) {
						if (buffer.length < (23 + lenNAME)) {
							break;
						}
						try {
							m_info = new String(buffer, 23, lenNAME, "UTF-16LE");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						if (buffer.length < 22) {
							break;
						}
						m_info = new String(buffer, 11, 11);
					}

					Log.i("info", "moive lenNAME: " + m_info);

					TfFileInfo tmpFileInfo_moive;

					tmpFileInfo_moive = new TfFileInfo();
					tmpFileInfo_moive.name = m_info;
					tmpFileInfo_moive.numInFolder = ((buffer[9] << 8) & 0xff00)
							+ (buffer[10] & 0xff);
					tmpFileInfo_moive.FoldeIndex = ((buffer[7] << 8) & 0xff00)
							+ (buffer[8] & 0xff);

					Log.i("info", "moive FoldeIndex : "
							+ tmpFileInfo_moive.FoldeIndex);
					Log.i("info", "moive numInFolder : "
							+ tmpFileInfo_moive.numInFolder);
					moivelist.addFile(tmpFileInfo_moive);
					moivelist.notifyDataSetChanged();

					if (moivefiletotalcnt < (moivefiletotal + 1)) {

						new Handler().postDelayed(new Runnable() {
							public void run() {
								moivefiletotalcnt += 1;

								byte hi, lo;
								byte[] b;

								hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_INC_MOIVE_INFO);
								lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_INC_MOIVE_INFO);
								byte fileNumhi = (byte) SmartBTCommand.COMMAND_HI(moivefiletotalcnt);
								byte fileNumlo = (byte) SmartBTCommand.COMMAND_LO(moivefiletotalcnt);

								b = new byte[] { hi, lo, fileNumhi, fileNumlo };
								app.commandsendBytes(b);

							}
						}, 150);
					}
					break;

				// Same chain as music: SLAVE_GET_PHOTO_SUM gives the photo total, and
				// SLAVE_GET_INC_PHOTO_INFO fetches each item.
				case SmartBTCommand.SLAVE_GET_PHOTO_SUM:
					photofiletotal = BytesUtils.byteToShort(buffer, 5);
					photofiletotal = photofiletotal & 0xffff;
					Log.i("info", " photo : " + photofiletotal);
					photofiletotalcnt = 0;

					photolist.clear();
					photolist.notifyDataSetChanged();

					if (photofiletotal != 0) {
						photofiletotalcnt += 1;

						hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_INC_PHOTO_INFO);
						lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_INC_PHOTO_INFO);
						byte fileNumhi = (byte) SmartBTCommand.COMMAND_HI(photofiletotalcnt);
						byte fileNumlo = (byte) SmartBTCommand.COMMAND_LO(photofiletotalcnt);

						byte[] c = new byte[] { hi, lo, fileNumhi, fileNumlo };
						app.commandsendBytes(c);
					}
					break;

				case SmartBTCommand.SLAVE_GET_INC_PHOTO_INFO:
					if ((buffer[2] == 1) && (buffer[5] == 127)) {
						break;
					}

					String p_info = null;
					lenNAME = 0x00;
					lenNAME = buffer[22];
					if (lenNAME > 0) {
						if (buffer.length < (23 + lenNAME)) {
							break;
						}
						try {
							p_info = new String(buffer, 23, lenNAME, "UTF-16LE");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						if (buffer.length < 22) {
							break;
						}
						p_info = new String(buffer, 11, 11);
					}

					Log.i("info", "photo lenNAME: " + p_info);

					TfFileInfo tmpFileInfo_photo;

					tmpFileInfo_photo = new TfFileInfo();
					tmpFileInfo_photo.name = p_info;
					tmpFileInfo_photo.numInFolder = ((buffer[9] << 8) & 0xff00)
							+ (buffer[10] & 0xff);
					tmpFileInfo_photo.FoldeIndex = ((buffer[7] << 8) & 0xff00)
							+ (buffer[8] & 0xff);

					Log.i("info", "photo FoldeIndex : "
							+ tmpFileInfo_photo.FoldeIndex);
					Log.i("info", "photo numInFolder : "
							+ tmpFileInfo_photo.numInFolder);
					photolist.addFile(tmpFileInfo_photo);
					photolist.notifyDataSetChanged();

					if (photofiletotalcnt < (photofiletotal + 1)) {

						new Handler().postDelayed(new Runnable() {
							public void run() {
								photofiletotalcnt += 1;

								byte hi, lo;
								byte[] b;

								hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_INC_PHOTO_INFO);
								lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_INC_PHOTO_INFO);
								byte fileNumhi = (byte) SmartBTCommand.COMMAND_HI(photofiletotalcnt);
								byte fileNumlo = (byte) SmartBTCommand.COMMAND_LO(photofiletotalcnt);

								b = new byte[] { hi, lo, fileNumhi, fileNumlo };
								app.commandsendBytes(b);

							}
						}, 150);
					}
					break;

				// Same chain as music: SLAVE_GET_EBOOK_SUM gives the ebook total, and
				// SLAVE_GET_INC_EBOOK_INFO fetches each item.
				case SmartBTCommand.SLAVE_GET_EBOOK_SUM:

					ebookfiletotal = BytesUtils.byteToShort(buffer, 5);
					ebookfiletotal = ebookfiletotal & 0xffff;
					Log.i("info", " ebook : " + ebookfiletotal);
					ebookfiletotalcnt = 0;

					ebooklist.clear();
					ebooklist.notifyDataSetChanged();

					if (ebookfiletotal != 0) {
						ebookfiletotalcnt += 1;

						hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_INC_EBOOK_INFO);
						lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_INC_EBOOK_INFO);
						byte fileNumhi = (byte) SmartBTCommand.COMMAND_HI(ebookfiletotalcnt);
						byte fileNumlo = (byte) SmartBTCommand.COMMAND_LO(ebookfiletotalcnt);

						byte[] c = new byte[] { hi, lo, fileNumhi, fileNumlo };
						app.commandsendBytes(c);
					}

					break;

				case SmartBTCommand.SLAVE_GET_INC_EBOOK_INFO:
					if ((buffer[2] == 1) && (buffer[5] == 127)) {
						break;
					}

					String e_info = null;
					lenNAME = 0x00;
					lenNAME = buffer[22];
					if (lenNAME > 0) {
						if (buffer.length < (23 + lenNAME)) {
							break;
						}
						try {
							e_info = new String(buffer, 23, lenNAME, "UTF-16LE");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						if (buffer.length < 22) {
							break;
						}
						e_info = new String(buffer, 11, 11);
					}

					Log.i("info", "ebook lenNAME: " + e_info);

					TfFileInfo tmpFileInfo_ebook;

					tmpFileInfo_ebook = new TfFileInfo();
					tmpFileInfo_ebook.name = e_info;
					tmpFileInfo_ebook.numInFolder = ((buffer[9] << 8) & 0xff00)
							+ (buffer[10] & 0xff);
					tmpFileInfo_ebook.FoldeIndex = ((buffer[7] << 8) & 0xff00)
							+ (buffer[8] & 0xff);

					Log.i("info", "ebook FoldeIndex : "
							+ tmpFileInfo_ebook.FoldeIndex);
					Log.i("info", "ebook numInFolder : "
							+ tmpFileInfo_ebook.numInFolder);
					ebooklist.addFile(tmpFileInfo_ebook);
					ebooklist.notifyDataSetChanged();

					if (ebookfiletotalcnt < (ebookfiletotal + 1)) {

						new Handler().postDelayed(new Runnable() {
							public void run() {
								ebookfiletotalcnt += 1;

								byte hi, lo;
								byte[] b;

								hi = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_INC_EBOOK_INFO);
								lo = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_INC_EBOOK_INFO);
								byte fileNumhi = (byte) SmartBTCommand.COMMAND_HI(ebookfiletotalcnt);
								byte fileNumlo = (byte) SmartBTCommand.COMMAND_LO(ebookfiletotalcnt);

								b = new byte[] { hi, lo, fileNumhi, fileNumlo };
								app.commandsendBytes(b);

							}
						}, 150);
					}
					break;

				}
			}
		}
	};

	/**
	 * For each category, the total comes from the latest total reply, and the count is the last
	 * item index requested. The reply handlers read both to decide whether to ask for another
	 * item.
	 */
	private int moivefiletotal = 0;
	private int moivefiletotalcnt = 0;

	/**
	 * musicfiletotal is also read by the delayed check in onStart and reset to zero by the
	 * play-complete reply.
	 */
	private int musicfiletotal = 0;
	private int musicfiletotalcnt = 0;

	private int photofiletotal = 0;
	private int photofiletotalcnt = 0;

	private int ebookfiletotal = 0;
	private int ebookfiletotalcnt = 0;

	/**
	 * The back key on its down event closes the activity, the same as the title-bar back control.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			finish();

		}
		// The event is still passed to the superclass after finish, for the back key as well as
		// for every other key.
		return super.onKeyDown(keyCode, event);
	}

}
