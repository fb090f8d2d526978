package com.fennolor.cloudcrafter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the timer screen: title rows with an icon and a name, time rows with a name and a
 * time, and a switch where the row has one. Turning a switch keeps its state in app.alarmOn at
 * the row's index and sends that timer's enable or disable command.
 */
public class AdapterListItemAlarm extends BaseAdapter {
	private final ArrayList<ListItemAlarm> items;
	private final LayoutInflater inflater;
	private final SmartBT app;

	public AdapterListItemAlarm(Context context, ArrayList<ListItemAlarm> items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
		app = (SmartBT) context.getApplicationContext();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * The enable and disable commands of the timer a row switches, or null for a row with none.
	 */
	private static int[] commands(int index) {
		switch (index) {
		case 0:
			return new int[] { SmartBTCommand.SLAVE_ENABLE_LED_TIME, SmartBTCommand.SLAVE_DISABLE_LED_TIME };
		case 3:
			return new int[] { SmartBTCommand.SLAVE_ENABLE_MUISIC_TIME, SmartBTCommand.SLAVE_DISABLE_MUISIC_TIME };
		case 7:
			return new int[] { SmartBTCommand.SLAVE_ENABLE_ALARM1, SmartBTCommand.SLAVE_DISABLE_ALARM1 };
		case 8:
			return new int[] { SmartBTCommand.SLAVE_ENABLE_ALARM2, SmartBTCommand.SLAVE_DISABLE_ALARM2 };
		case 9:
			return new int[] { SmartBTCommand.SLAVE_ENABLE_ALARM3, SmartBTCommand.SLAVE_DISABLE_ALARM3 };
		default:
			return null;
		}
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = inflater.inflate(R.layout.listitem_alarm, viewGroup, false);
		}
		final ListItemAlarm item = items.get(i);
		ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
		TextView text1 = (TextView) view.findViewById(R.id.item_text1);
		TextView text2 = (TextView) view.findViewById(R.id.item_text2);
		Switch onOff = (Switch) view.findViewById(R.id.item_switch);

		icon.setVisibility(item.isTitle ? View.VISIBLE : View.GONE);
		if (item.isTitle) {
			icon.setImageResource(item.icon);
		}
		text1.setText(item.text1);
		text2.setText(item.text2);
		text2.setVisibility(item.isTitle ? View.GONE : View.VISIBLE);

		// The listener is cleared while the recycled switch takes this row's state.
		onOff.setOnCheckedChangeListener(null);
		onOff.setVisibility(item.switchShow ? View.VISIBLE : View.GONE);
		onOff.setChecked(item.switchOn);
		onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.switchOn = isChecked;
				app.alarmOn.set(item.index, isChecked);
				int[] commands = commands(item.index);
				if (commands != null) {
					int com = isChecked ? commands[0] : commands[1];
					byte[] b = { (byte) SmartBTCommand.COMMAND_HI(com), (byte) SmartBTCommand.COMMAND_LO(com) };
					app.commandsendBytes(b);
				}
			}
		});
		return view;
	}
}
