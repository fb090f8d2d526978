/*
 * Feeds a grid one cell per colour: the colour fills the swatch and the name with the same index
 * labels it. The count comes from colors, so names needs at least as many entries.
 */
package com.fennolor.cloudcrafter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Colour-temperature presets: a swatch of each colour with its name, paired by index.
 */
public class AdapterGridColorTemp extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int[] names;
	private final int[] colors;

	public AdapterGridColorTemp(Context context, int[] names, int[] colors) {
		inflater = LayoutInflater.from(context);
		this.names = names;
		this.colors = colors;
	}

	@Override
	public int getCount() {
		// The count follows colors only.
		return colors.length;
	}

	@Override
	public Object getItem(int i) {
		return colors[i];
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		if (view == null) {
			// A recycled cell is reused and just given this position's colour and name.
			view = inflater.inflate(R.layout.grid_item_color_temp, viewGroup, false);
		}
		view.findViewById(R.id.color_swatch).setBackgroundColor(colors[i]);
		((TextView) view.findViewById(R.id.color_name)).setText(names[i]);
		return view;
	}
}
