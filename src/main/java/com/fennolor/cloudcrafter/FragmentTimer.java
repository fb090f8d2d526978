/*
 * Builds a ten-row list of timer settings and a sleep seek bar, and sends command byte arrays
 * through app.commandsendBytes. Row labels and switch states come from the shared application
 * object's alarmTimeStr and alarmOn lists, indexed by row position. Tapping a row with non-empty
 * time text records its position in item and opens a TimePickerDialog. The dialog's callback otsl
 * maps that position to a command, sends [high byte, low byte, hour, minute], and writes the
 * formatted time back to both the row and app.alarmTimeStr. TimeSet applies a time the same way
 * but sends nothing.
 */
package com.fennolor.cloudcrafter;

import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

public class FragmentTimer extends Fragment {

	/**
	 * mHour and mMinute hold the last picked or applied time; mSec is only written.
	 */
	int mHour;
	int mMinute;
	int mSec;
	/**
	 * Position of the last tapped row, set in the click handler and read later by otsl, so a tap
	 * always comes before the dialog callback.
	 */
	int item=0;

	ListView lv;
	ArrayList<ListItemAlarm> al_lis;
	AdapterListItemAlarm alsi;
	private SmartBT app;
	private SeekBar sb_sleep;
	private TextView tv_sleep_vaule; 

