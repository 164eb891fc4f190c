/*
 * Scans a range of IPv4 addresses on one subnet for hosts accepting TCP port 5200, or logs in
 * through AppHelper.server to reach remote devices, then probes each host with four commands
 * through Plug and lists its decoded ports in an expandable list. buttonEvent starts mRunnable on
 * a worker thread, which reports to mHandler by message code. Code 4 ends the scan, saves the
 * found hosts and hands them to getIp, whose AsyncTask writes "ips", "ports", "tempport",
 * "portNumber" and "updown" to the app preferences before updateList redraws. The rename, value
 * and threshold dialogs index those same flat preference lists. The broadcast receiver fills the
 * threshold dialog's fields, so changeHardWarnValue must have created them before a device reply
 * arrives.
 */
package com.pritavia.navigation;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pritavia.navigation.util.AppConfig;
import com.pritavia.navigation.util.AppHelper;
import com.pritavia.navigation.util.Plug;
import com.pritavia.navigation.util.SwipeDismissListViewTouchListener;
import com.pritavia.w340d.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;

public class DrawerFragmentIp extends Fragment {

	/**
	 * Worker thread running mRunnable for the current scan; message 4 in mHandler interrupts it.
	 */
	private Thread mThreadClient = null;
	/**
	 * Socket for the address being tried. It is recreated for each address and closed after each
	 * try, and message 4 closes it again if it is still open.
	 */
	private Socket mSocketClient = null;
	
	/**
	 * Last octets of the scan range, parsed in buttonEvent. The loop in mRunnable runs one step
	 * past endip so it can post the finishing message.
	 */
	int startip = 0;
	int endip = 0;
	/**
	 * Subnet prefix including the final dot, taken from the start address, e.g. "192.168.1." for
	 * 192.168.1.180.
	 */
	String ips = "";
	/**
	 * Flat "#"-separated list of port labels for all probed devices, in probe order, with no
	 * device boundaries.
	 */
	String ports = "";
	/**
	 * Replies to the four probe commands for the device currently being queried; cleared before
	 * each device.
	 */
	List<byte[]> tantou = new ArrayList<byte[]>();
	
	private static final String NAME = "NAME";
	private ExpandableListView listview;
	private BaseExpandableListAdapter mAdapter;
	public static Button search;
	public View view;
	EditText start_ip ;
	EditText end_ip ;
	ProgressBar progress;
	TextView tv_show;
	TextView tv_empty;
	TextView tvs;
	/**
	 * Per-port values read from "updown" by updateList and edited in place by changjiao, indexed
	 * by the same flat position as ports.
	 */
	static String[] oldupdown; 
	int current=0;
	public boolean isclick=false;
	
	ProgressBar progressbarValide;
	AppConfig app;
	/**
	 * Saved "ips" split on "#". An empty preference gives a single empty element, which
	 * onActivityCreated treats as no saved hosts.
	 */
	String[] existips;
	ArrayList<String> findips;
	private ProgressDialog proDia;
	/**
	 * Login texts for conn, rebuilt in buttonEvent before each scan; only the first carries the
	 * ResetLogin line.
	 */
	String CONLOGIN1,CONLOGIN2;
	public DrawerLayout layout;
	public EditText up1  , up2  , down1 , down2 ,times;
	public EditText ad1 , ad2;
	public String u1 , u2 , d1 , d2 ,stimes;
	public String sAd1 , sAd2;
	public Switch swWarn;
	/**
	 * changeHardWarnValue sets isclickwen or islight when its dialog opens for flag 3 or 4. It
	 * sets isfinish or islightfinish once valid values have been encoded into u1, u2, d1 and d2.
	 */
	public boolean isclickwen=false,isfinish=false,islight=false,islightfinish=false,isvolfin=false;
	ProgressBar bar;
	ListView listfindip;
	
