/*
 * Runs a drawer-based screen that polls a set of networked sensor hosts on TCP port 5200, turns
 * the returned bytes into temperature and humidity values, and appends them to per-host log files
 * on external storage. conn() loads the host list from preferences and starts mRunnable on a
 * thread. That thread sends read commands through one Plug per host, broadcasts each result with
 * ACTION_RECEIVE_MESSAGE and calls writeFile, which converts, corrects, logs and raises warnings.
 * Background threads hand UI work to mHandler and getHandler. The static flags isConnecting and
 * AppHelper state coordinate disconnects, reconnects and the menu shown.
 */
package com.pritavia.navigation;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.SmsManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritavia.navigation.util.AppConfig;
import com.pritavia.navigation.util.AppHelper;
import com.pritavia.navigation.util.Plug;
import com.pritavia.navigation.util.Tantou;
import com.pritavia.w340d.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;

public class MainActivity extends FragmentActivity {

	public DrawerLayout drawerLayout;
	private String items[];
	/**
	 * Drawer icons by position, in the same order as the left_array strings; getCount() uses this
	 * length, so both arrays must have the same size.
	 */
	private int icons[] = { R.drawable.ic_action_search, R.drawable.adddecice,
			R.drawable.edit, 
            R.drawable.ic_action_refresh,
			R.drawable.qu,R.drawable.file,R.drawable.settings,R.drawable.url,R.drawable.help };

	public static ListView leftList;

	public BaseAdapter arrayAdapter;
	/**
	 * The one port used by every socket and Plug in this class.
	 */
	private int port = 5200; // 端口号

	/**
	 * Seconds between host reads: multiplied by 1000 for Thread.sleep and for the reconnect delay.
	 * It defaults to 2 when the "interval" setting is empty.
	 */
	public int jiange = 2;
	// 报警
	boolean iswarn = true;
	/**
	 * Thresholds compared in writeFile, parsed from the "highest" and "lowest" settings.
	 */
	static double maxtemp;
	static double mintemp;

	/**
	 * Unit text from the "wendu" setting; huaorshe() returns Celsius only when it contains "℃", so
	 * it must be set before any conversion runs.
	 */
	public static String temptype;

	/**
	 * Set by conn() and cleared by disconn(); the polling loop runs only while it is true.
	 */
	static boolean isConnecting = false;
	// diyi ciluru
	static int flag = 0;
	/**
	 * Host currently being read, set before each read so warnings and SMS texts can name it.
	 */
	static String timeoutip = "";
	private String currentPort = "";
	static boolean wifi;
	
	int warncount = 0;
	/**
	 * Reply bytes of the current host, refilled on each pass of the polling thread and read by
	 * writeFile on that same thread.
	 */
	List<byte[]> tantou = new ArrayList<byte[]>();

	int currentClick = 0;

	boolean errorconn = false;
	boolean recesms = true;
	long waitTime = 2000;
	long touchTime = 0;

	/**
	 * Receive buffer that UploadTask reads a reply into and does not otherwise use.
	 */
	byte buffer[] = new byte[4 * 1023];
	byte bu[];
	BufferedInputStream bis;
	/**
	 * Broadcast actions: the first carries a full reading set and the second carries a reply to a
	 * one-off command.
	 */
	public final static String ACTION_RECEIVE_MESSAGE = "com.pritavia.receiver";
	public final static String ACTION_WENDU = "com.pritavia.wendu";
	Tantou tantouobject;

	String[] netIps;
	String[] portnumber;
	String[] s_ips;
	private String[] ports;
	DrawerFragmentIp fragmentip;
	DrawerFragmentWendu fragmentWendu;
	FragmentTabsFragment fragmentxy;
	byte[] aa;
	byte[] bb;
	FragmentManager manager;
	FragmentTransaction transaction;
	Fragment mContent;
	String language;
	String maxrecord;
	String filetype;
	
	String[] tempPort;
	AppConfig app;
	long beforetime = 0;
	long aftertime = 0;
	private ArrayList<Plug> pluglist;
	
	private PendingIntent pIntent;
	private SmsManager smsManager;
	/**
	 * The theme is chosen before super.onCreate and setContentView so it applies to the inflated
	 * layout. The settings are read inside one try, so a setting that fails to parse leaves it and
	 * every later field in the block at its default. For example, an empty "highest" makes
	 * parseDouble throw, so maxtemp, mintemp, maxrecord and filetype keep their defaults.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getSetting("theme").contains("白") || getSetting("theme").contains("White")){
			this.setTheme(android.R.style.Theme_Holo_Light);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	
		app = (AppConfig) getApplicationContext();
		registerReceiver(connectReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		// An empty broadcast intent used as the sent-callback for every SMS this class sends.
		this.pIntent = PendingIntent.getBroadcast(this, 0, new Intent(), 0);
		this.smsManager = SmsManager.getDefault();
		pluglist = new ArrayList<Plug>();
		
		// Stores the launch time under "time" in the shared preferences.
		app.getEditor().putLong("time", System.currentTimeMillis());
		app.getEditor().commit();
		 
		// With false, preference defaults are written only for keys not yet set, so user choices
		// survive each launch.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		try {
			language();
 
			jiange =Integer.parseInt("".equals(getSetting("interval")) ? "2" : getSetting("interval"));
			iswarn = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("sound", true);
			errorconn = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("error", false);
			recesms = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("wensms", true);
			temptype = getSetting("wendu");
			maxtemp = Double.parseDouble(getSetting("highest"));
			mintemp = Double.parseDouble(getSetting("lowest"));
			 maxrecord = getSetting("maxrecord");
			filetype = getSetting("file_type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setLogo(R.drawable.ic_drawer);
		setTitle("ThermoLink");
		manager = getFragmentManager();
		
		transaction = manager.beginTransaction();
		// initViews() also shows the first fragment.
		initViews();
		
		try {
			
			// 建一个目录
			
			if (!getSDPath().equals("not")) {
				// Log files are written under this directory; getSDPath() returns "not" when
				// storage isn't mounted.
				File filef = new File(getSDPath() + "/pritavia/");
				if (!filef.exists()) {
					filef.mkdir();//创建目录
				} 
				 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// The host list is loaded here only when Wi-Fi is up; the gateway address is kept in
		// AppHelper.defaultNet for UploadTask.
		wifi = networkInfo.isConnected();
		if (wifi) {
			DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
			AppHelper.defaultNet=Formatter.formatIpAddress(dhcpInfo.gateway);
			Toast.makeText(this,
					getResources().getString(R.string.wifi_conn)
							+ wifiInfo.getSSID(), Toast.LENGTH_SHORT).show();
			s_ips = app.getPre().getString("ips", "")
					.split("#");
		}

		// The drawer is opened once, on the very first launch, and the flag is then stored as
		// false.
		boolean isfirst = app.getPre().getBoolean("isfirst",
				true);
		if (isfirst) {
			drawerLayout.openDrawer(leftList);
			app.getEditor().putBoolean("isfirst", false);
			app.getEditor().commit();
		}
	}

	/**
	 * AppHelper.isFlush requests a refresh of the host fragment on return, and the stale socket
	 * map is cleared with it. The menu is rebuilt to match AppHelper.isSuccess, because the login
	 * state may have changed in another activity.
	 */
	@Override
	protected void onResume() {

		if (AppHelper.isFlush) {
			fragmentip.buttonEvent();
			AppHelper.isFlush = false;
			AppHelper.isShow=true;
			AppHelper.socketMap.clear();
		}
		if (inflater != null && curentMenu != null) {
			if (AppHelper.isSuccess) {
				curentMenu.clear();
				inflater.inflate(R.menu.loginsuccess, curentMenu);

			} else {
				curentMenu.clear();
				inflater.inflate(R.menu.loginmenu, curentMenu);
			}
		}
		super.onResume();
	}

