/*
 * Feeds a grid one square image per source, drawn from resource ids by index. Cells are built in
 * code, so no layout file is involved.
 */
package com.fennolor.cloudcrafter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The music sources: one image each.
 */
public class AdapterGridWebMusic extends BaseAdapter {
	private final Context context;
	private final int[] images;

	public AdapterGridWebMusic(Context context, int[] images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object getItem(int i) {
		return images[i];
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// A recycled cell is the ImageView built below, so only its image changes.
		ImageView image = (ImageView) view;
		if (image == null) {
			image = new ImageView(context);
			// 96 dp in pixels; e.g. density 2.0 gives 192 px.
			int size = (int) (96 * context.getResources().getDisplayMetrics().density);
			image.setLayoutParams(new AbsListView.LayoutParams(size, size));
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		image.setImageResource(images[i]);
		return image;
	}
}