	/**
	 * Time-picker callback shared by every row dialog; it acts on whichever row item currently
	 * names.
	 */
	TimePickerDialog.OnTimeSetListener otsl=new TimePickerDialog.OnTimeSetListener() {
		// 设置时间
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour=hourOfDay;
			mMinute=minute;

			int com=0;
			boolean enable=false;
			// The title rows 0, 3 and 6 match no case, so enable stays false and nothing is sent
			// or stored for them.
			switch (item){
			case 1:
				com=SmartBTCommand.SLAVE_SET_LED_ON_TIME;
				enable=true;
				break;
			case 2:
				com=SmartBTCommand.SLAVE_SET_LED_OFF_TIME;
				enable=true;
				break;
			case 4:
				com=SmartBTCommand.SLAVE_SET_MUISIC_ON_TIME;
				enable=true;
				break;
			case 5:
				com=SmartBTCommand.SLAVE_SET_MUISIC_OFF_TIME;
				enable=true;
				break;
			case 7:
				com=SmartBTCommand.SLAVE_SET_ALARM1_TIME;
				enable=true;
				break;
			case 8:
				com=SmartBTCommand.SLAVE_SET_ALARM2_TIME;
				enable=true;
				break;
			case 9:
				com=SmartBTCommand.SLAVE_SET_ALARM3_TIME;
				enable=true;
				break;
			case 11:
				com=SmartBTCommand.SLAVE_SET_ALARM4_TIME;
				enable=true;
				break;
			}
			if(enable==true){
				// The command id is split into a high and a low byte; for 07:05 the packet is [hi,
				// lo, 7, 5], and hours 0–23 and minutes 0–59 always fit in a byte.
				byte cmd1=(byte)SmartBTCommand.COMMAND_HI(com);
				byte cmd0=(byte)SmartBTCommand.COMMAND_LO(com);

				byte b[] = {cmd1,cmd0,(byte)mHour,(byte)mMinute};
				app.commandsendBytes(b);
				// "%02d:%02d" turns 7 and 5 into "07:05"; storing it in app.alarmTimeStr lets
				// onCreateView show it again when the view is rebuilt.
				al_lis.get(item).text2=String.format("%02d:%02d", mHour,mMinute);
				app.alarmTimeStr.set(item,al_lis.get(item).text2);
				alsi.notifyDataSetChanged();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_timer, container, false);
		app = (SmartBT) getActivity().getApplicationContext();

		// Rows are added in a fixed order with index equal to list position, which the click
		// position, item and the app list lookups all rely on; title rows get empty text2.
		al_lis=new ArrayList<ListItemAlarm>();
		Resources r= getResources();
		{
			ListItemAlarm lis=new ListItemAlarm();
			{
				lis.index=0;
				lis.isTitle=true;
				lis.icon=R.drawable.timing_ic_lamp;
				lis.text1=r.getString(R.string.auto_light);
				lis.text2="";
				lis.switchShow=true;
				// alarmOn is read only for rows that show a switch (0, 3, 7, 8, 9).
				lis.switchOn=app.alarmOn.get(lis.index);
				al_lis.add(lis);
			}
			ListItemAlarm lis1=new ListItemAlarm();
			{
				lis1.index=1;
				lis1.text1=r.getString(R.string.open_time);
				lis1.text2=app.alarmTimeStr.get(lis1.index);
				al_lis.add(lis1);
			}
			ListItemAlarm lis2=new ListItemAlarm();
			{
				lis2.index=2;
				lis2.text1=r.getString(R.string.close_time);
				lis2.text2=app.alarmTimeStr.get(lis2.index);
				al_lis.add(lis2);
			}
			ListItemAlarm lis3=new ListItemAlarm();
			{
				lis3.index=3;
				lis3.isTitle=true;
				lis3.switchShow=true;
				lis3.switchOn=app.alarmOn.get(lis3.index);
				lis3.icon=R.drawable.timing_ic_music;
				lis3.text1=r.getString(R.string.auto_music);
				lis3.text2="";
				al_lis.add(lis3);
			}
			ListItemAlarm lis4=new ListItemAlarm();
			{
				lis4.index=4;
				lis4.text1=r.getString(R.string.open_time);
				lis4.text2=app.alarmTimeStr.get(lis4.index);
				al_lis.add(lis4);
			}
			ListItemAlarm lis5=new ListItemAlarm();
			{
				lis5.index=5;
				lis5.text1=r.getString(R.string.close_time);
				lis5.text2=app.alarmTimeStr.get(lis5.index);
				al_lis.add(lis5);
			}
			ListItemAlarm lis6=new ListItemAlarm();
			{
				lis6.index=6;
				lis6.isTitle=true;
				lis6.icon=R.drawable.list_alarm_ico;
				lis6.text1=r.getString(R.string.alarm);
				lis6.text2="";
				al_lis.add(lis6);
			}
			ListItemAlarm lis7=new ListItemAlarm();
			{
				lis7.index=7;
				lis7.text1=r.getString(R.string.alarm1);
				lis7.text2=app.alarmTimeStr.get(lis7.index);
				lis7.switchShow=true;
				lis7.switchOn=app.alarmOn.get(lis7.index);
				al_lis.add(lis7);
			}
			ListItemAlarm lis8=new ListItemAlarm();
			{
				lis8.index=8;
				lis8.text1=r.getString(R.string.alarm2);
				lis8.text2=app.alarmTimeStr.get(lis8.index);
				lis8.switchShow=true;
				lis8.switchOn=app.alarmOn.get(lis8.index);
				al_lis.add(lis8);
			}
			ListItemAlarm lis9=new ListItemAlarm();
			{
				lis9.index=9;
				lis9.text1=r.getString(R.string.alarm3);
				lis9.text2=app.alarmTimeStr.get(lis9.index);
				lis9.switchShow=true;
				lis9.switchOn=app.alarmOn.get(lis9.index);
				al_lis.add(lis9);
			}
		}
		lv=(ListView) v.findViewById(R.id.lv_list);
		alsi=new AdapterListItemAlarm(getActivity(),al_lis);
		lv.setAdapter(alsi);

		// The dialog opens at the current clock time, not the stored one, in 12-hour mode (false);
		// rows whose text2 is empty, the titles, open nothing.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View item,int position, long id) {
				final Calendar c1 = Calendar.getInstance();
				mHour = c1 .get(Calendar.HOUR_OF_DAY);
				mMinute = c1 .get(Calendar.MINUTE);
				mSec=c1 .get(Calendar.SECOND);
				FragmentTimer.this.item=position;
				if(al_lis.get(position).text2.length()>0) {
					TimePickerDialog tp=new TimePickerDialog(getActivity(), otsl, mHour, mMinute, false);
					tp.show();
				}
			}
		});
		// On screens with app.height up to 800, the list height is fixed to the measured rows plus
		// dividers minus 40, e.g. ten 100 px rows with 1 px dividers give 1000 + 9 - 40 = 969.
		if (app.height<=800){
			int totalHeight = 0;
			for (int i = 0; i < alsi.getCount(); i++) {
				View listItem = alsi.getView(i, null, lv);
				listItem.measure(0, 0); //计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
			}
			ViewGroup.LayoutParams params = lv .getLayoutParams();
			params.height = totalHeight + (lv .getDividerHeight() * (alsi.getCount() - 1)) - 40;
			lv .setLayoutParams(params);
		}
		tv_sleep_vaule=(TextView)v.findViewById(R.id.iv_vaule);
		tv_sleep_vaule.setText("" + app.sleep);

		sb_sleep=(SeekBar)v.findViewById( R.id.sb_sleep);
		// Steps 0–12, each worth 30 units of app.sleep; app.sleep 90 gives progress 3, and integer
		// division turns 100 into 3 as well.
		sb_sleep.setMax(12);
		if (app.sleep>0){
			sb_sleep.setProgress(app.sleep/30);
		} else {
			sb_sleep.setProgress(0);
		}
		sb_sleep.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				app.Lamp_on_off=true;

				// The packet carries the step number, not app.sleep; app.sleep is then stored as
				// step × 30.
				byte cmd1=(byte)SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SET_SLEEP);
				byte cmd0=(byte)SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SET_SLEEP);
				byte b[] = {cmd1,cmd0,(byte)seekBar.getProgress()};
				app.commandsendBytes(b);

				app.sleep=seekBar.getProgress()*30;
				tv_sleep_vaule.setText("" + app.sleep);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		// One second after creation, the label and bar re-read app.sleep so a value changed in the
		// meantime is shown; the Handler posts to the thread that created it.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				tv_sleep_vaule.setText("" + app.sleep);
				if (app.sleep > 0){
					sb_sleep.setProgress(app.sleep / 30);
				} else {
					sb_sleep.setProgress(0);
				}
			}
		}, 1000);
		return v;
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}

	/**
	 * Requires onCreateView to have run, since al_lis and alsi are only created there; pos indexes
	 * both the row list and app.alarmTimeStr.
	 */
	public void TimeSet(int pos,int hour,int minute) {
		mHour=hour;
		mMinute=minute;
		al_lis.get(pos).text2=String.format("%02d:%02d", mHour,mMinute);
		app.alarmTimeStr.set(pos,al_lis.get(pos).text2);
		alsi.notifyDataSetChanged();
	}
}
