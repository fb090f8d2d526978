/*
 * Builds a lamp-and-motor control panel and turns each user action into a short byte command: a
 * two-byte code from SmartBTCommand followed by one or three value bytes, handed to the shared
 * SmartBT application object through commandsendBytes. State that must outlive the screen lives on
 * that application object and seeds the widgets when the view is built, such as the lamp flag,
 * brightness, flash speed, motor speed and the flash-mode bit mask. Color buttons do not send
 * directly. They store RGB values and raise a flag that a 200 ms timer task picks up and sends.
 * The send_flag field mutes both checkbox listeners while the code itself changes their checked
 * state, and the activity pushes motor speed updates through a static callback that exists only
 * while the view does.
 */
package com.fennolor.cloudcrafter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.dialog.UpdateDialog;
import com.fennolor.view.ColorPickerView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentLamp extends Fragment {

    // ======================灯控====================================
    private SeekBar sb_lumin;
    private SeekBar sb_speed;
    private AlertDialog renameDialog;
    /**
     * Index into app.lightNameList of the entry being renamed, kept in a field because the
     * dialog's OK listener reads it later.
     */
    private int posi;
    private ArrayAdapter<String> adapter;
    private UpdateDialog updateDialog;
    private View rootView;
    ImageButton ib_red;
    ImageButton ib_yellow;
    ImageButton ib_green;
    ImageButton ib_lblue;
    ImageButton ib_blue;
    ImageButton ib_purple;
    ImageButton ib_redgreenblue;
    ImageButton ib_flash_alternately;
    ImageButton ib_flash_all;
    private CheckBox cb_led_power;
    private CheckBox cb_power;
    /**
     * The seven color buttons, walked on every color click so all can be reset before the chosen
     * one is lit.
     */
    ArrayList<ImageButton> al_ib;
    ArrayList<ImageButton> flash_ib;

    /**
     * Channel values 0..255 of the last chosen color, written on the UI thread and read by the
     * timer task when it builds the RGB command.
     */
    private int ledr;
    private int ledg;
    private int ledb;
    private ColorPickerView cpv;
    /**
     * While false, both checkbox listeners skip sending, so code can call setChecked to sync the
     * UI without emitting lamp or mode commands; it is volatile because the timer thread sets it
     * back to true.
     */
    private volatile boolean send_flag = true;
    /**
     * Set by a color click and cleared by the timer task when it sends, so several clicks within
     * one 200 ms tick collapse into one command carrying the last color.
     */
    private volatile boolean RGBsend_flag=false;
    private Timer timer;
    private int led_status=0;
    private int motor_status=0;
    // ============================================================
    /**
     * 灯光改名
     **/
    public interface LightNameOnClickListener {
        void LightNameOnClick();
    }

    LightNameOnClickListener lnListenr;
    private SmartBT app;
    private AlertDialog ad;
    /**
     * 速度档位0，停止，1中，2高
     **/
    private static int suduStatus = 0;
    private TextView suduTV;
    /**
     * Receives the motor speed value from the activity and only updates the label text.
     */
    private class MotorSpeedStatusImp  implements ActivityMainmenu1.MotorSpeedStatus{
        @Override
        public void status(int status){
            setStatus(status);
        }
    }
    private  MotorSpeedStatusImp speedImp=new MotorSpeedStatusImp();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_lamp, container, false);
            app = (SmartBT) getActivity().getApplicationContext();

			View v = rootView;
			suduTV = (TextView) v.findViewById(R.id.sudu_tv);
            // Shows the stored motor speed value (0, 180 or 255) on the label before any tap.
            setStatus(app.motor_speed_status);
            suduTV.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Each tap moves to the next level and switchSudu wraps 3 back to 0, so taps
                    // cycle stop, middle, high, stop.
                    suduStatus++;
                    switchSudu();
                }
            });
			isLunarSetting();
			cb_led_power = (CheckBox) v.findViewById(R.id.cb_led_power);
			cb_power = (CheckBox) v.findViewById(R.id.cb_power);
			// The initial state is set before the listener below is attached, so it sends no
			// command.
			if (app.Lamp_on_off) {
				cb_led_power.setChecked(true);

			} else
				cb_led_power.setChecked(false);
			// Power counts as on when either the motor or the lamp flag is on; nothing here sets
			// it back to false.
			if(app.Motor_on_off || app.Lamp_on_off)
            app.power_on_off=true;
			cb_led_power.setButtonDrawable(R.drawable.button_power);
			/***
			 * 灯光开关
			 */
			cb_led_power.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.d("FragmentLamp", "cb_led_power setOnCheckedChangeListener");
					// A false flag means the change came from setChecked in the brightness or
					// color handlers, which send their own command instead.
					if (send_flag) {
						byte[] b = new byte[3];
						b[0] = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.LED_ONOFF);
						b[1] = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.LED_ONOFF);
						if (isChecked) {
							b[2] = (byte) 1;
							app.commandsendBytes(b);
							app.power_on_off=true;
							app.Lamp_on_off=true;
							led_status=1;
							// Turning the lamp on while the motor-mode box is unchecked resets
							// motor_status to 0.
							if(! cb_power.isChecked())
							    motor_status=0;
							
						} else {
							b[2] = (byte) 0;
							led_status=0;
							app.commandsendBytes(b);
							// Turning off clears only the lamp flag; app.power_on_off keeps its
							// value.
							app.Lamp_on_off = false;

						}
					}

				}

			});
			/***
			 * 电机模式
			 */
			cb_power.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (send_flag) {
						if (isChecked) {
							// Checked sends mode value 3 with the bluetooth icon, unchecked sends
							// 2 with the usb icon, both as SLAVE_SELECT_MODE.
							cb_power.setBackgroundResource(R.drawable.bluetooth);
							byte[] b = new byte[3];
							b[0] = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_MODE);
							b[1] = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_MODE);
							b[2] = (byte) 3;
							app.commandsendBytes(b);

						} else {
							cb_power.setBackgroundResource(R.drawable.usb);

							byte[] b = new byte[3];
							b[0] = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SELECT_MODE);
							b[1] = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SELECT_MODE);
							b[2] = (byte) 2;
							app.commandsendBytes(b);
						}
					}
				}

			});
			/***
			 * 亮度
			 */
			sb_lumin = (SeekBar) v.findViewById(R.id.sb_lumin);
			// Range 0..255 so the progress fits one command byte.
			sb_lumin.setMax(255);
			sb_lumin.setProgress(app.bright);
			sb_lumin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


				}


				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

							// Muting first means the setChecked calls below update the boxes
							// without their listeners sending on/off or mode commands, so only the
							// brightness command goes out.
							send_flag = false;
							cb_power.setChecked(true);
							cb_led_power.setChecked(true);

							// Set directly because the muted lamp listener does not update these
							// flags.
							app.Lamp_on_off=true;app.power_on_off=true;
						byte[] b = new byte[3];
						b[0] = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.LED_ILLUMIN);
						b[1] = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.LED_ILLUMIN);
						// Casting keeps the low eight bits, so progress 200 goes out as 0xC8 and
						// the whole 0..255 range maps to one unsigned byte.
						b[2] = (byte) seekBar.getProgress();
						app.commandsendBytes(b);
						send_flag = true;

				}

			});
			/***
			 * 速度
			 */
			sb_speed = (SeekBar) v.findViewById(R.id.sb_speed);
			sb_speed.setMax(255);
			sb_speed.setProgress(app.led_falsh_speed);
			sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// Only the released position is sent, as SLAVE_SET_LED_FLASH_SPEED, and the lamp
				// is marked on.
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					send_flag = false;
					app.Lamp_on_off=true;
						byte[] b = new byte[3];
						b[0] = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SET_LED_FLASH_SPEED);
						b[1] = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SET_LED_FLASH_SPEED);
						b[2] = (byte) seekBar.getProgress();
						app.commandsendBytes(b);
						send_flag = true;
				}

			});

			ib_red = (ImageButton) v.findViewById(R.id.ib_red);
			ib_yellow = (ImageButton) v.findViewById(R.id.ib_yellow);
			ib_green = (ImageButton) v.findViewById(R.id.ib_green);
			ib_lblue = (ImageButton) v.findViewById(R.id.ib_lblue);
			ib_blue = (ImageButton) v.findViewById(R.id.ib_blue);
			ib_purple = (ImageButton) v.findViewById(R.id.ib_purple);
			ib_redgreenblue = (ImageButton) v.findViewById(R.id.ib_redgreenblue);
			al_ib = new ArrayList<ImageButton>();
			al_ib.add(ib_red);
			al_ib.add(ib_yellow);
			al_ib.add(ib_green);
			al_ib.add(ib_lblue);
			al_ib.add(ib_blue);
			al_ib.add(ib_purple);
			al_ib.add(ib_redgreenblue);
			
			/***
			 * 颜色按键
			 */
			for (final ImageButton ib : al_ib) {
				ib.setImageResource(R.drawable.empty);
				ib.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageButton ibb = (ImageButton) v;
						// Reset every button to its off drawable first, then light only the
						// clicked one, so exactly one color shows as selected.
						for (ImageButton ib : al_ib) {
							if (ib.equals(ib_red)) {
								ib.setBackgroundResource(R.drawable.red_off);
							}
							else if (ib.equals(ib_yellow))
								ib.setBackgroundResource(R.drawable.redgreen_off);
							else if (ib.equals(ib_green))
								ib.setBackgroundResource(R.drawable.green_off);
							else if (ib.equals(ib_lblue))
								ib.setBackgroundResource(R.drawable.greenblue_off);
							else if (ib.equals(ib_blue))
								ib.setBackgroundResource(R.drawable.blue_off);
							else if (ib.equals(ib_purple))
								ib.setBackgroundResource(R.drawable.redblue_off);
							else if (ib.equals(ib_redgreenblue))
								ib.setBackgroundResource(R.drawable.redgreenblue_off);
						}
						// Each button picks a standard opaque color that is split into channels
						// below, for example yellow gives 255, 255, 0 and cyan gives 0, 255, 255.
						int color = 0;
						if (ibb.equals(ib_red)) {
							color = Color.RED;
							ibb.setBackgroundResource(R.drawable.red_on);
						}

						else if (ibb.equals(ib_yellow)) {
							color = Color.YELLOW;
							ibb.setBackgroundResource(R.drawable.redgreen_on);
						} else if (ibb.equals(ib_green)) {
							color = Color.GREEN;
							ibb.setBackgroundResource(R.drawable.green_on);
						} else if (ibb.equals(ib_lblue)) {
							color = Color.CYAN;
							ibb.setBackgroundResource(R.drawable.greenblue_on);
						} else if (ibb.equals(ib_blue)) {
							color = Color.BLUE;
							ibb.setBackgroundResource(R.drawable.blue_on);
						} else if (ibb.equals(ib_purple)) {
							color = Color.MAGENTA;
							ibb.setBackgroundResource(R.drawable.redblue_on);
						} else if (ibb.equals(ib_redgreenblue)) {
							color = Color.WHITE;
							ibb.setBackgroundResource(R.drawable.redgreenblue_on);
						}

						// Stays muted until the timer task sends the RGB command and restores it,
						// so the setChecked calls here emit no on/off or mode command.
						send_flag = false;
						ledr = Color.red(color);
						ledg = Color.green(color);
						ledb = Color.blue(color);
                        app.power_on_off=true;
                        cb_power.setChecked(true);
                        cb_led_power.setChecked(true);
                        app.Lamp_on_off=true;
                        // setProgress only fires onProgressChanged, which is empty, so brightness
                        // 255 is stored and shown here but not sent.
                        sb_lumin = (SeekBar) getActivity().findViewById(R.id.sb_lumin);
                        app.bright=255;
                        sb_lumin.setProgress(app.bright);

					// Raised after the channel values are written, so the timer thread reads a
					// complete color.
					RGBsend_flag=true;
					}
					
					
				});
				

			}
			ib_flash_alternately = (ImageButton) v.findViewById(R.id.ib_flash_alternately);
			ib_flash_all = (ImageButton) v.findViewById(R.id.ib_flash_all);
			flash_ib = new ArrayList<ImageButton>();
			flash_ib.add(ib_flash_alternately);
			flash_ib.add(ib_flash_all);

			// Bit 0 of led_falsh_mode is the alternate flash and bit 1 the all-flash; both may be
			// set at once.
			if ((app.led_falsh_mode & 1) == 0)
				ib_flash_alternately.setBackgroundResource(R.drawable.flash_alternately_off);
			else
				ib_flash_alternately.setBackgroundResource(R.drawable.flash_alternately_on);
			if ((app.led_falsh_mode & 2) == 0)
				ib_flash_all.setBackgroundResource(R.drawable.flash_all_off);
			else
				ib_flash_all.setBackgroundResource(R.drawable.flash_all_on);

			for (final ImageButton ib : flash_ib) {
				ib.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageButton ibb = (ImageButton) v;

						// Each tap toggles only its own bit: from mode 0, tapping alternate gives
						// 1, tapping all then gives 3, and tapping alternate again gives 2.
						if (ibb.equals(ib_flash_alternately)) {
							if ((app.led_falsh_mode & 1) == 0) {
								app.led_falsh_mode |= 1;
								ib_flash_alternately.setBackgroundResource(R.drawable.flash_alternately_on);
							} else {
								ib_flash_alternately.setBackgroundResource(R.drawable.flash_alternately_off);

								app.led_falsh_mode &= ~1;
							}

						}
						if (ibb.equals(ib_flash_all)) {
							if ((app.led_falsh_mode & 2) == 0) {
								app.led_falsh_mode |= 2;
								ib_flash_all.setBackgroundResource(R.drawable.flash_all_on);
							} else {
								ib_flash_all.setBackgroundResource(R.drawable.flash_all_off);
								app.led_falsh_mode &= ~2;

							}

						}
						byte[] b = new byte[3];
						b[0] = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SET_LED_FLASH_MODE);
						b[1] = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SET_LED_FLASH_MODE);
						// The whole mask is sent, so the device receives both flags on every tap.
						b[2] = (byte) app.led_falsh_mode;
						app.commandsendBytes(b);

					}
				});
			}

			// The task runs on the timer's own thread, first after 200 ms and then every 200 ms,
			// until onDestroy cancels it.
			timer = new Timer();
	        TimerTask task = new TimerTask() {			
				@Override				
				public void run() {
				if(RGBsend_flag){	
			    	RGBsend_flag=false;
					// Five bytes: command code high and low, then red, green, blue.
					byte[] b = new byte[5];
					b[0] = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.LED_RGB);
					b[1] = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.LED_RGB);
					b[2] = (byte) ledr;
					b[3] = (byte) ledg;
					b[4] = (byte) ledb;
					app.commandsendBytes(b);
					send_flag = true;
				 }			
				}				
			};		
			timer.schedule(task, 200, 200);	
		}

		// Runs on every call, including reuse of the cached view, so the drawables always match
		// the current mask.
		if ((app.led_falsh_mode & 1) == 0)
			ib_flash_alternately.setBackgroundResource(R.drawable.flash_alternately_off);
		else
			ib_flash_alternately.setBackgroundResource(R.drawable.flash_alternately_on);
		if ((app.led_falsh_mode & 2) == 0)
			ib_flash_all.setBackgroundResource(R.drawable.flash_all_off);
		else
			ib_flash_all.setBackgroundResource(R.drawable.flash_all_on);
        // Registered each time the view is returned and cleared in onDestroyView, so speed updates
        // reach the label only while the view exists.
        ActivityMainmenu1.setMotorSpeedStatus(speedImp);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement LightNameOnClickListener, otherwise this cast throws
		// ClassCastException.
		lnListenr = (LightNameOnClickListener) activity;
	}
	
	// 判断是不是中文环境
	public boolean isLunarSetting() {
		// True only when getLanguageEnv yields zh-CN or zh-TW; Chinese with country HK yields
		// plain "zh" and gives false.
		boolean isLunarSetting = false;
		String language = getLanguageEnv();
		if (language != null && (language.trim().equals("zh-CN") || language.trim().equals("zh-TW"))) {
			isLunarSetting = true;
		}
		return isLunarSetting;
	}

	// 当前语言环境
	private String getLanguageEnv() {
		// For Chinese and Portuguese with a matching country this builds a tag such as "pt-BR";
		// any other locale returns just the language code, for example "en".
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
		String country = l.getCountry().toLowerCase(l);
		if ("zh".equals(language)) {
			if ("cn".equals(country)) {
				language = "zh-CN";
			} else if ("tw".equals(country)) {
				language = "zh-TW";
			}
		} else if ("pt".equals(language)) {
			if ("br".equals(country)) {
				language = "pt-BR";
			} else if ("pt".equals(country)) {
				language = "pt-PT";
			}
		}
		return language;
	}

	// 打开重新命名的 对话栏
	private void showReameDialog(int position) {
		// OK writes a non-empty name into app.lightNameList at posi and refreshes the adapter; an
		// empty name is not saved.
		final EditText rename = new EditText(getActivity());
		posi = position;
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.rename).setView(rename).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String name = rename.getText().toString();
				if (name.length() > 0) {
					app.lightNameList.set(posi, name);
					adapter.notifyDataSetChanged();
					renameDialog.dismiss();
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				renameDialog.dismiss();
			}
		});
		// Kept in renameDialog so both button listeners can dismiss it.
		renameDialog = b.show();
	}
	

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Wraps suduStatus into 0..2, so any value above 2 becomes 0, then shows the label and sends
     * SLAVE_SET_MOTOR_SPEED with 0, 180 or 255.
     */
    private void switchSudu(){
        if(suduStatus<0){
            suduStatus=0;
        }
        if(suduStatus>2){
            suduStatus=0;
        }
        switch(suduStatus){
            case 0:
                suduTV.setText(getResources().getString(R.string.stop));
                byte[] b = new byte[3];
                b[0] = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SET_MOTOR_SPEED);
                b[1] = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SET_MOTOR_SPEED);
                b[2] =0 ;
                app.commandsendBytes(b);
                break;
            case 1:
                suduTV.setText(getResources().getString(R.string.midle_speed));
                byte[] b1 = new byte[3];
                b1[0] = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SET_MOTOR_SPEED);
                b1[1] = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SET_MOTOR_SPEED);
                // These match the 0/180/255 values that setStatus displays.
                b1[2] = (byte) 180;
                app.commandsendBytes(b1);
                break;
            case 2:
                suduTV.setText(getResources().getString(R.string.height_speed));
                byte[] b2 = new byte[3];
                b2[0] = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SET_MOTOR_SPEED);
                b2[1] = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SET_MOTOR_SPEED);
                // 180 and 255 become negative Java bytes but keep the bit patterns 0xB4 and 0xFF
                // on the wire.
                b2[2] = (byte) 255;
                app.commandsendBytes(b2);
                break;
        }
    }
	/**
	 * Values other than 0, 180 and 255 leave the label unchanged, and the null check skips calls
	 * that arrive before the label exists.
	 */
	private void setStatus(int status){
       if(suduTV!=null){
           switch(status){
               case 0:
                   suduTV.setText(getResources().getString(R.string.stop));
                   break;
               case 180:
                   suduTV.setText(getResources().getString(R.string.midle_speed));
                   break;
               case 255:
                   suduTV.setText(getResources().getString(R.string.height_speed));
                   break;
           }
       }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is made once with the view, so it ends with the fragment.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the static callback so the activity stops updating this fragment's label once its
        // view is gone.
        ActivityMainmenu1.setMotorSpeedStatus(null);
    }
}
