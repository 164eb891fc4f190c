/*
 * Shows one chart per saved device, each under its own tab, and keeps only the selected device's
 * chart visible. onCreateView sets up the TabHost. onActivityCreated then reads the "ips" list,
 * adds one XYChartBuilder child fragment per address into realtabcontent and adds a tab labelled
 * with that address. Tab changes call showChart, which shows the chart whose index matches the
 * current tab and hides every other. The charts array and the tabs share the same indices, and
 * onActivityCreated must run before showChart or switchfirst.
 */
package com.pritavia.navigation;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.pritavia.navigation.util.AppConfig;
import com.pritavia.w340d.R;

/**
 * The curve screen: one tab per saved device, labelled with its address; the selected tab shows
 * that device's XYChartBuilder in realtabcontent.
 */
public class FragmentTabsFragment extends Fragment {

	private TabHost tabHost;
	/**
	 * Holds one chart per tab, in the same order as the tabs, so a tab index is also an index into
	 * this array.
	 */
	private XYChartBuilder[] charts;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tabs_fragment, container, false);
		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		// A TabHost that does not belong to a TabActivity must have setup() called before any tab
		// is added.
		tabHost.setup();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppConfig app = (AppConfig) getActivity().getApplicationContext();
		// The list is stored as addresses each followed by "#", so "a#b#" splits into two entries
		// because split drops trailing empty strings. An empty setting splits into one empty
		// entry, which still gets a tab and a chart.
		String[] ips = app.getPre().getString("ips", "").split("#");
		charts = new XYChartBuilder[ips.length];
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		for (int i = 0; i < ips.length; i++) {
			charts[i] = new XYChartBuilder();
			// Tells the chart which saved device it draws, by that device's index in the list.
			charts[i].ipPosition = i;
			transaction.add(R.id.realtabcontent, charts[i]);
			// Only the first chart starts visible, which matches tab 0 being the current tab once
			// the tabs are added.
			if (i > 0) {
				transaction.hide(charts[i]);
			}
			tabHost.addTab(tabHost.newTabSpec(ips[i]).setIndicator(ips[i])
					.setContent(new TabHost.TabContentFactory() {
						@Override
						public View createTabContent(String tag) {
							return new View(getActivity());
						}
					}));
		}
		// All charts are added in this one transaction, so they all exist before any tab change
		// can reach showChart.
		transaction.commit();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showChart(tabHost.getCurrentTab());
			}
		});
	}

	/**
	 * Shows the chart at index and hides all the others in a single transaction, so at most one
	 * chart is visible at a time.
	 */
	private void showChart(int index) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		for (int i = 0; i < charts.length; i++) {
			if (i == index) {
				transaction.show(charts[i]);
			} else {
				transaction.hide(charts[i]);
			}
		}
		transaction.commit();
	}

	/**
	 * showChart is also called directly, so the charts are reset even when tab 0 was already
	 * current and no tab-change event fires.
	 */
	public void switchfirst() {
		tabHost.setCurrentTab(0);
		showChart(0);
	}
}
