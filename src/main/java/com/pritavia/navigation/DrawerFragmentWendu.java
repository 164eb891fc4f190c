/*
 * Turns each broadcast reading into per-row values (current, maximum, minimum and running average)
 * and shows them in a list with one row per configured port label. The broadcast receiver
 * registered in onCreate decodes the byte arrays carried in the intent into the static arrays. It
 * then asks the adapter to redraw, and the adapter reads those same arrays to fill each row. Rows
 * are grouped by device: preference lists of channel counts and IPs decide where each device's
 * block starts. A round counter, reset in onResume, separates the first sample of each row from
 * the later ones, which update the statistics.
 */
package com.pritavia.navigation;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritavia.navigation.util.AppConfig;
import com.pritavia.navigation.util.Tantou;
import com.pritavia.w340d.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DrawerFragmentWendu extends ListFragment {

	public DrawerLayout layout;
	public View view;
	View rootView;
	Tantou datas;
	int count1 = 0;
	private BaseAdapter adapter;
	ProgressBar progress;
	AppConfig app;
	boolean scroll;

	List<byte[]> tantou = new ArrayList<byte[]>();

	/**
	 * All three come from preferences split on "#": ports has one label per list row, portNumber
	 * has one channel count per device, and ips has one address per device in the same order as
	 * portNumber.
	 */
	String[] portNumber, ips;
	static String[] ports;

	public String getSetting(String string) {
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(string, "");
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (AppConfig) getActivity().getApplicationContext();
		scroll = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
				"scroll", true);
		
		// Paired with unregisterReceiver in onDestroy, so readings arrive for the whole life of
		// the fragment, even while it has no view.
		getActivity().registerReceiver(broad, new IntentFilter(MainActivity.ACTION_RECEIVE_MESSAGE));

		ports = app.getPre().getString("ports", "").split("#");
		portNumber = app.getPre().getString("portNumber", "").split("#");
		ips = app.getPre().getString("ips", "").split("#");

		int number = ports.length + 2;

		max = new double[number];
		min = new double[number];
		avg = new double[number];
		sum = new double[number];
		temps = new double[number];

	}

	/**
	 * Static, so the values outlive a re-created fragment. Slot n belongs to list row n.
	 */
	static double[] max;
	static double[] min;
	static double[] avg;
	static double[] sum;
	static double[] temps;
	/**
	 * The value 2 marks the first round after a reset. From then on, count - 1 equals the number
	 * of samples folded into sum.
	 */
	static int count = 2;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.wenmenu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		adapter = new BaseAdapter() {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				try {
					// A new row is inflated on every call and convertView is never reused, so no
					// row keeps state from an earlier position.
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.listitem_wendu, null);
					TextView tvmax = (TextView) convertView.findViewById(R.id.max);
					// The offset from DrawerFragmentIp.oldupdown at the same position is added to
					// every value shown. It is never stored, so the statistics stay unshifted.
					double updown = Double.parseDouble(DrawerFragmentIp.oldupdown[position]);
					tvmax.setText(makeTwoDoubleString(max[position]+updown));
					TextView tvmin = (TextView) convertView.findViewById(R.id.min);
					tvmin.setText(makeTwoDoubleString(min[position]+updown));
					TextView tvavg = (TextView) convertView.findViewById(R.id.avg);
					tvavg.setText(makeTwoDoubleString(avg[position]+updown));
					TextView tvtemp = (TextView) convertView.findViewById(R.id.temp);
					tvtemp.setText(makeTwoDoubleString(temps[position]+updown));
					TextView port = (TextView) convertView.findViewById(R.id.port);
					TextView tv_ip = (TextView) convertView.findViewById(R.id.tv_ip);
					port.setText(ports[position]);
					if (position == 0) {
						
						tv_ip.setVisibility(View.VISIBLE);
						tv_ip.setText(ips[0]);
					}

					int current1 = 0;

					// show the IP header on the first row of each device
					for (int p = 0; p < portNumber.length - 1; p++) {
						// Running sums of channel counts mark where each device begins. With
						// portNumber 4,2,3, rows 4 and 6 get ips[1] and ips[2]; the last count is
						// not needed because no block follows it.
						current1 += Integer.parseInt(portNumber[p]);

						if (position == current1) {
							tv_ip.setVisibility(View.VISIBLE);
							tv_ip.setText(ips[p + 1]);

						}
					}

					// Labels containing "%" are never coloured. Other rows turn red above the
					// "highest" setting and yellow below "lowest", both compared after the offset
					// is applied.
					if (!ports[position].contains("%")) {
						if (temps[position]+updown > Double.parseDouble(getSetting("highest"))) {
							port.setTextColor(Color.RED);
						}
						if (temps[position] + updown < Double.parseDouble(getSetting("lowest"))) {
							port.setTextColor(Color.YELLOW);
						}
					}
					// With several IPs, the header of the block that reported last is highlighted.
					// With a single IP, the header alternates colour on each broadcast, following
					// the parity of count1.
					if (ips.length > 1) {
						if (position == currentipposition) {
							tv_ip.setBackgroundColor(Color.YELLOW);
						} else {
							tv_ip.setBackgroundColor(getResources().getColor(R.color.iptitle));
						}
					} else {
						// Wrapping at 10000 keeps the counter bounded without changing the parity
						// pattern, since 10000 is even.
						if (count1 == 10000) {
							count1 = 0;
						}
						if (count1 % 2 == 0) {
							tv_ip.setBackgroundColor(Color.YELLOW);
						} else {
							tv_ip.setBackgroundColor(getResources().getColor(R.color.iptitle));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return convertView;

			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return temps[position];
			}

			@Override
			public int getCount() {
				// The row count comes from ports. The statistic arrays are two slots longer.
				return ports.length;
			}
		};

		View ll = null;
		try {
			ll = getActivity().getLayoutInflater().inflate(R.layout.wendu_tip, null);
			// The header takes list position 0, so data row n sits at list position n + 1.
			getListView().addHeaderView(ll);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setListAdapter(adapter);

		
		// When auto-scroll is off, the user's position is kept instead. The static first survives
		// re-creation and is restored just below.
		if (!scroll) {
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					if (scrollState == SCROLL_STATE_IDLE) {

						last = getListView().getLastVisiblePosition();
						first = getListView().getFirstVisiblePosition();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {

				}
			});

			getListView().setSelectionFromTop(first, 0);
		}

	}

	static int last, first;
	private BroadcastReceiver broad = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MainActivity.ACTION_RECEIVE_MESSAGE)) {

				count1++;

				// Without its view (not yet created, or destroyed) the screen only counts the readings.
				if (!isloading && getView() != null) {
					progress.setVisibility(View.VISIBLE);
				}

				datas = (Tantou) intent.getSerializableExtra(MainActivity.ACTION_RECEIVE_MESSAGE);

				byte tem = 0x00;
				byte tem_1 = 0x00;
				byte tem_2 = 0x00;
				byte tem_3 = 0x00;

				int ipCount = 0;

				try {
					int current = 0;
					// isfirstip is the index of the reporting device. Its rows start after all
					// earlier devices' channels: with portNumber 4,2,3 and isfirstip 2, current
					// starts at 6.
					int j = intent.getIntExtra("isfirstip", 0);

					for (int k = 0; k < j; k++) {
						current += Integer.parseInt(portNumber[k]);
					}

					currentipposition = current;
					
					ipCount = ips.length;
					
					// data[2] is the probe type, data[3] (data[4] for type 0x10) the channel count
					for (int n = 0; n < 4; n++) {
						// The four arrays fill consecutive rows in order, and current moves past
						// each block that is handled.
						byte[] data = datas.tantoubyte.get(n);
						// Two bytes per channel, starting at byte 4: channel i reads bytes 2i+4
						// and 2i+5.
						if (data[2] == 0x00 && data[3] >= 1) {
							for (int i = 0; i < data[3]; i++) {
								tem = data[i * 2 + 4];
								tem_1 = data[i * 2 + 5];

								
								double temp = MainActivity.getTemp(tem, tem_1);
								
								temps[current + i] = temp;
								// On the first round, every statistic starts from the sample
								// itself.
								if (count == 2) {
									max[current + i] = min[current + i] = avg[current + i] = sum[current
											+ i] = temp;
								} else if (count > 2) {
									sum[current + i] += temp;
									// Running mean: sum 20 after the first round plus 22 gives 42,
									// and at count 3 the average is 42 / 2 = 21.
									avg[current + i] = sum[current + i] / (count - 1);
									if (temp > max[current + i]) {
										max[current + i] = temp;
									}
									if (temp < min[current + i]) {
										min[current + i] = temp;
									}
								}
							}
							current += data[3];
						}

						if (data[2] == 0x04 && data[3] >= 1) {

							for (int i = 0; i < data[3]; i++) {
								tem = data[i * 2 + 4];
								tem_1 = data[i * 2 + 5];
								double temp = MainActivity.getFmTem(tem, tem_1);
								temps[current + i] = temp;
								if (count == 2) {
									max[current + i] = min[current + i] = avg[current + i] = sum[current
											+ i] = temp;
								} else if (count > 2) {
									sum[current + i] += temp;

									// Unlike types 0x00 and 0x10, this average is rounded half-up
									// to two decimals.
									BigDecimal b = new BigDecimal(sum[current + i]
											/ (count - 1));
									avg[current + i] = b.setScale(2, BigDecimal.ROUND_HALF_UP)
											.doubleValue();

									if (temp > max[current + i]) {
										max[current + i] = temp;
									}
									if (temp < min[current + i]) {
										min[current + i] = temp;
									}
								}
							}
							current += data[3];
						}

						// SHT10 probes report temperature and humidity, two rows per channel
						if (data[2] == 0x05 && data[3] >= 1) {
							for (int i = 0; i < data[3]; i++) {

								// Four bytes per channel: the first pair feeds the temperature
								// conversions and the second pair the humidity conversion.
								tem = data[i * 4 + 4];
								tem_1 = data[i * 4 + 5];
								tem_2 = data[i * 4 + 6];
								tem_3 = data[i * 4 + 7];

								double temp = MainActivity.getReadSht10T(tem, tem_1);
								double shttemp = MainActivity.getSht10T(tem, tem_1);
								double humi = MainActivity.getSht10H(shttemp, tem_2, tem_3);

								// Channel i fills row current + 2i with temperature and the next
								// row with humidity.
								temps[i * 2 + current] = temp;
								temps[i * 2 + current + 1] = humi;

								if (count == 2) {
									max[i * 2 + current] = min[i * 2 + current] = avg[i * 2
											+ current] = sum[i * 2 + current] = temp;
									max[i * 2 + current + 1] = min[i * 2 + current + 1] = avg[i
											* 2 + current + 1] = sum[i * 2 + current + 1] = humi;
								} else if (count > 2) {
									sum[i * 2 + current] += temp;
									sum[i * 2 + current + 1] += humi;

									BigDecimal b = new BigDecimal(sum[i * 2 + current]
											/ (count - 1));
									avg[i * 2 + current] = b.setScale(2, BigDecimal.ROUND_HALF_UP)
											.doubleValue();
									BigDecimal b1 = new BigDecimal(sum[i * 2 + current + 1]
											/ (count - 1));

									avg[i * 2 + current + 1] = b1
											.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

									if (temp > max[i * 2 + current]) {
										max[i * 2 + current] = temp;
									}
									if (temp < min[i * 2 + current]) {
										min[i * 2 + current] = temp;
									}
									if (humi > max[i * 2 + current + 1]) {
										max[i * 2 + current + 1] = humi;
									}
									if (humi < min[i * 2 + current + 1]) {
										min[i * 2 + current + 1] = humi;
									}

								}
							}
							current += data[3] * 2;
						}

						// Here the channel count is in data[4] and the samples start at byte 5.
						if (data[2] == 0x10 && data[4] >= 1) {

							for (int i = 0; i < data[4]; i++) {
								tem = data[i * 2 + 5];
								tem_1 = data[i * 2 + 6];

								double temp = 0;
								Log.v("sss", ports[current + i]);
								// The row label picks the conversion: "A" goes to calA, "V" to
								// calVoltage, and any other label stores 0.
								if (ports[current + i].contains("A")) {
									temp = AppConfig.calA(tem, tem_1);
								}else if(ports[current + i].contains("V")){
									temp = AppConfig.calVoltage(tem, tem_1);
								}
								temps[current + i] = temp;
								if (count == 2) {
									max[current + i] = min[current + i] = avg[current + i] = sum[current
											+ i] = temp;
								} else if (count > 2) {
									sum[current + i] += temp;
									avg[current + i] = sum[current + i] / (count - 1);
									if (temp > max[current + i]) {
										max[current + i] = temp;
									}
									if (temp < min[current + i]) {
										min[current + i] = temp;
									}
								}
							}
							current += data[4];
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Counts reports in the current round. Once it equals the number of IPs, count
				// advances, so with two IPs two broadcasts make one round.
				ipCountNumber++;

				// a round is complete once every IP has reported
				if (ipCountNumber == ipCount) {
					ipCountNumber = 0;
					count++;
				}
				if (getView() == null) {
					return;
				}

				progress.setVisibility(View.GONE);

				getListView().setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				if (scroll) {
					// The +1 skips the header to reach the reporting device's first row. Position
					// 0 itself is the header.
					getListView().setSelection(currentipposition==0?0:currentipposition+1);
				}

			}
		}

	};

	/**
	 * Static like count, and reset alongside it in onResume.
	 */
	static int ipCountNumber = 0;

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(broad);
	}

	public void setDrawerLayout(DrawerLayout layout, View view) {
		this.layout = layout;
		this.view = view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_layout, container, false);
		progress = (ProgressBar) rootView.findViewById(R.id.progressBar1wendu);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarting at 2 makes the next round overwrite every statistic instead of extending old
		// sums.
		count = 2;
		ipCountNumber = 0;
		isloading = false;
	}

	boolean isloading = false;
	/**
	 * First row of the device that reported last, set by the receiver and read by getView and the
	 * auto-scroll.
	 */
	int currentipposition = 0;

	// A decimal point in every locale: the text is read back with parseDouble, here and from the
	// limits that Settings stores.
	public static double makeTwoDouble(double f) {
		// "#.00" keeps two decimals with no forced leading zero, so 3.14159 becomes 3.14 and 0.5
		// formats as ".50", which parseDouble still reads as 0.5.
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		return Double.parseDouble(df.format(f));
	}

	public static String makeTwoDoubleString(double f) {
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		return df.format(f);
	}

}
