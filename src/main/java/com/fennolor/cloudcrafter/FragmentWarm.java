/*
 * Offers a cool/warm seek bar, a second 0–255 seek bar and two grids of preset modes. Each control
 * sets app.Lamp_on_off and sends a three-byte [high, low, value] command through
 * app.commandsendBytes. The first grid sends mode numbers 1–3 and the second grid sends 4–5, so
 * together they form one numbered range. A preset also moves the cool/warm bar, but setProgress
 * does not fire onStopTrackingTouch. As a result, a preset sends only the mode command and no
 * separate temperature value.
 */
package com.fennolor.cloudcrafter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;

public class FragmentWarm extends Fragment {

	private SmartBT app;
	
	/**
	 * Parallel arrays handed to AdapterGridColorTemp; a grid position indexes both, so their
	 * lengths and order must match.
	 */
	private int[] names1 = {
	        R.string.ct1,
	        R.string.ct2,
	        R.string.ct3
	};
	private int[] images1 = {
	        0xFFFFFFFF,
	        0xFFE5E5FE,
	        0xFFFCD856
	};
	
	private int[] names2 = {
	        R.string.ct4,
	        R.string.ct5
	};
	private int[] images2 = {
	        0xFFF29C27,       
	        0xFFEE8026        
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_warm, container, false);
		app = (SmartBT) getActivity().getApplicationContext();
		
//		color temperature 
		SeekBar sb_cool_warm=(SeekBar)v.findViewById(R.id.sb_warm);        
		// A 0–255 range lets the progress fit one byte; the cast keeps the low 8 bits, so 200 is
		// sent as bit pattern 0xC8. The bar starts at 0x80 regardless of app state.
		sb_cool_warm.setMax(255);
		sb_cool_warm.setProgress(0x80);
		sb_cool_warm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				app.Lamp_on_off=true;
				
				byte cmd1=(byte)SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_LED_COOL_WARM_TEMPERATURE);
				byte cmd0=(byte)SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_LED_COOL_WARM_TEMPERATURE);
				byte b[] = {cmd1,cmd0,(byte) seekBar.getProgress()};
				app.commandsendBytes(b); 
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			 @Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		
//		brightness 
		SeekBar sb_brightness=(SeekBar)v.findViewById( R.id.sb_lumin);
        sb_brightness.setMax(255);
        // The starting position comes from app.bright, but later moves are only sent, not written
        // back to app.bright.
        sb_brightness.setProgress(app.bright);
        sb_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	
			 @Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				 app.Lamp_on_off=true;
				 
	             byte cmd1=(byte)SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_LED_COLOR_TEMPERATURE);
	             byte cmd0=(byte)SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_LED_COLOR_TEMPERATURE);
	             byte b[] = {cmd1,cmd0,(byte) seekBar.getProgress()};
	             app.commandsendBytes(b); 
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			 @Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {       		
			}
		});

// 	standard color temperature mode
		GridView gridView = (GridView) v.findViewById(R.id.gv_color_temp1);
        gridView.setAdapter(new AdapterGridColorTemp(getActivity(), names1, images1));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// The bar is found through the activity's view hierarchy, which contains it once
            	// this fragment's view is attached.
            	SeekBar sb_cool_warm=(SeekBar)getActivity().findViewById(R.id.sb_warm);
	            if(position==0){
	            	sb_cool_warm.setProgress(0);
	            } else if(position==1) {
					sb_cool_warm.setProgress(0x55);
	            }else if(position==2) {
					sb_cool_warm.setProgress(0x80);
	            }
	            
				app.Lamp_on_off=true;
				byte cmd1=(byte)SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_LED_COLOR_TEMPERATURE_MODE);
				byte cmd0=(byte)SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_LED_COLOR_TEMPERATURE_MODE);
				// The mode byte is position + 1, e.g. position 2 sends 3.
				byte b[] = {cmd1,cmd0,(byte) (position+1)};
				app.commandsendBytes(b);
            }
        });
        
        GridView gridView1 = (GridView) v.findViewById(R.id.gv_color_temp2);
        gridView1.setAdapter(new AdapterGridColorTemp(getActivity(), names2, images2));
        gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            SeekBar sb_cool_warm=(SeekBar)getActivity().findViewById(R.id.sb_warm);
	            if(position==0){
	            	sb_cool_warm.setProgress(0xaa);
	            } else if(position==1) {
					sb_cool_warm.setProgress(255);
	            }
				app.Lamp_on_off=true;
				byte cmd1=(byte)SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_LED_COLOR_TEMPERATURE_MODE);
				byte cmd0=(byte)SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_LED_COLOR_TEMPERATURE_MODE);
				// The mode byte is position + 4, continuing after the first grid's 1–3, e.g.
				// position 1 sends 5.
				byte b[] = {cmd1,cmd0,(byte) (position+4)};
				app.commandsendBytes(b);
            }
        });
		return v;
	}
}
