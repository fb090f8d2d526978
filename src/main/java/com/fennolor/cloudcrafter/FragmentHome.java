/*
 * Builds a bottom tab bar with five tabs: lamp, music, rhythm, scene and timer. Each tab is backed
 * by a fragment class shown in realtabcontent through the child fragment manager, with a custom
 * indicator view. The host activity must implement OnTabClickListener, which onAttach enforces.
 * Every tab change passes the new tab index to that listener.
 */
package com.fennolor.cloudcrafter;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class FragmentHome extends Fragment {

	OnTabClickListener mtListener;
	private FragmentTabHost mTabHost = null;
	private View indicator = null;

	private View parentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.fragment_home, container, false);

		mTabHost = (FragmentTabHost) parentView
				.findViewById(android.R.id.tabhost);

		// setup must run before any addTab call. Using the child fragment manager keeps the tab
		// fragments nested in this one.
		mTabHost.setup(this.getActivity(), getChildFragmentManager(),
				R.id.realtabcontent);

		Resources r = this.getResources();

		// Each call inflates a fresh indicator view, so reusing the variable does not share one
		// view between tabs.
		indicator = getIndicatorView(r.getString(R.string.lamp),
				R.drawable.lamp_selector, R.layout.bottom_indicator);
		// The order of addTab calls fixes the indices reported by getCurrentTab: lamp is 0 and
		// timer is 4. Each tab's tag is its localized label.
		mTabHost.addTab(
				mTabHost.newTabSpec(r.getString(R.string.lamp)).setIndicator(
						indicator), FragmentLamp.class, null);

		indicator = getIndicatorView(r.getString(R.string.music),
				R.drawable.music_selector, R.layout.bottom_indicator);
		mTabHost.addTab(
				mTabHost.newTabSpec(r.getString(R.string.music)).setIndicator(
						indicator), FragmentWebMusic.class, null);

		indicator = getIndicatorView(r.getString(R.string.rhythm),
				R.drawable.rhythm_selector, R.layout.bottom_indicator);
		mTabHost.addTab(
				mTabHost.newTabSpec(r.getString(R.string.rhythm)).setIndicator(
						indicator), FragmenTrhythm.class, null);

		indicator = getIndicatorView(r.getString(R.string.scene),
				R.drawable.scene_selector, R.layout.bottom_indicator);
		mTabHost.addTab(
				mTabHost.newTabSpec(r.getString(R.string.scene)).setIndicator(
						indicator), FragmentWarm.class, null);

		indicator = getIndicatorView(r.getString(R.string.timer_set),
				R.drawable.warm_selector, R.layout.bottom_indicator);
		mTabHost.addTab(
				mTabHost.newTabSpec(r.getString(R.string.timer_set))
						.setIndicator(indicator), FragmentTimer.class, null);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			private SmartBT app;
			@Override
			public void onTabChanged(String tabId) {

				int i = mTabHost.getCurrentTab();
				if (i==0)
				{
					Log.i("SmartBT", " SLAVE_LED_STATUS000");
					byte val_1 = (byte) SmartBTCommand.COMMAND_HI(SmartBTCommand.SLAVE_GET_MULIT_LED_STATUS);
					byte val_2 = (byte) SmartBTCommand.COMMAND_LO(SmartBTCommand.SLAVE_GET_MULIT_LED_STATUS);
					byte[] b = {val_1,val_2, 0x06};
				}
				// Called for every tab, including 0. mtListener is set in onAttach, which runs
				// before onCreateView.
				mtListener.OnTabClick(i);
			}
		});

		return parentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The host is dropped only in onDestroy, so it outlives the fragment's view.
		mTabHost = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with the activity's name in the message, so attaching to a
			// wrong host fails at once.
			mtListener = (OnTabClickListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement");
		}
	}

	private View getIndicatorView(String name, int resId, int layoutId) {
		// Inflated with no parent, so the indicator gets no layout parameters from a container.
		View v = getActivity().getLayoutInflater().inflate(layoutId, null);
		TextView tv = (TextView) v.findViewById(R.id.tabText);
		tv.setText(name);
		ImageView iv = (ImageView) v.findViewById(R.id.tabImage);
		iv.setImageResource(resId);
		return v;
	}

	public interface OnTabClickListener {
		public void OnTabClick(int i);
	}

}