	/**
	 * Fills the open threshold dialog from device replies in the "value" byte array. Index 1 equal
	 * to -126 is 0x82 read as a signed byte, and index 2 selects the reply kind. Kinds 0x55 and
	 * 0xFF (-1) only raise a success or failure toast. Value replies shorter than 16 bytes show a
	 * not-supported toast instead of filling fields.
	 */
	private BroadcastReceiver broad=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MainActivity.ACTION_WENDU)) {
				byte[] hard=intent.getByteArrayExtra("value");
				// Each field pair goes through gethard, so two bytes become a signed value in
				// tenths. down2 takes bytes 11-12 and down1 bytes 13-14, while times is the raw
				// byte 6.
				if(hard[1]==-126&&hard[2]==0X11){// 温度 灵敏度
					
					if(hard.length>=16){
					up1.setText(gethard(hard[7], hard[8])+"");
	    			up2.setText(gethard(hard[9], hard[10])+"");
	    			down2.setText(gethard(hard[11], hard[12])+"");
	    			down1.setText(gethard(hard[13], hard[14])+"");
	    			 
	    			times.setText(hard[6]+"");
	    			// Hiding the bar shows that the fields now hold device values;
	    			// changeHardWarnValue makes it visible when the dialog opens.
	    			bar.setVisibility(View.GONE);
					}else {
						Toast.makeText(getActivity(), R.string.notsupp, Toast.LENGTH_SHORT).show();
					}
				}
				if(hard[2]==0X55){
					Toast.makeText(getActivity(), R.string.hardsucc, Toast.LENGTH_SHORT).show();
				}
				if(hard[2]==-1){
					Toast.makeText(getActivity(), R.string.setfailto, Toast.LENGTH_SHORT).show();
				}
				// This kind uses a different layout: down1 comes from bytes 11-12, down2 from
				// bytes 5-6, and no time value is set.
				if(hard[1]==-126&&hard[2]==0X04){// 灯光  声音 警告
					if(hard.length>=16){
					up1.setText(gethard(hard[7], hard[8])+"");
					up2.setText(gethard(hard[9], hard[10])+"");
					down1.setText(gethard(hard[11], hard[12])+"");
					down2.setText(gethard(hard[5], hard[6])+"");
					
					bar.setVisibility(View.GONE);
					}else {
						Toast.makeText(getActivity(), R.string.notsupp, Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		}
	};
	
	/**
	 * The receiver is registered here and unregistered in onDestroy. The search button clears
	 * AppHelper.isShow first, so a tap always takes the local scan path of buttonEvent and
	 * mRunnable.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_ip_find, container,
				false);
		
		getActivity().registerReceiver(broad, new IntentFilter(MainActivity.ACTION_WENDU));
		
		progressbarValide = (ProgressBar) rootView.findViewById(R.id.progressBar_ip_find);
		listview = (ExpandableListView) rootView
				.findViewById(R.id.expandableListView1);
		listfindip=(ListView) rootView.findViewById(R.id.listViewfindip);
		start_ip = (EditText) rootView.findViewById(R.id.edit_start_ip);
		end_ip = (EditText) rootView.findViewById(R.id.edit_end_ip);
		progress = (ProgressBar) rootView.findViewById(R.id.progress);
		tv_show = (TextView) rootView.findViewById(R.id.tv_show);
		tv_empty = (TextView) rootView.findViewById(R.id.tv_empty);
		
		
		search = (Button) rootView.findViewById(R.id.search_ip);

		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppHelper.isShow=false;
				buttonEvent();

			}
		});

		return rootView;
	}
	
	/**
	 * Restores the last scan range and clears the unreachable list in "validip". When hosts were
	 * saved, it either redraws straight from stored preferences (no Wi-Fi, or MainActivity already
	 * connecting) or probes them again through getIp.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		findips = new ArrayList<String>();
		
		app = (AppConfig) getActivity().getApplicationContext();
		existips = app.getPre().getString("ips", "").split("#");

		start_ip.setText(app.getPre().getString("startip", "192.168.1.180"));
		end_ip.setText(app.getPre().getString("endip", "192.168.1.190"));
		
		app.getEditor().putString("validip", "");
		app.getEditor().commit();
		
		if(!existips[0].equals("")){
			if(!MainActivity.wifi){
				try {
					updateList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				if(!MainActivity.isConnecting){
					getIp(existips);
				}else{
					try {
						updateList();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();

	}
	
	/**
	 * Probes each address on a background thread and rewrites the port preferences. onPreExecute
	 * resets ports, ipport and s_portNumber so results from an earlier run never mix in.
	 */
	private void getIp(final String[] existips) {
		
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				proDia = new ProgressDialog(getActivity());
				proDia.show();
				findips.clear();
				ports="";
				ipport="";
				s_portNumber="";
			}

			@Override
			protected Void doInBackground(Void... params) {
				
				for(int t=0;t<existips.length;t++){

					try {

						// Remote mode talks to port 16000 instead of the local device port 5200.
						int port = 5200;
						if (AppHelper.isShow) {
							port = 16000;
						}
						Plug plug1 = new Plug(existips[t], port);
						curIp = existips[t];
						// Message 5 shows curIp in the progress dialog; mHandler handles it even
						// when no scan is running.
						mHandler.sendEmptyMessage(5);
						tantou.clear();
						tantou.add(plug1.send("bb8400"));
						tantou.add(plug1.send("bb8403"));
						tantou.add(plug1.send("bb8404"));
						tantou.add(plug1.send("bb841001"));
						int portNumber = 0;

						if (tantou.size() == 4) {
							for (int n = 0; n < 4; n++) {
								byte[] bb =tantou.get(n);
								
								// Each reply is parsed in its own try, so a missing or short reply
								// drops only its own ports and the other three still count.
								try {
									// Reply kinds 16, 3, 0 and 4 carry a port bitmap in byte 5
									// when byte 3 is positive; any other kind adds nothing.
									if (bb[2] == 16 || bb[2] == 3 || bb[2] == 0 || bb[2] == 4) {
										if (bb[3] > 0) {
											// each set bit of bb[5] marks a present port
											StringBuffer sb=new StringBuffer(Integer
													.toBinaryString(bb[5] & 0xFF));
											// Reversal puts the lowest bit first, so string index
											// i is port i. Example: bb[5]=0x05 gives "101", i.e.
											// ports 0 and 2, which kind 3 records as "F0-1#F2-1#".
											sb.reverse();
											
											int countport=0;

											for (int i = 0; i < sb.length(); i++) {
												if ("1".equals(sb.substring(i, i + 1))) {
													portNumber++;
													countport++;
													if (bb[2] == 3) {
														ports += "F" + i + "-1#";
														ipport += "F" + i + "-1#";
													} else {
														if (bb[2] == 0) {
														ports += "B" + i + "#";
														ipport += "B" + i + "#";
													} else if(bb[2] == 4){
														ports += "H" + i + "-T#";
														ipport += "H" + i + "-T#";
														ports += "H" + i + "-H%#";
														ipport += "H" + i + "-H%#";
														portNumber++;
													} else if(bb[2] == 16){
														
														// Kind 16 labels each port with the character held
														// in the reply at offset i*8+7.
														String c=Character.toString((char)bb[i*8+7]);
														
														ports += c + i + "#";
														ipport += c + i + "#";
													}
												}
												}
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							Log.i("sb", portNumber + "");
							// A device with ports closes its group in ipport with "!" and appends
							// its label count to s_portNumber. A reachable device with none goes
							// into "validip" and out of "ips".
							if (portNumber != 0) {
								ipport += "!";
								s_portNumber += portNumber + "#";
							} else {
								app.getEditor().putString("validip", app.getPre().getString("validip", "")+existips[t]+"#");
								app.getEditor().putString("ips", app.getPre().getString("ips", "").replace(existips[t]+"#", ""));
								app.getEditor().commit();
							}
						}
					
				} catch (Exception e) {
						// An exception while probing removes the address from "ips" without adding
						// it to "validip", so it is not listed as unreachable.
						Log.i("ip", "ip exception" + e.getMessage());
						//连接不上删除该ip
						app.getEditor().putString("ips", app.getPre().getString("ips", "").replace(existips[t]+"#", ""));
						app.getEditor().commit();
				}
			}
				
				
				// Preferences are rewritten only when the per-device counts differ from the saved
				// ones, so labels from changePortName and values from changjiao survive a re-probe
				// with unchanged counts. When rewritten, "updown" resets to one "0" per label,
				// e.g. "B0#B2#" gives "0#0#". An empty ports string still splits into one element
				// and gives "0#".
				if(!app.getPre().getString("portNumber", "").equals(s_portNumber)){
					int allport=ports.split("#").length;
					String val = "";
					for(int aa=0;aa<allport;aa++){
						val+="0#";
					}
					app.getEditor().putString("updown", val);
					app.getEditor().putString("ports", ports);
					app.getEditor().putString("tempport", ipport);
					app.getEditor().putString("portNumber", s_portNumber);
					app.getEditor().commit();
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// Rebuilds findips from the pruned "ips" before redrawing, then lists the
				// unreachable hosts from "validip" one per line.
				String[] s_ips = app.getPre().getString("ips", "").split("#");
				findips.clear();
				try {
					for (int k = 0; k < s_ips.length; k++) {
						findips.add(s_ips[k]);
					}
					
					proDia.dismiss();
			        listview.setVisibility(View.VISIBLE);
			        
			        ((MainActivity)getActivity()).conn();
			        
					updateList();
					String emptyips=app.getPre().getString("validip", "").replace("#", "\n");
					// A dotted IPv4 address has at least seven characters, so a length above six
					// means at least one host was recorded as unreachable.
					if(emptyips.length()>6){
						tv_empty.setText(getResources().getString(R.string.empty)+"\n"+emptyips);
					}else{
						
						tv_empty.setText("");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Builds one group per saved address, with children from the matching "!"-separated group of
	 * "tempport". The i-th address pairs with the i-th group, so both preferences must be written
	 * in the same order. iports[groupIndex] throws when there are more addresses than groups, and
	 * every caller catches the exception.
	 */
	private void updateList() throws Exception {

		listview.setVisibility(View.VISIBLE);

		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();

		List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
		
		String[] iports=app.getPre().getString("tempport", "").split("!");
		Log.i("test", "iports-" + iports[0]);
		
		String[] s_ips = app.getPre().getString("ips", "").split("#");
		findips.clear();
		for (int k = 0; k < s_ips.length; k++) {
			// Tests index 0, so an empty preference, which splits into one empty string, adds no
			// group at all.
			if(!s_ips[0].equals("")){
				Log.i("test", "s_ips-" + s_ips[k]);
				findips.add(s_ips[k]);
			}
		}

		for (int groupIndex = 0; groupIndex < findips.size(); groupIndex++) {

			Map<String, String> curGroupMap = new HashMap<String, String>();

			groupData.add(curGroupMap);

			curGroupMap.put(NAME, findips.get(groupIndex));

			String[] itemport = iports[groupIndex].split("#");

			List<Map<String, String>> children = new ArrayList<Map<String, String>>();

			for (int j = 0; j < itemport.length; j++) {
				Map<String, String> curChildMap = new HashMap<String, String>();
				children.add(curChildMap);
				curChildMap.put(NAME, itemport[j]);
			}

			childData.add(children);

		}
		
		// Reloaded on every redraw, so changjiao always starts from the saved values.
		oldupdown=app.getPre().getString("updown", "").split("#");
		
		mAdapter = new BaseExpandableListAdapter() {

			@Override
			public boolean isChildSelectable(int groupPosition,
					int childPosition) {
				return true;

			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {

				// Drawing a group also sets global flags. A name containing "Remote", as conn
				// names remote devices, clears AppHelper.close so child rows hide their extra
				// buttons, and sets isRemote. Any other non-empty name clears isRemote.
				tvs = new TextView(getActivity());
				tvs.setGravity(Gravity.CENTER_HORIZONTAL);
				tvs.setPadding(0, 10, 0, 10);
				tvs.setTextSize(24);

				tvs.setText(groupData.get(groupPosition).get(NAME).toString());
				
				if(tvs.getText().toString().contains("Remote")){
					AppHelper.close=false;
					AppHelper.isRemote=true;
				}else if(!TextUtils.isEmpty(tvs.getText().toString())){
					AppHelper.isRemote=false;
				}

				return tvs;
			}

			@Override
			public long getGroupId(int groupPosition) {

				return groupPosition;
			}

			@Override
			public int getGroupCount() {

				return groupData.size();
			}

			@Override
			public Object getGroup(int groupPosition) {

				return groupData.get(groupPosition).get(NAME);
			}

			@Override
			public int getChildrenCount(int groupPosition) {

				return childData.get(groupPosition).size();
			}

			@Override
			public View getChildView(final int groupPosition,final int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				 
				// Each child row wires four buttons to the dialogs for its flat port position:
				// rename, per-port value, and thresholds with flag 3 or 4.
				View view = getActivity().getLayoutInflater().inflate(R.layout.edit_port, null);
				final TextView tv=(TextView) view.findViewById(R.id.textViewport);
				tv.setText(childData.get(groupPosition).get(childPosition)
						.get(NAME));
				ImageButton ib=(ImageButton) view.findViewById(R.id.imageButton1);
				ib.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changePortName(childPosition,groupPosition,tv);
					}
				});
				
				ImageButton upanddown=(ImageButton) view.findViewById(R.id.imageButtonUpdown);
				upanddown.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						changjiao( childPosition, groupPosition);
						
					}
				});
				
				ImageButton val3=(ImageButton) view.findViewById(R.id.imageButtonWarn);
				val3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						changeHardWarnValue( childPosition,  groupPosition ,3);
					}
				});
				
				ImageButton val4=(ImageButton) view.findViewById(R.id.imageButtonLight);
				val4.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						changeHardWarnValue( childPosition,  groupPosition ,4);
					}
				});
				
				// buttonEvent sets AppHelper.close for local scans and drawing a Remote group
				// clears it, so local scans show the value and threshold buttons and a remote
				// group hides them.
				if(!AppHelper.close){
					
					upanddown.setVisibility(View.GONE);
					val3.setVisibility(View.GONE);
					val4.setVisibility(View.GONE);
					
				}else{
					
					upanddown.setVisibility(View.VISIBLE);
					val3.setVisibility(View.VISIBLE);
					val4.setVisibility(View.VISIBLE);

				}
				
				return view;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {

				return childPosition;
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {

				return childData.get(groupPosition).get(childPosition);
			}
		};

		listview.setAdapter(mAdapter);
		
		SwipeDismissListViewTouchListener touchListener =
		        new SwipeDismissListViewTouchListener(
		                listview,
		                new SwipeDismissListViewTouchListener.DismissCallbacks() {
		                    @Override
		                    public boolean canDismiss(int position) {
		                        return true;
		                    }

		                    @Override
		                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
		                        // Positions arrive in descending order, so removing from findips
		                        // by index does not shift the positions still to be handled. Each
		                        // address string is removed from "ips", and the remaining list is
		                        // probed again, which rewrites the ports and redraws.
		                        for (int position : reverseSortedPositions) {
		                        	if(MainActivity.isConnecting){
		                        			((MainActivity) getActivity()).disconnAndDestroy();
		                        	}
		                        	
		                        	try {
			                        	String one=listview.getItemAtPosition(position).toString();
		                        		findips.remove(position);
		                        		app.getEditor().putString("ips", app.getPre().getString("ips", "").replace(one+ "#", ""));
		                        		app.getEditor().commit();
		                        	} catch (Exception e) {
		                        		e.printStackTrace();
									}
		                        }
		                        
		            			getIp(app.getPre().getString("ips", "").split("#"));
		                    }
		                });
		listview.setOnTouchListener(touchListener);
		listview.setOnScrollListener(touchListener.makeScrollListener());

	}

	/**
	 * Opens the threshold dialog for one port: flag 3 is the warning set with a time value, flag 4
	 * the light set without one. The progress bar stays visible until the receiver fills the
	 * fields from the device reply.
	 */
	public void changeHardWarnValue(final int childposition, final int groupPosition ,final int flag){
		
		currentparentClick=groupPosition;
		currenchildclick=childposition;
		
		if(flag==3){
			isclickwen=true;
		}else if(flag==4){
			islight=true;
		}
		
		View hardview=getActivity().getLayoutInflater().inflate(R.layout.hard, null);
		up1=(EditText) hardview.findViewById(R.id.ed_up1);
		up2=(EditText) hardview.findViewById(R.id.ed_up2);
		down1=(EditText) hardview.findViewById(R.id.ed_down1);
		down2=(EditText) hardview.findViewById(R.id.ed_down2);
		times=(EditText) hardview.findViewById(R.id.editTexttime);
		swWarn=(Switch) hardview.findViewById(R.id.switch1);
		
		int textid=R.string.changehard;
		
		if(flag==4){
			times.setVisibility(View.INVISIBLE);
			TextView tv= (TextView) hardview.findViewById(R.id.textView5);
			tv.setVisibility(View.INVISIBLE);
			textid=R.string.changehard1;
			swWarn.setText(R.string.ji);
		}
		
		bar=(ProgressBar) hardview.findViewById(R.id.progressBarDia);
		bar.setVisibility(View.VISIBLE);
		
		new AlertDialog.Builder(getActivity()).setMessage(textid)
				.setIcon(android.R.drawable.ic_dialog_info).setView(hardview)
				.setPositiveButton(R.string.dia_positive,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {

								
								String up11=up1.getText().toString().trim();
								String up12=up2.getText().toString().trim();
								String down11=down1.getText().toString().trim();
								String down12=down2.getText().toString().trim();
								
								if(flag==3){
									stimes=times.getText().toString().trim();
									// Flag 3 needs a time value; if it is empty, the dialog closes
									// without encoding anything.
									if(stimes.equals("")){
										return;
									}
								}
								
								if(!up11.equals("")&&!up12.equals("")&&!down11.equals("")&&!down12.equals("")){
									
									// Each value becomes tenths as four hex digits: "25.3" gives
									// 253, hex "fd", padded "00fd". A negative value keeps its low
									// 16 bits: -5 gives -50, "ffffffce", kept as "ffce", which
									// gethard decodes back to -5.0.
									u1=Integer.toHexString((int)(Double.parseDouble(up11)*10));
									u1="0000"+u1;
									int len=u1.length();
									u1=u1.substring(len-4, len);
									
									u2=Integer.toHexString((int)(Double.parseDouble(up12)*10));
									u2="0000"+u2;
									len=u2.length();
									u2=u2.substring(len-4, len);
									
									
									d1=Integer.toHexString((int)(Double.parseDouble(down11)*10));
									d1="0000"+d1;
									len=d1.length();
									d1=d1.substring(len-4, len);
									
									d2=Integer.toHexString((int)(Double.parseDouble(down12)*10));
									d2="0000"+d2;
									len=d2.length();
									d2=d2.substring(len-4, len);
									
									if(flag==3){
										isfinish=true;
									}else if(flag==4){
										islightfinish=true;
									}
									
								}
							}
						}).setNegativeButton(R.string.dia_nega, null).show();
	}
	
	/**
	 * Group and child of the port whose threshold dialog was opened last.
	 */
	int currentparentClick,currenchildclick;
	/**
	 * Renames one port in both "ports" and "tempport". It finds the port in the flat lists by
	 * adding the label counts of all earlier groups to the child index, e.g. counts "2#3#" with
	 * group 1, child 0 give index 2.
	 */
	public void changePortName(final int childPosition,
			final int groupPosition,final TextView tv){
		
		final String[] oldPortNum = app.getPre().getString("portNumber", "").split("#");
		final String[] oldport =  app.getPre().getString("ports", "").split("#");
		// Removing "!" first lines tempport up with the flat ports list.
		final String[] oldtemp =  app.getPre().getString("tempport", "").replace("!", "").split("#");
	
	
		final EditText ed = new EditText(getActivity());
		ed.setText(tv.getText().toString());
		new AlertDialog.Builder(getActivity()).setTitle(R.string.dia_port)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(ed)
				.setPositiveButton(R.string.dia_positive,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										String text = ed.getText().toString();
										if (!text.equals("")) {
											
											int current=childPosition;
											int i=0;
											
											String newport="";
											String newtemp="";
											
											for(i=0;i<groupPosition;i++){
												current+=Integer.parseInt(oldPortNum[i]);
											}
											
											
											// Unit markers of the old label are kept when the new
											// one lacks them: "%" is appended, and "V" or "A" as
											// "-V" or "-A".
											if(tv.getText().toString().contains("%")&&!text.contains("%")){
												text+="%";
											}
											if(tv.getText().toString().contains("V")&&!text.contains("V")){
												text+="-V";
											}
											if(tv.getText().toString().contains("A")&&!text.contains("A")){
												text+="-A";
											}
											
											oldport[current]=text;
											oldtemp[current]=text;
											
											int count=0;
											
											// "!" closes the port list of each device
											int index=Integer.parseInt(oldPortNum[count])-1;
											// index is the flat position of the current device's
											// last port. With counts "2#3#" it is 1 and then 4, so
											// "!" follows those labels, as in "a#b#!c#d#e#!".
											for(i=0;i<oldport.length;i++){
												
												newport+=oldport[i]+"#";
												if(index==i){
													newtemp+=oldtemp[i]+"#!";
													count++;
													if(count<=oldPortNum.length-1){
														index+=Integer.parseInt(oldPortNum[count]);
													}
												}else{
													newtemp+=oldtemp[i]+"#";
												}
												
											}
											
											app.getEditor().putString("ports", newport);
											app.getEditor().putString("tempport", newtemp);
											app.getEditor().commit();
											
											try {
												updateList();
											} catch (Exception e) {
												e.printStackTrace();
											}
											
											// DrawerFragmentWendu holds its own copy of the port
											// labels, so it is refreshed after every rename.
											DrawerFragmentWendu.ports=app.getPre().getString("ports", "").split("#");
										}
									}
								}).setNegativeButton(R.string.dia_nega, null).show();
		
	}
	
	/**
	 * Edits the saved per-port value at the same flat position that changePortName computes.
	 * current is a field, so the confirm handler writes to the position of the latest call.
	 */
	public void changjiao(final int childPosition,final int groupPosition) {
		
		String[] oldPortNum = app.getPre().getString("portNumber", "").split("#");
		
		current=childPosition;
		int i=0;
		
		for(i=0;i<groupPosition;i++){
			current+=Integer.parseInt(oldPortNum[i]);
		}
		
		final EditText ed = (EditText) getActivity().getLayoutInflater().inflate(R.layout.edit, null);
		ed.setText(oldupdown[current]);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.changevalue)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(ed)
				.setPositiveButton(R.string.dia_positive,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										String text = ed.getText().toString();
										if (!text.equals("")) {
											String newport = "";
											// The whole array is written back joined by "#",
											// keeping every other port's value.
											oldupdown[current]=text.trim();
											
											for(int i=0;i<oldupdown.length;i++){
												newport+=oldupdown[i]+"#";
											}
											
											app.getEditor().putString("updown", newport);
											app.getEditor().commit();
											
											try {
												updateList();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}).setNegativeButton(R.string.dia_nega, null).show();
	}

	/**
	 * Last octet tried, used for the progress bar and status text.
	 */
	int current_count = 0;
	/**
	 * Address currently being probed by getIp, shown by message 5.
	 */
	String curIp = "";
	boolean verify = false;
	/**
	 * Found hosts joined by "#". When the scan ends they are saved as "ips", probed, and then
	 * cleared.
	 */
	String currentIps = "";
	/**
	 * The UI thread writes it and the scan loop reads it at each step, so setting it false in
	 * message 4 stops the scan at the next address.
	 */
	private volatile boolean isConnecting = false;
	/**
	 * Port labels like ports, but with "!" after each device's group; saved as "tempport".
	 */
	String ipport = "";
	/**
	 * Label count per device joined by "#", saved as "portNumber".
	 */
	String s_portNumber="";
	/**
	 * Runs on mThreadClient. Remote mode only logs in through conn and finishes. Otherwise it
	 * tries each address in the range with a 2000 ms timeout, posting 1 on success and 0 on
	 * failure.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {

			if (AppHelper.isShow) {
				conn(CONLOGIN1);
				try {
					mHandler.sendEmptyMessage(1);
					mHandler.sendEmptyMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// The extra step at endip+1 only posts message 4. Example: 180 to 190 tries eleven
				// addresses, and a failure at 185 sets the progress to 185-180+1 = 6 of 11.
				for (int i = startip; i <= endip + 1; i++) {
					try {

						if (!isConnecting)
							return;
						if (i == endip + 1) {
							mHandler.sendEmptyMessage(4);
							return;
						}

						mSocketClient = new Socket();
						current_count = i;
						SocketAddress socketAddress = new InetSocketAddress(ips
								+ i, 5200);

						Log.v("ips", ips + i);
						mSocketClient.connect(socketAddress, 2000);

						mHandler.sendEmptyMessage(1);
						findips.add(ips + i);
						currentIps += ips + i + "#";

						if (mSocketClient != null) {
							try {
								mSocketClient.close();
							} catch (IOException e) {
							}
							mSocketClient = null;
						}

						Log.v("ss", findips.size() + ips + i);
						
						// Five found hosts end the scan early with a limit toast (6) and the
						// finishing message (4).
						if(currentIps.split("#").length==5){
							mHandler.sendEmptyMessage(6);
							mHandler.sendEmptyMessage(4);
							return;
						}
					

					} catch (Exception e) {
						mHandler.sendEmptyMessage(0);

						if (mSocketClient != null) {
							try {
								mSocketClient.close();
							} catch (IOException e1) {
							}
							mSocketClient = null;
						}
					}
				}
			}
		}
	};

	/**
	 * Runs on the main thread. Codes are 5 loading text, 1 found host list, 0 progress, 4 end of
	 * scan and 6 host limit. Every code but 5 is ignored once isConnecting is false, so late
	 * messages from the worker after a stop do nothing.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 5) {
				proDia.setMessage("Loding..." + curIp);
			}
			if (isConnecting) {

				if (msg.what == 1) {
					
					listfindip.setVisibility(View.VISIBLE);
					tv_show.setText(getResources().getString(R.string.conn_succ)
							+ ips + current_count + "...");
					
					String[] listIp=null;
					
					if(AppHelper.isShow){
						 listIp=AppHelper.netIp.split("#");
					}else{
						 listIp=currentIps.split("#");
					}
					
					ArrayAdapter add=new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listIp);
					listfindip.setAdapter(add);
				}
				if (msg.what == 0) {
					// Progress advances only on failed attempts; successful ones post 1 instead.
					progress.setProgress(current_count - startip + 1);
					tv_show.setText(getResources().getString(R.string.conn_succ)
							+ ips + current_count + "...");
				}
				
				// Ends a scan whether it finished, hit the limit or was stopped. It saves
				// currentIps as the new "ips" list, replacing the previously saved hosts, and
				// probes them through getIp.
				if (msg.what == 4) {			
					app.getEditor().putString("validip", "");
					app.getEditor().commit();	
					isConnecting = false;
					progress.setVisibility(View.GONE);
					listfindip.setVisibility(View.GONE);
				try {
						if (mSocketClient != null) {
							mSocketClient.close();
							mSocketClient = null;
						}
					} catch (IOException e) {
					}

						mThreadClient.interrupt();
						search.setText(R.string.bt_search);
						app.getEditor().putString("ips", currentIps);
						app.getEditor().commit();
						tv_show.setText(R.string.text_tip);
						
						// split returns a new array, so clearing currentIps afterwards does not
						// affect the probe. When no host was found, currentIps is already empty.
						getIp(currentIps.split("#"));
						
						if(currentIps.split("#")[0].equals("")){
							return;
						}
						currentIps = "";
						
				}
					
				if(msg.what==6){
					Toast.makeText(getActivity(), R.string.iplimit, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	public void setDrawerLayout(DrawerLayout layout, View view) {
		this.layout = layout;
		this.view = view;
	}
	
	/**
	 * Logs in to AppHelper.server on port 16000: it reads a greeting, sends byte 0x65, reads
	 * again, then sends the login text. A reply naming a device address registers
	 * "Remote-<address>" with its still-open socket in AppHelper.socketMap. It then logs in again
	 * with CONLOGIN2, repeating until a reply names no device.
	 */
	private void conn(String con) {

		Socket client = null;
		try {
			byte[] buffer = new byte[4096];

			client = new Socket(AppHelper.server, 16000);
			BufferedInputStream bis = new BufferedInputStream(
					client.getInputStream());

			bis.read(buffer);

			OutputStream os = client.getOutputStream();
			byte[] ss = { (byte) 0x65 };
			os.write(ss);
			os.flush();

			bis.read(buffer);

			byte[] byteUsers = con.getBytes();
			os.write(byteUsers);

			// If the stream has ended, read returns -1 and the String constructor throws, which
			// reaches the catch that closes the socket.
			int size = bis.read(buffer);

			String reply = new String(buffer, 0, size);

			if (reply.contains("device ipaddress")) {
				// The address is the text between the first ':' and the first CRLF of the reply.
				String ipAdrr = reply.substring(reply.indexOf(":") + 1, reply.indexOf("\r\n"));
				AppHelper.netIp = "Remote-" + ipAdrr + "#";
				currentIps += "Remote-" + ipAdrr + "#";
				
				if(!AppHelper.socketMap.containsKey(ipAdrr)){
					AppHelper.socketMap.put("Remote-" + ipAdrr,client);
				}
				
				conn(CONLOGIN2);

			} else {
				// no device is left for this login: its socket is not relayed
				client.close();
				mHandler.sendEmptyMessage(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (client != null) {
				try {
					client.close();
				} catch (IOException e1) {
				}
			}
		}

	}
	
	// decodes a signed 16-bit value in tenths from its high and low byte
	public double gethard(byte tempH,byte tempL){

		int b1=tempL;
		int c1=tempH;
		// Each byte is taken unsigned and written as two upper-case hex digits, so 0xFF,0xCE
		// builds "FFCE".
		String t=Integer.toHexString(c1<0?c1+256:c1).toUpperCase();
		
		if(t.length()==1){
			t="0"+t;
		}
		
		String l=Integer.toHexString(b1<0?b1+256:b1).toUpperCase();
		if(l.length()==1){
			l="0"+l;
		}
		
		double tt=0;
		
		String s=Integer.toBinaryString(Integer.parseInt(t+l, 16));
		
		// Sixteen binary digits mean the top bit is set, so 65536 is subtracted: "FFCE" is 65486,
		// giving -50 and so -5.0. Smaller values stay positive, e.g. "00FD" gives 25.3.
		if(s.length()==16){
			if(s.subSequence(0, 1).equals("1")){
		 		  tt=(Integer.parseInt(t+l, 16)-(1<<16))/10.0;
	 		  }
		}else{
			tt=Integer.parseInt(t+l, 16)/10.0;
		}
		return tt;
		
	}

	public void buttonEvent() {
		
		if(!AppHelper.isShow){
			AppHelper.close=true;
		}
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
		View focus = getActivity().getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0); 
		}
		
		// Local scans need Wi-Fi; remote mode skips this check.
		if (!MainActivity.wifi&&!AppHelper.isShow) {
			Toast.makeText(getActivity(), R.string.tip_wifi, Toast.LENGTH_SHORT)
				.show();
			return;
		}

		if (isConnecting) {
			
			mHandler.sendEmptyMessage(4);
			return;
		}
		
		// Any open device connection in MainActivity is closed before the network is probed.
		if(MainActivity.isConnecting){
			
			((MainActivity) getActivity()).disconnAndDestroy();
		}
		
		String sstartip = start_ip.getText().toString().trim();
		String sendip = end_ip.getText().toString().trim();

		if (!InetAddressUtils.isIPv4Address(sstartip)) {
			Toast.makeText(getActivity(), R.string.find_start_ip,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (!InetAddressUtils.isIPv4Address(sendip)) {
			Toast.makeText(getActivity(), R.string.find_end_ip,
					Toast.LENGTH_SHORT).show();
			return;
		}

		
		int index_start = sstartip.lastIndexOf(".");
		startip = Integer.parseInt(sstartip.substring(index_start + 1));
		int index_end = sendip.lastIndexOf(".");
		endip = Integer.parseInt(sendip.substring(index_end + 1));

		if (startip > endip) {
			Toast.makeText(getActivity(), R.string.find_err, Toast.LENGTH_SHORT)
					.show();
			return;
		} else {

			ips = sstartip.substring(0, index_start + 1);

			listview.setVisibility(View.GONE);
			isConnecting = true;
			progress.setVisibility(View.VISIBLE);
			// The maximum equals the number of addresses, so message 0 can report progress per
			// address.
			progress.setMax(endip - startip + 1);
			progress.setProgress(1);
			search.setText(R.string.bt_stop);
			app.getEditor().putString("startip", sstartip);
			app.getEditor().putString("endip", sendip);
			app.getEditor().putString("validip", "");
			app.getEditor().commit();
			
			CONLOGIN1="user name:"+AppHelper.loginName+"\r\nuser password:"+AppHelper.loginPass+"\r\nResetLogin:ResetLogin";
			CONLOGIN2="user name:"+AppHelper.loginName+"\r\nuser password:"+AppHelper.loginPass;
			
			mThreadClient = new Thread(mRunnable);
			mThreadClient.start();

		}

	}
	
	/**
	 * performClick goes through the same listener as a tap, clearing AppHelper.isShow and calling
	 * buttonEvent. Its running-scan branch then posts message 4, once its Wi-Fi check passes.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(broad);
		if(isConnecting){
			search.performClick();
		}
		
	}

}
