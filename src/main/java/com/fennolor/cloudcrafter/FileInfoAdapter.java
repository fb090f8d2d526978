/*
 * Supplies the rows of a file list. TfFileInfo objects are kept in insertion order, skipping any
 * already present by equals. Each row shows the file name, one icon chosen by a single
 * adapter-wide file type, and a highlight color for the selected position. setSelectPosition moves
 * the highlight and refreshes the list; addFile, clear and setFiletype do not refresh it, so
 * callers notify afterwards.
 */
package com.fennolor.cloudcrafter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FileInfoAdapter extends BaseAdapter {
	private final ArrayList<TfFileInfo> leFiles;
	private final LayoutInflater inflater;
	/**
	 * As a starting value, 0xFFFF matches no row in a list shorter than 65536 entries, so nothing
	 * is highlighted until setSelectPosition is called.
	 */
	private int defaultSelection = 0xFFFF;
	private int text_selected_color;
	private int colors;
	/**
	 * Picks one icon for every row: 1 movie, 2 artists, 3 photo, any other value ebook.
	 */
	private int Fileimagetype = 2;
	boolean is_tablet;

	private static class ViewHolder {
		TextView filename;
		ImageView filetype;
	}

	public FileInfoAdapter(Context context) {
		super();
		Fileimagetype = 2;
		leFiles = new ArrayList<TfFileInfo>();
		inflater = LayoutInflater.from(context);
		// True when the screen size class is large or bigger; getView then enlarges row text to
		// 20.
		is_tablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		Resources resources = context.getResources();
		text_selected_color = resources.getColor(R.color.text_pressed);
		colors = resources.getColor(R.color.text_normal);
	}

	public void addFile(TfFileInfo file) {
		// List.contains compares with equals, so whether two files count as duplicates depends on
		// TfFileInfo.equals.
		if (leFiles.contains(file) == false) {
			leFiles.add(file);
		}
	}
	public void setFiletype(int imagetype) {
		Fileimagetype = imagetype;
	}

	public TfFileInfo getFile(int position) {
		return leFiles.get(position);
	}

	public void clear() {
		leFiles.clear();
	}

	public void setSelectPosition(int p) {
		// Out-of-range values are ignored. A value equal to the size is accepted and highlights no
		// row until another file is added.
		if (p >= 0 && p <= leFiles.size()) {
			defaultSelection = p;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {

		return leFiles.size();
	}

	@Override
	public Object getItem(int i) {
		return leFiles.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		final ViewHolder viewHolder;

		// General ListView optimization code.
		if (view == null) {
			view = inflater.inflate(R.layout.list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.filename = (TextView) view
					.findViewById(R.id.list_item_text);
			viewHolder.filetype = (ImageView) view.findViewById(R.id.icon);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		final TfFileInfo fileinfo = leFiles.get(i);
		String deviceName = fileinfo.getName();
		if (deviceName != null && deviceName.length() > 0)
			viewHolder.filename.setText(deviceName);
		else
			viewHolder.filename.setText(R.string.unknown_device);
		// Text size is set only on tablets, so other screens keep the size from list_item.
		if (is_tablet) {
			viewHolder.filename.setTextSize(20.0f);
		}
		
		if (Fileimagetype == 1) {
			viewHolder.filetype.setImageResource(R.drawable.moive);
		} else if (Fileimagetype == 2) {
			viewHolder.filetype.setImageResource(R.drawable.ic_tab_artists_white);
		}
		else if (Fileimagetype == 3) {
			viewHolder.filetype.setImageResource(R.drawable.photo);
		}
		else {
			viewHolder.filetype.setImageResource(R.drawable.ebook);
		}
		// Both branches set a color because a recycled row may still carry the highlight of
		// another position.
		if (i == defaultSelection) {
			viewHolder.filename.setTextColor(text_selected_color);
		} else {
			viewHolder.filename.setTextColor(colors);
		}

		return view;
	}
}