	public void language() {
		// 设置语言
		language = getSetting("language");

		if (!language.equals("")) {
			// 本地语言设置
			Resources resources = getResources();// 获得res资源对象
			Configuration config = resources.getConfiguration();// 获得设置对象
			DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。

			if (language.contains("中文") || language.contains("Chinese")) {
				config.locale = Locale.SIMPLIFIED_CHINESE;// 简体中文
				resources.updateConfiguration(config, dm);
			} else {
				config.locale = Locale.ENGLISH; // 英文
				resources.updateConfiguration(config, dm);
			}
		}

	}

	/**
	 * When the first drawer item is current, a second back press within waitTime (2000 ms) kills
	 * the process, and a single press only shows a hint. For example, presses at 0 ms and 1500 ms
	 * exit, while presses at 0 ms and 2500 ms show the hint twice. On any other item, back returns
	 * to item 0.
	 */
	@Override
	public void onBackPressed() {
		if (currentClick == 0) {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - touchTime) >= waitTime) {
				showMessage(R.string.back);
				touchTime = currentTime;
			} else {
				android.os.Process.killProcess(android.os.Process.myPid());
				finish();
			}
		} else {
			leftList.performItemClick(drawerLayout, 0, 0);
		}
	}
	/**
	 * Kept so onResume() and the logout button can swap the menu later.
	 */
	Menu curentMenu;
	MenuInflater inflater ;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		curentMenu=menu;
		inflater = getMenuInflater();

		if (AppHelper.isSuccess) {
			inflater.inflate(R.menu.loginsuccess, menu);

		} else {
			inflater.inflate(R.menu.loginmenu, menu);
		}
		return true;
	}

	/**
	 * The hardware menu key toggles the drawer and consumes the event; all other keys go to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			flag = true;
			if (drawerLayout.isDrawerOpen(leftList)) {
				drawerLayout.closeDrawer(leftList);
			} else {
				drawerLayout.openDrawer(leftList);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isuser = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (drawerLayout.isDrawerOpen(leftList)) {
				drawerLayout.closeDrawer(leftList);
			} else
				drawerLayout.openDrawer(leftList);
			break;
		case R.id.loginMenu:
			
			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(intent);
			break;
		// After login, the configuration of the first host is fetched on a background thread while
		// the account popup is shown. The blank View only serves as the anchor that showAtLocation
		// needs.
		case R.id.loginSuccess:
			View view = new View(MainActivity.this);
			if (s_ips != null && s_ips.length >0) {
				new GetThread(1,  s_ips[0]).start(); 
			}
			showRemotePop(view);
			break;
		
		default:
			isuser = super.onOptionsItemSelected(item);
			break;
		}
		return isuser;
	}
	/**
	 * Runs on the UI thread. Messages 1, 2 and 4 update or close the progress dialog of
	 * UploadTask. Message 3 carries a text chunk from netOperation.
	 */
	Handler getHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {

				pd.setMessage(getResources().getString(R.string.uploading)+ pdIp);
			} else if (msg.what == 2) {
				pd.dismiss();
				Toast.makeText(MainActivity.this,
						getResources().getString(R.string.uploaded),
						Toast.LENGTH_LONG).show();

			} else if (msg.what == 4) {
				pd.dismiss();
				Toast.makeText(MainActivity.this,
						getResources().getString(R.string.add_ip_fail),
						Toast.LENGTH_LONG).show();

			}else if(msg.what==3){
				try {
					InputStream inputStream = new ByteArrayInputStream(
							((String) msg.obj).getBytes());
					BufferedReader buff = new BufferedReader(
							new InputStreamReader(inputStream));
					// Each line is split on ':'; for a line containing "netmask", the text after
					// the first colon becomes AppHelper.defaultMask, which UploadTask later sends
					// back to each host.
					String liString = buff.readLine();
					while (liString != null) {
						String[] arr = liString.split(":");
						if (liString.contains("netmask")) {
							AppHelper.defaultMask = arr[1];
						} else if (liString.contains("gateway")) {
							
						}
						liString = buff.readLine();
					}
					// Counts how many chunks have been parsed.
					index++;
				} catch (Exception e) {
				}
			}
		};
	};
	String message;
	String edIp;
	/**
	 * Two text commands are sent 600 ms apart. For op 1, every chunk read until end of stream is
	 * posted to getHandler as message 3, with the chunk, which parses "key:value" lines.
	 */
	private void netOperation(int op, String eIp2) {
		try
		{ 
			Socket ss = new Socket(eIp2, port);

			bis = new BufferedInputStream(ss.getInputStream());
			ps = new PrintStream(ss.getOutputStream());

		} catch (Exception e) {
		}
		
		if(InetAddressUtils.isIPv4Address(eIp2)){
			try {
				// Written before the op check, so these two commands are sent whatever op is.
				ps.write("call pritavia!".getBytes());
				Thread.sleep(600);
				ps.write("display configs!".getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
			byte buffer[] = new byte[1024];

			if (op == 1) {
				try { 
					int bytesRead;
					edIp = eIp2;
					while (true) {
						bytesRead = bis.read(buffer);

						if (bytesRead == -1) {
							
							break;
						}
						// Only the filled part of the buffer is turned into text, so bytes from an
						// earlier read don't leak into the message.
						byte aa[] = new byte[bytesRead];
						for (int i = 0; i < bytesRead; i++) {
							aa[i] = buffer[i];
						}
						message = new String(aa);
						getHandler.obtainMessage(3, message).sendToTarget();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	String pdIp;
	ProgressDialog pd;

	TextView popName;

	/**
	 * Builds a full-screen popup. The PaintDrawable background lets a touch outside and the back
	 * key dismiss the popup. Logout clears the menu state and calls initViews() again. Locate
	 * shows the progress dialog and then starts UploadTask. Internet clears the socket map and
	 * refreshes the host fragment.
	 */
	private void showRemotePop(View parent) {

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popView = layoutInflater.inflate(R.layout.poplayout, null);

		final PopupWindow popupWindow = new PopupWindow(popView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new PaintDrawable());
		RelativeLayout layout = (RelativeLayout) popView
				.findViewById(R.id.realtivePop);
		popName = (TextView) popView.findViewById(R.id.popText);

		 
		popName.setText(AppHelper.loginName);
		Button exitBtn = (Button) popView.findViewById(R.id.exit);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});
		Button zxBtn = (Button) popView.findViewById(R.id.zhuxiao);
		zxBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				curentMenu.clear();
				inflater.inflate(R.menu.loginmenu, curentMenu);
				AppHelper.isSuccess=false;
				initViews();
				popupWindow.dismiss();
			}
		});

		Button locateBtn = (Button) popView.findViewById(R.id.locate);
		locateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// pd must exist before UploadTask starts, because its first handler message calls
				// setMessage on it.
				pd = new ProgressDialog(MainActivity.this);
				pd.setCanceledOnTouchOutside(false);
				pd.show();
				new UploadTask().execute();
			}
		});
		Button internetBtn = (Button) popView.findViewById(R.id.internet);
		internetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppHelper.isShow=true;
				
				AppHelper.socketMap.clear();
				fragmentip.buttonEvent();
				
				popupWindow.dismiss();

			}
		});
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	int index = 0;

	/**
	 * Runs one host at a time with 1 s pauses between commands. Message 1 updates the dialog with
	 * the current host, and message 2 is sent only after every host is done. An exception closes
	 * the host's socket and ends the task with message 4, the failure.
	 */
	class UploadTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... arg0) {
			Socket ss = null;
			try {
				// An empty host list skips the loop and sends no message at all, so the dialog
				// stays open.
				if (s_ips.length > 0) {
					for (int i = 0; i < s_ips.length; i++) {
						ss = new Socket(s_ips[i], port);
						BufferedInputStream upBis = new BufferedInputStream(ss.getInputStream());
						PrintStream upPs = new PrintStream(ss.getOutputStream());
						pdIp = s_ips[i];
						getHandler.sendEmptyMessage(1);
						upPs.write("call pritavia!".getBytes());
						Thread.sleep(1000);
						// defaultNet and defaultMask come from onCreate and the netmask reply; if
						// either is unset, trim() throws and the task ends with message 4.
						upPs.write(("set device gateway:" + AppHelper.defaultNet.trim()).getBytes());
						upBis.read(buffer);
						Thread.sleep(1000);
						upPs.write(("set device netmask:" + AppHelper.defaultMask.trim()).getBytes());
						Thread.sleep(1000);
						upPs.write(("set host ipaddress:" + AppHelper.server).getBytes());
						Thread.sleep(1000);
						upPs.write(("set user name:"+ AppHelper.loginName.trim()).getBytes());
						Thread.sleep(1000);
						upPs.write("save configs!".getBytes());
						
						Thread.sleep(1000);
						upPs.write("device reset!".getBytes());
						Thread.sleep(1000);
						ss.close();
						Thread.sleep(1000);
					}
					getHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				if (ss != null) {
					try {
						ss.close();
					} catch (IOException e1) {
					}
				}
				getHandler.sendEmptyMessage(4);
			}
			return null;
		}
	}
	
	public void sendLocate() {
		
	}

	/**
	 * The address is saved only after a TCP connect to the port succeeds within 3000 ms. The
	 * duplicate test matches whole entries of the stored '#'-joined list.
	 */
	public void add() {
		// The field is filled with an example address and fully selected, so typing replaces it.
		final EditText ed = new EditText(MainActivity.this);
		ed.setText("192.168.1.188");
		ed.setSelectAllOnFocus(true);
		new AlertDialog.Builder(MainActivity.this)
		.setTitle(R.string.dia_tip) 
	    .setIcon(android.R.drawable.ic_dialog_info)  
	    .setView(ed)  
	    .setPositiveButton(R.string.dia_positive,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String inputip = ed.getText().toString().trim();
				// The connection test runs on its own thread because connect blocks for up to 3000
				// ms, and its result reaches the UI only through mHandler messages 5, 6 and 7.
				if (!inputip.equals("")) {
					 

					new Thread() {
						@Override
						public void run() {
							Socket test = new Socket();
							SocketAddress socketAddress = new InetSocketAddress(inputip, port);
							try {
								test.connect(socketAddress, 3000);
								String existip = app.getPre().getString("ips", "");
								if (("#" + existip).contains("#" + inputip + "#")) {
									mHandler.sendEmptyMessage(7);
								} else {
									// A running poll is stopped first, so it doesn't keep using
									// the old host list.
									if (isConnecting) {
										disconnAndDestroy();
									}
									app.getEditor()
											.putString(
													"ips",
													existip+ (inputip + "#"));
									app.getEditor().commit();
									mHandler.sendEmptyMessage(5);
								}
							} catch (Exception e) {
								mHandler.sendEmptyMessage(6);
							} finally {
								try {
									test.close();
								} catch (IOException e) {
								}
							}
						}
					}.start();
				}
			}}).setNegativeButton(R.string.dia_nega, null).show();
	}


	private Thread mThreadClient;

	/**
	 * The four lists are read again on every call, so hosts added since the last connect are
	 * picked up. An empty "ips" splits into {""}, which is caught by the first-entry check. The
	 * reading and chart fragments are added hidden, only once each, so later switchContent calls
	 * can show them. flag is reset so the next pass writes header rows again.
	 */
	public void conn() {
		tempPort = app.getPre().getString("tempport", "").split("!");
		s_ips = app.getPre().getString("ips", "").split("#");
		ports = app.getPre().getString("ports", "").split("#");
		portnumber = app.getPre().getString("portNumber", "0").split("#");

		if (s_ips[0].equals("")) {

			mHandler.sendEmptyMessage(8);// 没有主机IP，请添加
		} else {
			isConnecting = true;
			
			mThreadClient = new Thread(mRunnable);
			mThreadClient.start();
			if (fragmentWendu == null) {
				fragmentWendu = new DrawerFragmentWendu();
				FragmentTransaction transaction;
				transaction = manager.beginTransaction();
				transaction.add(R.id.main_content, fragmentWendu)
						.hide(fragmentWendu).commit();

			}
			
			if (fragmentxy == null) {
				fragmentxy = new FragmentTabsFragment();
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.add(R.id.main_content, fragmentxy)
						.hide(fragmentxy).commit();

			}
			flag = 0;
		}

	}

	/**
	 * These helpers open a drawer item by position, with the same effect as a tap.
	 */
	public void wendu() {
		leftList.performItemClick(drawerLayout, 1, 1);
	}

	public void quxian() {
		leftList.performItemClick(drawerLayout, 2, 2);
	}
	
	public void updatefile() {
		leftList.performItemClick(drawerLayout, 5, 5);
	}

	int currentIpNumber = 0;
	/**
	 * Request 0 comes back from Device_Change_Activity: the host fragment is dropped and clicking
	 * item 0 builds a new one, so it shows the edited host list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.remove(fragmentip);
			fragmentip=null;
			transaction.commit();
			leftList.performItemClick(drawerLayout, 0, 0);
			
		}
		
	}
	/**
	 * what 1 reconnects after a timeout or a failure. what 5 to 8 are the outcomes of add() and
	 * conn(), handled on the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Reconnects by running disconn() then conn() on the UI thread, which starts a new
			// polling thread.
			case 1:
				disconn();
				conn();
				break;
			 
			// Sent by writeFile when it renames a full log file, 3 for a .txt file and 4 for any
			// other type.
			case 3:
				noti(getResources().getString(R.string.txt_line_tolarge));
				break;
			case 4:
				noti(getResources().getString(R.string.csv_line_tolarge));
				break;
			// After a host is added, the host fragment is rebuilt the same way as after request 0.
			case 5:
				showMessage(R.string.add_ip_succ);
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.remove(fragmentip);
				transaction.commit();
				fragmentip = null;  
				leftList.performItemClick(drawerLayout, 0, 0);
				break;
			case 6:
				showMessage(R.string.add_ip_fail);
				break;
			case 7:
				showMessage(R.string.add_ip_exist);
				break;
			case 8:
				showMessage(R.string.ip_not_exist);
				break;

			}
		}
	};

	public void showMessage(int resId) {
		Toast.makeText(MainActivity.this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Highlights the tapped row and clears the rest among the rows shown, then runs the action for
	 * that position. Position 0 shows the host list, 1 adds a host, 2 opens the device editor
	 * after stopping a poll, 3 shows readings, and 4 shows the charts. Position 5 shows files when
	 * storage is mounted, 6 opens settings, 7 opens a web page chosen by the language setting, and
	 * 8 shows help. currentClick is stored first, so onBackPressed knows which item is current.
	 */
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long arg3) {
			currentClick = position;

			try {
				for (int i = 0; i < parent.getCount(); i++) {
					View v = parent.getChildAt(i);
					if (position == i) {
						v.setBackgroundColor(getResources().getColor(
								R.color.menuitem));
					} else {
						v.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			switch (position) {
			case 0:
				initFragments();
				break;
			case 1:
				add();
				break;
			case 2:
				if (isConnecting) {
					disconnAndDestroy();
				}
				if(!AppHelper.isRemote){
				Intent intent = new Intent(MainActivity.this,
						Device_Change_Activity.class);
				startActivityForResult(intent, 0);
				}else {
					Toast.makeText(MainActivity.this, getResources().getString(R.string.remoteErr), Toast.LENGTH_SHORT).show();
				}
				
				break;
			case 3:

				switchContent(mContent, fragmentWendu);
				break;
			case 4:
				switchContent(mContent, fragmentxy);
				if(fragmentxy!=null){
					fragmentxy.switchfirst();
				}
				break;
			case 5:
				if (getSDPath().equals("not")) {
					showMessage(R.string.sd_not_exist);
					// Returning here leaves the drawer open, because the close at the end is
					// skipped.
					return;
				} else {
					switchContent(mContent, new FileFragment());
				}
				break;
			case 6:
				if (isConnecting) {
					// isSet makes disconn() keep a remote connection alive while the settings
					// screen is open.
					AppHelper.isSet=true;
					disconn();
				}
				// The activity finishes before Settings starts; the settings are read again when
				// it is next created.
				finish();
				startActivity(new Intent(MainActivity.this, Settings.class));

				break;
			case 7:
				Uri webuRi;
				if (language.contains("中文") || language.contains("Chinese")){
					webuRi=Uri.parse("http://www.vendor-cn.example/");
				}else{
					webuRi=Uri.parse("http://www.vendor.example/");
				}
				Intent it  = new Intent(Intent.ACTION_VIEW,webuRi);
				startActivity(it); 
				break;
			case 8:

				TextView tvhelp = new TextView(MainActivity.this);
				tvhelp.setText(R.string.helpinfo);
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(R.string.help)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(tvhelp).show();
				break;

			}
			drawerLayout.closeDrawer(leftList);
			getActionBar().setLogo(R.drawable.ic_drawer);
			Log.i("onItemSelected", "open?:"
					+ drawerLayout.isDrawerOpen(leftList));
		}
	};

	/**
	 * These four run on the polling thread before each host read. Each acts only when the host
	 * fragment has set its one-shot flag, clears that flag, and joins the worker it starts.
	 * Because of the join, the command's reply is sent before the regular reads on the same Plug.
	 */
	public void sendReadSound() {
		if (fragmentip != null && fragmentip.isclickwen) {
			fragmentip.isclickwen = false;
			SendReadWen s = new SendReadWen("bb8211");
			s.start();
			try {
				s.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendReadLight() {
		if (fragmentip != null && fragmentip.islight) {
			fragmentip.islight = false;
			SendReadWen ss = new SendReadWen("bb8204");
			ss.start();
			try {
				ss.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendWriteSound() {
		if (fragmentip != null && fragmentip.isfinish) {
			fragmentip.isfinish = false;
			SendWriteHard shard = new SendWriteHard();
			shard.start();
			try {
				shard.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendWriteLight() {
		if (fragmentip != null && fragmentip.islightfinish) {
			fragmentip.islightfinish = false;
			SendWriteLight light = new SendWriteLight();
			light.start();
			try {
				light.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one CSV line for host j and appends it to "<ip>.<filetype>". Each reply in tantou
	 * holds a type code at index 2 and a count at index 3, with readings from index 4 on. Types 0
	 * and 4 give two bytes per temperature, and type 5 gives four bytes, a temperature and then a
	 * humidity.
	 */
	public void writeFile(String ip, int j) {

		Date nowTime = new Date();// 当前时间
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String line = "";

		// The header row takes the column names for this host from tempPort[j], turning '#' into
		// ','.
		if (flag < s_ips.length) {
			line += ("time" + "," + tempPort[j].replace("#", ",") + "\r\n");
		}
		line += (time.format(nowTime) + ",");

		flag++;
		currentIpNumber = 0;
		// currentIpNumber becomes the index of this host's first channel in the flat per-channel
		// arrays. For example, with portnumber {"3","2"} and j = 1 it starts at 3.
		for (int k = 0; k < j; k++) {
			currentIpNumber += Integer.parseInt(portnumber[k]);
		}
		// Only the first three replies are parsed; the fourth is sent in the broadcast but never
		// read here.
		if (tantou.size() == 4) {
			// 得到多个温度几个湿度
			for (int n = 0; n < 3; n++) {
				byte aa[] = tantou.get(n);
				// A type code of 16 ends the method at once, so nothing is written for this host
				// on this pass.
				if (aa[2] == 16) {
					return;
				}
				 
				for (int i = 0; i < aa[3]; i++) {
					double temp=0;
					double humi=0;
					if (aa[2] == 0 && aa[3] >= 1) {
						// 温度
						temp = DrawerFragmentWendu
								.makeTwoDouble(getTemp(aa[i * 2 + 4],
										aa[i * 2 + 5]));
						
					} else if (aa[2] == 4 && aa[3] >= 1) {
						// FM175
						temp = DrawerFragmentWendu
								.makeTwoDouble(getFmTem(aa[i * 2 + 4],
										aa[i * 2 + 5]));
					} else if (aa[2] == 5 && aa[3] >= 1) {
						// SHT10/11
						temp = DrawerFragmentWendu
								.makeTwoDouble(getReadSht10T(
										aa[i * 4 + 4], aa[i * 4 + 5]));
						
						double shttemp = getSht10T(
								aa[i * 4 + 4], aa[i * 4 + 5]);
						humi = DrawerFragmentWendu.makeTwoDouble(getSht10H(
								shttemp, aa[i * 4 + 6], aa[i * 4 + 7]));
					}
					// A converted value above 500 also ends the method without writing.
					if(temp>500){
						return;
					}
					
					/** 矫正 */
					double updown = Double
							.parseDouble(DrawerFragmentIp.oldupdown[currentIpNumber]);
					temp = DrawerFragmentWendu.makeTwoDouble(temp + updown);
					line += (temp + ",");
					currentIpNumber++;
					if(aa[2] == 5){
						updown = Double
								.parseDouble(DrawerFragmentIp.oldupdown[currentIpNumber]);
						 
						line += ((humi + updown) + ",");
						currentIpNumber++;
						
						// currentPort is the name of the channel just logged: index -2 after a
						// temperature and humidity pair, -1 after a temperature alone.
						currentPort = ports[currentIpNumber-2];
					}else{
						currentPort = ports[currentIpNumber-1];
					}
					
					// A reading of exactly 85 never warns, in either direction.
					if (temp > maxtemp && iswarn && temp != 85) {
						warn(temp, getResources().getString(R.string.high_warn));
					}

					if (temp < mintemp && iswarn && temp != 85) {
						warn(temp, getResources().getString(R.string.low_warn));
					}
					 
				 
			}
				
			}
		}

		try {
			if (!getSDPath().equals("not")) {
				File file = new File(getSDPath() + "/pritavia/", ip + "."
						+ filetype);
				if (file.exists()) {
					LineNumberReader lnr = null;
					try {
						lnr = new LineNumberReader((new InputStreamReader(
								new FileInputStream(new File(getSDPath()
										+ "/pritavia/", ip + "." + filetype)))));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Log.v("ss", "file not found");
					}
					// Skipping to the end makes the reader count every line terminator; the +1
					// counts the last line.
					lnr.skip(Long.MAX_VALUE);
					int lineCount = lnr.getLineNumber() + 1;
					lnr.close();
					if (file.getName().equals(ip + ".txt")) {
						// When the count passes maxrecord, the file is renamed with an hour stamp.
						// The next append then creates a fresh file, so the header is put in front
						// of this line. The chart fragment is removed because it showed the old
						// file.
						if (lineCount > (Integer.parseInt(maxrecord))) {
							mHandler.sendEmptyMessage(3);
							file.renameTo(new File(getSDPath() + "/pritavia/",
									ip
											+ "-"
											+ (new SimpleDateFormat(
													"yyyy-MM-dd HH"))
													.format(nowTime) + "."
											+ filetype));
							line = ("time" + "," + tempPort[j]
									.replace("#", ",") + "\r\n")
									+ line;
							FragmentTransaction transaction = manager
									.beginTransaction();
							if (fragmentxy != null) {
								transaction.remove(fragmentxy);
							}
							fragmentxy = null;

							transaction.commit();
						}
					} else {
						if (lineCount > (Integer.parseInt(maxrecord))) {
							mHandler.sendEmptyMessage(4);
							file.renameTo(new File(getSDPath() + "/pritavia/",
									ip
											+ "-"
											+ (new SimpleDateFormat(
													"yyyy-MM-dd HH"))
													.format(nowTime) + "."
											+ filetype));

							line = ("time" + "," + tempPort[j]
									.replace("#", ",") + "\r\n")
									+ line;
							FragmentTransaction transaction = manager
									.beginTransaction();
							if (fragmentxy != null) {
								transaction.remove(fragmentxy);
							}
							fragmentxy = null;

							transaction.commit();
						}
					}

				}

				// Append mode; if the file is missing or was just renamed, the stream creates it.
				FileOutputStream fos = new FileOutputStream(file, true);
				try {
					fos.write((line + "\r\n").getBytes("utf-8"));
				} finally {
					fos.close();
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each call adds to warncount. The first call does nothing more, and from the second call on a
	 * notification is posted. Its id is currentIpNumber, so a new warning for the same channel
	 * replaces the last one. SMS messages go out only on the call where warncount is exactly 3, to
	 * each of phone1, phone2 and phone3 that has 11 characters.
	 */
	public void warn(double temp, String s) {
		warncount++;

		String ipport = (timeoutip + ":" + currentPort);
		if (warncount >= 2) {

			Uri uri = Uri.parse(getSetting("sound_file"));
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.warning)
					.setContentTitle("ThermoLink").setVibrate(new long[] { 500L, 500L })
					.setSound(uri)
					.setContentText(s + ipport + ":" + temp + temptype);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.notify(currentIpNumber, mBuilder.build());

			if (warncount == 3 && recesms) {
				String phoneno1 = this.getSetting("phone1");
				if (phoneno1.length() == 11) {
					smsManager.sendTextMessage(phoneno1, null, "ThermoLink" + s
							+ timeoutip + ":" + currentPort + ":" + temp + temptype,
							pIntent, null);
				}
				phoneno1 = this.getSetting("phone2");
				if (phoneno1.length() == 11) {
					smsManager.sendTextMessage(phoneno1, null, "ThermoLink" + s
							+ timeoutip + ":" + currentPort + ":" + temp + temptype,
							pIntent, null);
				}
				phoneno1 = this.getSetting("phone3");
				if (phoneno1.length() == 11) {
					smsManager.sendTextMessage(phoneno1, null, "ThermoLink" + s
							+ timeoutip + ":" + currentPort + ":" + temp + temptype,
							pIntent, null);
				}
			}

		}

	}

	/**
	 * Always uses id 0, so a new message replaces the last one posted this way or a warning for
	 * channel 0.
	 */
	public void noti(String message) {

		Uri uri = Uri.parse(getSetting("sound_file"));

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.warning)
				.setContentTitle("ThermoLink")
				.setVibrate(new long[] { 500L, 500L }).setSound(uri)
				.setContentText(message);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(0, mBuilder.build());
	}

	PrintStream ps;

	
	/**
	 * Bytes are made unsigned and joined big-endian in units of 0.0625 degree. For example, 0x01,
	 * 0x90 gives 400 × 0.0625 = 25.0, or 77.0 after Fahrenheit conversion.
	 */
	public static double getTemp(byte tempH, byte tempL) {
		int low = tempL;
		int high = tempH;
		if (high < 0) {
			high += 256;
		}
		if (low < 0) {
			low += 256;
		}
		double t3 = (high * 256 + low) * 0.0625;
		return huaorshe(t3);
	}

	/**
	 * Celsius passes through; otherwise t × 1.8 + 32 is applied, so 25.0 becomes 77.0.
	 */
	public static double huaorshe(double t3) {
		if (temptype.contains("℃")){
			return t3;
		}else{
			return t3 * 1.8 + 32;
		}
	}

	/**
	 * Converts without the unit change, because getSht10H needs Celsius for its compensation. For
	 * example, 0x19, 0x64 gives hex "1964" = 6500, and 6500 × 0.01 − 40 = 25.0.
	 */
	public static double getSht10T(byte tempH, byte tempL) {
		int low = tempL;
		int high = tempH;
		// 将补码变成原码
		if (high < 0) {
			high = 256 + high;
		}
		String t = Integer.toHexString(high).toUpperCase();// 转16进制
		// 没满两位的进行补齐
		if (t.length() == 1) {
			t = "0" + t;
		}
		if (low < 0) {
			low = 256 + low;
		}
		String l = Integer.toHexString(low).toUpperCase();// 转16进制

		// 没满两位的进行补齐
		if (l.length() == 1) {
			l = "0" + l;
		}
		double tt = (Integer.parseInt(t + l, 16)) * 0.01 - 40;
		return tt;
	}

	/**
	 * The same formula as getSht10T, followed by unit conversion through huaorshe; this value is
	 * the one logged.
	 */
	public static double getReadSht10T(byte tempH, byte tempL) {
		int low = tempL;
		int high = tempH;
		// 将补码变成原码
		if (high < 0) {
			high = 256 + high;
		}
		String t = Integer.toHexString(high);// 转16进制
		// 没满两位的进行补齐
		if (t.length() == 1) {
			t = "0" + t;
		}
		if (low < 0) {
			low = 256 + low;
		}
		String l = Integer.toHexString(low);// 转16进制

		// 没满两位的进行补齐
		if (l.length() == 1) {
			l = "0" + l;
		}
		double tt = (Integer.parseInt(t + l, 16)) * 0.01 - 40;
		return huaorshe(tt);
	}

	/**
	 * Applies a quadratic to the raw count and then a compensation by temperature, clamped to
	 * 0.1..100. For example, raw 0x05DC = 1500 gives −6.3 + 60.75 − 4 = 50.45, and with tt = 25
	 * the compensation term is 0, so the result is 50.45.
	 */
	public static double getSht10H(double tt, byte tempH, byte tempL) {
		int low = tempL;
		int high = tempH;
		// 将补码变成原码
		if (high < 0) {
			high = 256 + high;
		}
		String t = Integer.toHexString(high);// 转16进制
		// 没满两位的进行补齐
		if (t.length() == 1) {
			t = "0" + t;
		}
		if (low < 0) {
			low = 256 + low;
		}
		String l = Integer.toHexString(low);// 转16进制

		// 没满两位的进行补齐
		if (l.length() == 1) {
			l = "0" + l;
		}
		String temp = t + l;
		double C1 = -4.0;
		double C2 = 0.0405;
		double C3 = -2.8e-6;
		double T1 = 0.01;
		double T2 = 0.00008;

		double rh = Integer.parseInt(temp, 16);
		double rh_lin = C3 * rh * rh + C2 * rh + C1;
		double rh_true = (tt - 25) * (T1 + T2 * rh) + rh_lin;
		if (rh_true > 100) {
			rh_true = 100;
		}
		if (rh_true < 0.1) {
			rh_true = 0.1;
		}
		return rh_true;
	}

	/**
	 * The high byte is whole degrees and the top nibble of the low byte is sixteenths. For
	 * example, 25 and 0x80 give 25 + 8 × 0.0625 = 25.5; the low nibble is dropped.
	 */
	public static double getFmTem(byte tempH, byte tempL) {
		int high = tempH;
		int low = tempL;
		if (high < 0) {
			high += 256;
		}
		if (low < 0) {
			low += 256;
		}
		double temp = high + ((low >> 4) & 0x0F) * 0.0625;
		return huaorshe(temp);
	}

	/**
	 * Returns the literal "not" when storage isn't mounted; callers compare against that text
	 * before building paths.
	 */
	public static String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			String sdDir = Environment.getExternalStorageDirectory()
					.toString();
			return sdDir;
		} else {
			return "not";
		}
	}

	/**
	 * A missing key reads as "", so callers test length or emptiness rather than null.
	 */
	public String getSetting(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getString(key, "");
	}

	/**
	 * isConnecting is cleared first, so the polling loop exits at its next check, and a reconnect
	 * still waiting is dropped. When AppHelper.isSet and AppHelper.isRemote are both true, the
	 * plugs and the thread are left running.
	 */
	public void disconn() {
		isConnecting = false;
		mHandler.removeMessages(1);
		if (!AppHelper.isSet) {
			if (pluglist.size() != 0) {
				for (int i = 0; i < pluglist.size(); i++) {
					pluglist.get(i).close();
				}
				pluglist.clear();
			}
			if (mThreadClient != null) {
				mThreadClient.interrupt();
			}
		} else {
			if(!AppHelper.isRemote){
			if (pluglist.size() != 0) {
				for (int i = 0; i < pluglist.size(); i++) {
					pluglist.get(i).close();
				}
				pluglist.clear();
			}
			if (mThreadClient != null) {
				mThreadClient.interrupt();
			}
			}
		}

	}
	
	
	/**
	 * commitAllowingStateLoss lets the removal go through even after the activity state has been
	 * saved. The chart fragment is already gone after a log file was renamed.
	 */
	public void disconnAndDestroy() {
		this.disconn();
		FragmentTransaction transaction = manager.beginTransaction();
		if (fragmentxy != null) {
			transaction.remove(fragmentxy);
		}
		transaction.remove(fragmentWendu);
		fragmentxy=null;
		fragmentWendu=null;
		transaction.commitAllowingStateLoss();
		
	}

	int cccount = 0;

	/**
	 * The receiver is unregistered on every destroy. Plugs are closed and the thread interrupted
	 * only when a poll is still marked active.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		unregisterReceiver(connectReceiver);

		if (isConnecting) {
			isConnecting = false;

			if (pluglist.size() != 0) {
				for (int i = 0; i < pluglist.size(); i++) {
					pluglist.get(i).close();
				}
				pluglist.clear();
			}

			if (mThreadClient != null) {
				mThreadClient.interrupt();
			}
		}
	}

	/**
	 * Sends one fixed command to the Plug of the host selected in the host fragment and broadcasts
	 * the reply as ACTION_WENDU. pluglist indexes follow s_ips order, so currentparentClick must
	 * be a host index.
	 */
	class SendReadWen extends Thread {
		

		String command = "";
		public SendReadWen(String command) {
			this.command=command;
		}
		@Override
		public void run() {
			try {
				int ippos = fragmentip.currentparentClick;
				byte vv[] = pluglist.get(ippos).send(command);

				Intent in = new Intent();
				in.setAction(ACTION_WENDU);
				in.putExtra("value", vv);
				sendBroadcast(in);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	class SendWriteHard extends Thread {
		@Override
		public void run() {
			try {
				int ippos = fragmentip.currentparentClick;
				// The repeat count is sent as two hex digits. For example, stimes "10" becomes "a"
				// and then "0a".
				String times = Integer
						.toHexString(Integer.parseInt(fragmentip.stimes));
				if (times.length() == 1) {
					times = "0" + times;
				}
				String info = "bb811113000"
						+ fragmentip.currenchildclick
						+ times
						+ fragmentip.u1
						+ fragmentip.u2
						+ fragmentip.d1
						+ fragmentip.d2;

				byte vv[] = pluglist.get(ippos).send(info);

				// 回调读出温湿度
				Intent in = new Intent();
				in.setAction(ACTION_WENDU);
				in.putExtra("value", vv);
				sendBroadcast(in);

				// 设置播放器的播放状态
				if (fragmentip.swWarn.isChecked()) {
					pluglist.get(ippos).send(
							"bb83110601" + times);
				} else {
					pluglist.get(ippos).send(
							"bb83110600" + times);

				}

				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	class SendWriteLight extends Thread {
		@Override
		public void run() {
			try {
				int ippos = fragmentip.currentparentClick;
				String info = "bb81040C0000" + fragmentip.d2
						+ fragmentip.u1 + fragmentip.u2 + fragmentip.d1 + "000"
						+ fragmentip.currenchildclick + "FF";

				byte vv[] = pluglist.get(ippos).send(info);
				Intent in = new Intent();
				in.setAction(ACTION_WENDU);
				in.putExtra("value", vv);
				sendBroadcast(in);

				// 设置播放器的播放状态,1表示报警，0表示不报警
				if (fragmentip.swWarn.isChecked()) {
					pluglist.get(ippos).send("bb83020101");
				} else {
					pluglist.get(ippos).send("bb83020100");
				}

				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * One Plug is built per host before the loop, so pluglist index h matches s_ips[h]. Each pass
	 * visits every host in order: pending one-off commands, then four reads, a pause of jiange
	 * seconds, the broadcast and the log write. The loop stops only when isConnecting turns false
	 * or an exception escapes.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			try {
				for (int j = 0; j < s_ips.length; j++) {
					Plug plug = new Plug(s_ips[j], port);
					pluglist.add(plug);
				}

				while (isConnecting) {

					for (int h = 0; h < s_ips.length; h++) {

						sendReadSound();
						sendWriteSound();
						sendReadLight();
						sendWriteLight();

						tantou.clear();
						timeoutip = s_ips[h];
						tantou.add(pluglist.get(h).send("bb8000"));
						tantou.add(pluglist.get(h).send("bb8004"));
						tantou.add(pluglist.get(h).send("bb8005"));
						tantou.add(pluglist.get(h).send("bb801001"));
						Intent in = new Intent();

						// a copy, as the broadcast's parcel carries one: tantou is refilled for the next host
						tantouobject = new Tantou(new ArrayList<byte[]>(tantou));
						Thread.sleep(jiange * 1000);// 按设定的间隔读取

						in.setAction(ACTION_RECEIVE_MESSAGE);
						in.putExtra(MainActivity.ACTION_RECEIVE_MESSAGE,
								tantouobject);
						// The host's index is sent as "isfirstip", so receivers can tell which
						// host a reading set belongs to.
						in.putExtra("isfirstip", h);
						sendBroadcast(in);

						// A failure while writing the log is caught here, so it doesn't end
						// polling.
						try {
							writeFile(s_ips[h], h);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			} catch (SocketTimeoutException e) {
				Log.v("ee","连接超时"+Thread.currentThread().getStackTrace()[1].toString());
				// With the error option on, timeouts are timed. A timeout within 10 s of the
				// previous one raises cccount, and a longer gap leaves it as it is. The SMS goes
				// out when cccount is already 3, so timeouts at 0, 4, 8 and 12 s send it on the
				// fourth. Every timeout then asks mHandler for an immediate reconnect.
				if (errorconn) {
					if (cccount == 0) {
						aftertime = System.currentTimeMillis();
						cccount++;
					} else {
						beforetime = aftertime;
						aftertime = System.currentTimeMillis();
						Log.v("ee",aftertime - beforetime+"");
						
						if (aftertime - beforetime < 10 * 1000) {
							if (cccount == 3) {
								Log.v("aa","success");
								String phoneno1 = getSetting("phone1");
								if (phoneno1.length() == 11) {

									smsManager.sendTextMessage(phoneno1, null,
											"ThermoLink-1w340:" + timeoutip+getResources().getString(R.string.allerror)
													, pIntent, null);

								}
								phoneno1 = getSetting("phone2");
								if (phoneno1.length() == 11) {

									smsManager.sendTextMessage(phoneno1, null,
											"ThermoLink-1w340:" + timeoutip+getResources().getString(R.string.allerror)
													, pIntent, null);

								}
								phoneno1 = getSetting("phone3");
								if (phoneno1.length() == 11) {

									smsManager.sendTextMessage(phoneno1, null,
											"ThermoLink-1w340:" + timeoutip+getResources().getString(R.string.allerror)
													, pIntent, null);

								}
							}

							cccount++;
						}
					}
				}

				mHandler.sendEmptyMessage(1);

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				// A refused host, or any other failure, is tried again after one polling interval,
				// unless polling was stopped or another thread has taken over.
				if (isConnecting && mThreadClient == Thread.currentThread()) {
					mHandler.sendEmptyMessageDelayed(1, jiange * 1000);
				}
			}
		}
	};

	/**
	 * Every Wi-Fi loss shows a tip. A poll starts only on a change from disconnected to connected
	 * while none is running, so repeated connected broadcasts don't start extra threads.
	 */
	private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiinfo = conn
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// wifi is updated on every connectivity broadcast; wasWifi keeps the value from before it.
			boolean wasWifi = wifi;
			wifi = wifiinfo.isConnected();

			if (!wifiinfo.isConnected()) {

				Toast.makeText(context, R.string.tip_wifi, Toast.LENGTH_SHORT)
						.show();
			}

			if (wifiinfo.isConnected() && !isConnecting && !wasWifi) {

				conn();
			}

		}
	};

	
	/**
	 * Builds the drawer adapter and shows the host fragment. mContent starts as an empty Fragment,
	 * so the first switchContent has something to hide.
	 */
	private void initViews() {
		drawerLayout = (DrawerLayout) findViewById(R.id.main_layout);
		items = getResources().getStringArray(R.array.left_array);
		leftList = (ListView) findViewById(R.id.left_drawer);

		arrayAdapter = new BaseAdapter() {

			// 更具position位置决定更新哪个view
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// 加载一个Layout作为view
				View view = getLayoutInflater().inflate(
						R.layout.listitem_slide, null);
				// 根据layout内控件的id设置不同的view
				ImageView iv = (ImageView) view.findViewById(R.id.icons);
				TextView tv = (TextView) view.findViewById(R.id.items);
				// 给控件设置不同的属性
				iv.setBackgroundResource(icons[position]);
				tv.setText(items[position]);

				LinearLayout linear = (LinearLayout) view.findViewById(R.id.separa_line);
				 // Rows 2 and 6 show a separator line below them.
				 if(position ==2||position ==6){
                     linear.setVisibility(View.VISIBLE);
                 }
				return view;
			}

			// 获取对象的id
			@Override
			public long getItemId(int position) {
				return position;
			}

			// 获取对象
			@Override
			public Object getItem(int position) {
				// Returns the icon resource id; the row text is taken from items in getView.
				return icons[position];
			}

			// 获取长度
			@Override
			public int getCount() {
				return icons.length;
			}
		};
		leftList.setAdapter(arrayAdapter);
		leftList.setOnItemClickListener(itemListener);

		mContent = new Fragment();
		initFragments();
	}

	/**
	 * Builds one map per drawer row with its text and icon under the keys "items" and "icons".
	 */
	private List<? extends Map<String, ?>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < items.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("items", items[i]);
			map.put("icons", icons[i]);
			list.add(map);
		}
		return list;
	}

	
	private void initFragments() {
		if (fragmentip == null) {
			 
			fragmentip = new DrawerFragmentIp();
		}

		switchContent(mContent, fragmentip);

	}

	/**
	 * Switching to null or to the current fragment does nothing. A fragment not yet added is added
	 * on top of the hidden one, and one already added is only shown again, so its state is kept.
	 */
	public void switchContent(Fragment from, Fragment to) {
		if (to == null || mContent == to)
			return;
		mContent = to;
		
		FragmentTransaction transaction = manager.beginTransaction();
		if (!to.isAdded()) { // 先判断是否被add过 
			transaction.hide(from).add(R.id.main_content, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
		} else {
			transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
		}
	}

	/**
	 * Parses hex pairs, with an optional "0x" prefix, into bytes. For example, "0x0a1b" gives
	 * {0x0a, 0x1b}, and an odd last character is dropped. Input shorter than two characters makes
	 * substring throw, and the result is then {0}.
	 */
	public static byte[] toStringHex(String s) {
		byte[] baKeyword = null;
		try {
			if ("0x".equals(s.substring(0, 2)))
				s = s.substring(2);
			baKeyword = new byte[s.length() / 2];
			for (int i = 0; i < baKeyword.length; i++) {
				try {
					baKeyword[i] = (byte) (0xff & Integer.parseInt(
							s.substring(i * 2, i * 2 + 2), 16));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			baKeyword = new byte[] { 0 };
		}
		return baKeyword;
	}
	/**
	 * Runs netOperation off the UI thread with the order and host given at construction.
	 */
	class GetThread extends Thread {
		 
		String eIp;
		int op;

		public GetThread(int order, String eip) {			
			op = order;
			eIp = eip;
		}

		@Override
		public void run() {
			netOperation(op, eIp);
		}
	};
}
