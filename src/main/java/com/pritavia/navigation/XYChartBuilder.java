/*
 * Shows live readings for one device as a time chart of up to four lines, built with AChartEngine.
 * onCreate sets up the axes and four empty series, and registers a receiver that onDestroy
 * unregisters. Each broadcast whose "isfirstip" matches ipPosition adds one point per reading at
 * the time it arrives. The first matching message also sets the Y range. The port counts and
 * titles in preferences, together with ipPosition, pick this device's slice of the title and
 * offset arrays.
 */
package com.pritavia.navigation;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pritavia.navigation.util.AppConfig;
import com.pritavia.navigation.util.Tantou;
import com.pritavia.w340d.R;

import java.util.ArrayList;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class XYChartBuilder extends Fragment {

	public static final int WHITE = 0xFFB3FFFF;
	private GraphicalView mChartView;
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private ArrayList<TimeSeries> xy = new ArrayList<TimeSeries>();
	double x = 0, y = 0;
	Tantou datas;
	/**
	 * Time at which the current message's points are plotted. It starts as the construction time
	 * and is reset on each matching broadcast.
	 */
	long cctime = new Date().getTime();
	int ipPosition;// 因为是点击一个IP的数据才显示的，所以通过ip的位置就可以知道当前点击的那个ip;
	// 数据中的ip
	AppConfig app;
	/**
	 * Per-device port counts and a flat list of port titles, both "#"-separated and read from the
	 * app's preferences.
	 */
	String[] positions, title;
	LinearLayout Linlayout;
	public View view;
	View rootView;
	public DrawerLayout layout;
	/**
	 * Only the first four entries are used, one for each series created in onCreate.
	 */
	int colors[] = new int[] { WHITE, Color.CYAN, Color.GREEN, Color.YELLOW,
			Color.LTGRAY, Color.MAGENTA, Color.GRAY, Color.BLUE, R.color.red1,
			R.color.green1, R.color.zz, R.color.y2, R.color.zz2,
			R.color.green2, R.color.zz3, R.color.red2 };
	/**
	 * before..after is this device's index range into the flat title and offset arrays. count is
	 * the number of matching broadcasts handled so far, so 0 means the first.
	 */
	int before = 0, after = 0, count = 0;
	/**
	 * Readings from the first matching message, kept as strings, used only to size the Y axis.
	 */
	ArrayList<String> list_temp = new ArrayList<String>();
	/**
	 * Holds [max, min] of the first readings.
	 */
	double temptest[] = new double[2];

	public void setDrawerLayout(DrawerLayout layout, View view) {
		this.layout = layout;
		this.view = view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppConfig) getActivity().getApplicationContext();
		// Paired with unregisterReceiver in onDestroy.
		getActivity().registerReceiver(broad,
				new IntentFilter(MainActivity.ACTION_RECEIVE_MESSAGE));
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.BLACK);
		mRenderer.setAxisTitleTextSize(24);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setChartTitle(getResources()
				.getString(R.string.current_temperature));
		mRenderer.setLabelsTextSize(20);
		mRenderer.setLegendTextSize(15);
		mRenderer.setMargins(new int[] { 20, 30, 15, 0 });
		mRenderer.setZoomButtonsVisible(true);
		mRenderer.setPointSize(1f);
		mRenderer.setXTitle(getResources().getString(R.string.time));
		mRenderer.setYTitle(getResources().getString(R.string.temperature));
		mRenderer.setShowGrid(true);
		mRenderer.setXAxisMin(new Date().getTime());
		try {

			// The window is five intervals of the "interval" setting, in milliseconds. For
			// example, "2" gives cctime + 10000. If the setting is empty or not a number, parseInt
			// throws and the renderer keeps its default maximum.
			mRenderer.setXAxisMax(cctime
					+ (Integer.parseInt(getSetting("interval"))) * 1000 * 5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mRenderer.setXLabels(10);
		mRenderer.setYLabels(10);
		mRenderer.setYAxisMax(125);
		mRenderer.setYAxisMin(-40);
		mRenderer.setYLabelsColor(0, Color.YELLOW);

		positions = app.getPre().getString("portNumber", "").split("#");
		title = app.getPre().getString("ports", "").split("#");

		try {
			// before is the sum of the port counts of all earlier devices. For example, with
			// positions "2#3#1" and ipPosition 1, before = 2 and ports = 3, so after = 5 and
			// titles 2..4 are used.
			for (int i = 0; i < ipPosition; i++) {
				before += Integer.parseInt(positions[i]);
			}
			String countline;
			if (positions[ipPosition].equals("")) {
				countline = "0";
			} else {
				countline = positions[ipPosition];
			}
			int ports = Integer.parseInt(countline);
			after = before + (ports > 4 ? 4 : ports);

			// Four series are always created, so indices 0..3 of xy exist whatever the port count.
			// Series beyond the device's ports keep an empty title.
			for (int i = 0; i < 4; i++) {

				TimeSeries xyxy = new TimeSeries("");
				mDataset.addSeries(xyxy);
				XYSeriesRenderer current_renderer = new XYSeriesRenderer();

				mRenderer.addSeriesRenderer(current_renderer);

				current_renderer.setPointStyle(PointStyle.CIRCLE);
				current_renderer.setFillPoints(true);
				current_renderer.setColor(colors[i]);
				xy.add(xyxy);
			}
			int g = 0;
			for (int k = before; k < after; k++, g++) {
				xy.get(g).setTitle(title[k]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.xy_chart, container, false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The chart view is built only on the first resume. Later resumes just repaint it with the
		// points gathered meanwhile.
		if (mChartView == null) {

			Linlayout = (LinearLayout) rootView.findViewById(R.id.chart);
			mChartView = ChartFactory.getTimeChartView(getActivity(), mDataset,
					mRenderer, "hh:mm:ss");

			mRenderer.setClickEnabled(true);
			mRenderer.setSelectableBuffer(100);

			mChartView.addZoomListener(new ZoomListener() {
				@Override
				public void zoomApplied(ZoomEvent arg0) {
				}

				@Override
				public void zoomReset() {
				}
			}, true, true);

			mChartView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			Linlayout.addView(mChartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			mChartView.repaint();
		}
	}

	private BroadcastReceiver broad = new BroadcastReceiver() {// 自己定义的接受通道

		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent.getAction().equals(MainActivity.ACTION_RECEIVE_MESSAGE)) {

				datas = (Tantou) intent.getSerializableExtra(MainActivity.ACTION_RECEIVE_MESSAGE);
				int j = intent.getIntExtra("isfirstip", 0);

				// Messages for other devices are ignored and do not advance count.
				if (j == ipPosition) {// 点那个就显示哪个IP
					// the points of this message are plotted at the time it came
					cctime = new Date().getTime();
					// Shared across the entries of one message, so readings fill series 0..3 in
					// arrival order and stop once all four are used.
					int currentcount = 0;
					// Only messages with exactly four entries are plotted, and only the first
					// three entries are read.
					if (datas.tantoubyte.size() == 4) {
						for (int i = 0; i < 3; i++) {

							try {

								byte[] data = datas.tantoubyte.get(i);
								// Only on the first matching message, and for each of its entries,
								// list_temp grows and the Y range is recomputed from its first
								// four values.
								if (count == 0) {
									if (data[2] == 0
											&& data[3] >= 1) {
										for (int z = 0; z < data[3]; z++) {
											list_temp
													.add(""
															+ MainActivity
																	.getTemp(
																			data[z * 2 + 4],
																			data[z * 2 + 5]));
										}

									} else if (data[2] == 4
											&& data[3] >= 1) {
										for (int z = 0; z < data[3]; z++) {
											list_temp
													.add(""
															+ MainActivity
																	.getFmTem(
																			data[z * 2 + 4],
																			data[z * 2 + 5]));
										}

									} else if (data[2] == 5
											&& data[3] >= 1) {
										for (int z = 0; z < data[3]; z++) {
											list_temp
													.add(""
															+ MainActivity
																	.getReadSht10T(
																			data[z * 4 + 4],
																			data[z * 4 + 5]));
											double shttemp = MainActivity
													.getSht10T(data[z * 4 + 4],
															data[z * 4 + 5]);
											list_temp
													.add(""
															+ MainActivity
																	.getSht10H(
																			shttemp,
																			data[z * 4 + 6],
																			data[z * 4 + 7]));
										}
									}
									temptest[0] = calculationMax(list_temp);
									temptest[1] = calculationMin(list_temp);
									// The range is padded by its own width on both sides. For
									// example, max 30 and min 20 give a Y axis of 10..40. A zero
									// width is replaced by 1, so that equal readings still span a
									// visible band.
									double peishu = Math.abs(temptest[1]
											- temptest[0]);
									if (peishu == 0) {
										peishu = 1;
									}
									mRenderer.setYAxisMax(temptest[0] + peishu);
									mRenderer.setYAxisMin(temptest[1] - peishu);
								}

								// The X window end slides forward with each message. If "interval"
								// is unset, this throws and the catch drops the rest of the
								// message before any point is added.
								mRenderer
										.setXAxisMax(cctime
												+ (Integer
														.parseInt(getSetting("interval")))
												* 1000 * 5);
	
								if (data[3] >= 1) {
									for (int y = 0; y < data[3]; y++) {
										// A per-port offset string from
										// DrawerFragmentIp.oldupdown, indexed by the port's place
										// in the flat list. It is added to every plotted value.
										double updown = Double
												.parseDouble(DrawerFragmentIp.oldupdown[before
														+ currentcount]);
										if (data[2] == 0
												&& currentcount < 4) {
											xy.get(currentcount++).add(
													cctime,
													MainActivity.getTemp(data[y * 2 + 4],
															data[y * 2 + 5])
															+ updown);

										} else if (data[2] == 4
												&& currentcount < 4) {
											xy.get(currentcount++)
													.add(cctime,
															MainActivity.getFmTem(
																	data[y * 2 + 4],
																	data[y * 2 + 5])
																	+ updown);

										} else if (data[2] == 5
												&& currentcount < 4) {

											// A type 5 reading takes four bytes and fills two
											// series, temperature then humidity. Each of the two
											// uses its own offset.
											xy.get(currentcount++)
													.add(cctime,
															MainActivity.getReadSht10T(
																	data[y * 4 + 4],
																	data[y * 4 + 5])
																	+ updown);
											// The raw temperature from getSht10T is passed into
											// getSht10H for the humidity value, which is separate
											// from the temperature that is plotted.
											double shttemp = MainActivity.getSht10T(
											        data[y * 4 + 4], data[y * 4 + 5]);
											
											if (currentcount < 4) {

												updown = Double
														.parseDouble(DrawerFragmentIp.oldupdown[before
																+ currentcount]);
												xy.get(currentcount++)
														.add(cctime,
																MainActivity.getSht10H(
																		shttemp,
																		data[y * 4 + 6],
																		data[y * 4 + 7])
																		+ updown);
											}
										}
									}

									if (mChartView != null)
										mChartView.repaint();
								}
							} catch (Exception e) {
								e.printStackTrace();
								// Any failure, such as a short byte array or an unparsable offset,
								// skips this message's remaining entries.
								break;
							}

						}
					}
					// Counted even when the message was skipped by the size check, so the Y range
					// is set only by the first matching message.
					count++;

				}
			}
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(broad);
	}

	/**
	 * 计算最大值（最多取前4个）
	 */
	public double calculationMax(ArrayList sampleList) {
		// Looks at no more than the first four entries and returns 0 for an empty list. For
		// example, ["21","19","25","18","30"] gives 25, because 30 is the fifth entry.
		double maxDevation = 0;
		int totalCount = sampleList.size();
		if(totalCount>=5){totalCount = 4;}
		if (totalCount >= 1) {
			double max = Double.parseDouble(sampleList.get(0).toString());
			for (int i = 1; i < totalCount; i++) {
				double temp = Double.parseDouble(sampleList.get(i).toString());
				if (temp > max) {
					max = temp;
				}
			}
			maxDevation = max;
		}
		return maxDevation;
	}
	/**
	 * 计算最小值（最多取前4个）
	 */
	public double calculationMin(ArrayList sampleList) {
		// Same limits as calculationMax. The example list gives 18.
		double minDevation = 0;
		int totalCount = sampleList.size();
		if(totalCount>=5){totalCount = 4;}
		if (totalCount >= 1) {
			double min = Double.parseDouble(sampleList.get(0).toString());
			for (int i = 1; i < totalCount; i++) {
				double temp = Double.parseDouble(sampleList.get(i).toString());
				if (temp < min) {
					min = temp;
				}
			}
			minDevation = min;
		}
		return minDevation;
	}
	
	/**
	 * 根据key值获得设置的值
	 */
	public String getSetting(String key) {
		// Reads from the activity's default preferences and returns "" when the key is absent.
		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString(key, "");
	}
	

}
