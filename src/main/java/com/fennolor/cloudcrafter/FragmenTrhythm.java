/*
 * Shows a vertical slider beside a ladder view. While the slider is dragged, its progress is
 * mirrored into the ladder and a text label. On release the value is sent to the device as a
 * three-byte music-type command through the application object.
 */
package com.fennolor.cloudcrafter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.view.LadderView;
import com.fennolor.widget.seekbar.VerticalSeekBar2;

public class FragmenTrhythm extends Fragment {

	private SmartBT app;
	private LadderView ladderView;
	private VerticalSeekBar2 seebar;
	private TextView currentSensitivityTv;
	private int sensitivity_id[]=new int[20];
	private TextView tv_music_vaule;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_rhythm, container, false);
		app = (SmartBT)getActivity().getApplicationContext();
		ladderView = (LadderView)v.findViewById(R.id.ladder_view);
		seebar = (VerticalSeekBar2)v.findViewById(R.id.sb_speed);
		currentSensitivityTv = (TextView) v.findViewById(R.id.current_sensitivity_tv);
		
		seebar.setThumbSizePx(100,100);
		// The slider starts at 14 on a 0 to 20 scale, and the ladder is synced to it once below,
		// before any drag.
		seebar.setProgress(14);
		seebar.setMaxProgress(20);
	
		int progress = seebar.getProgress();
		ladderView.setCurrentProcess(progress);
		ladderView.invalidate();
		seebar.setOnSlideChangeListener(new VerticalSeekBar2.SlideChangeListener() {

			@Override
			public void onStart(VerticalSeekBar2 slideView, int progress) {
			}

			@Override
			public void onProgress(VerticalSeekBar2 slideView, int progress) {
				ladderView.setCurrentProcess(progress);
				ladderView.invalidate();
				currentSensitivityTv.setText(String.valueOf(progress ));
			}

			@Override
			public void onStop(VerticalSeekBar2 slideView, int progress) {
				// Sets the shared lamp flag on the application object before each send.
				app.Lamp_on_off = true;
				byte val_1 = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_SET_MUSIC_TYPE);
				byte val_2 = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_SET_MUSIC_TYPE);	
				// Scales progress by 7 and truncates to a signed byte. Example: 14 gives 98, but
				// 20 gives 140, which is stored as -116, the value the log then prints.
				byte val_3 = (byte) (progress * 7);
				// Command layout: high byte of the command code, low byte, then the value byte.
				byte[] b = {val_1,val_2,val_3};
				app.commandsendBytes(b);
				Log.d("tag", "progress : " + progress + "     val " + val_3);
			}
		});

		return v;
	}

	
}
