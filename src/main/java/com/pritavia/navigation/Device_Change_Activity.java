/*
 * Lets the user pick a stored device address, read that device's network settings over a TCP
 * connection on port 5200, and send new settings back. Selecting a spinner entry resets the reply
 * counter flag and starts mRunnable on a new thread. That thread connects, asks for the configs,
 * then forwards each read to mHandler tagged by flag. mHandler fills the four fields from reply 1,
 * and updates the progress dialog as replies 2 to 5 answer the set commands sent by changeDevice.
 * The socket, streams and flag are shared between the reader thread and the UI. changeDevice
 * writes through the stream a selection opened, and reports failure through message 9 when the
 * write fails.
 */
package com.pritavia.navigation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.pritavia.navigation.util.AppConfig;
import com.pritavia.navigation.util.AppHelper;
import com.pritavia.w340d.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.apache.http.conn.util.InetAddressUtils;

public class Device_Change_Activity extends Activity{

	private Thread mThreadClient = null;
	private Socket mSocketClient = null;
	/**
	 * Static, so this stream and mPrintStream are shared by every instance of this activity.
	 */
	private static BufferedInputStream mBufferedInputClient;
	EditText ed_ip, ed_sub_mask, ed_gateway, ed_host;
	private ProgressDialog proDia;
	private Button bt;
	private static PrintStream mPrintStream;
	private String ip;
	private String message;
	AppConfig app;
	Spinner spinner;

	private Runnable mRunnable = new Runnable() {

		public void run() {
			try {
				// When the address is not dotted IPv4, no socket is opened, and the loop below
				// reads whatever stream the static field holds. A null or closed stream throws and
				// ends the loop.
				if (InetAddressUtils.isIPv4Address(ip)) {
					mSocketClient = new Socket(ip, 5200);
					Log.v("ip", ip);
					mBufferedInputClient = new BufferedInputStream(
							mSocketClient.getInputStream());
					mPrintStream = new PrintStream(
							mSocketClient.getOutputStream(), true);
					mPrintStream.write("call pritavia!".getBytes());
					// The pause spaces the two commands, since the flag counting below takes each
					// read as exactly one reply.
					Thread.sleep(1000);
					mPrintStream.write("display configs!".getBytes());
				} else {
					mHandler.sendEmptyMessage(8);
				}
			} catch (Exception e) {
				// After a failed connect the socket is closed and cleared, so closeSocket later
				// finds nothing to close.
				if (mSocketClient != null) {
					try {
						mSocketClient.close();
					} catch (IOException e1) {
					}
					mSocketClient = null;
				}
			}
			// Each read of up to 1024 bytes is treated as one whole reply, and travels with its
			// message. The end of the stream, or a failed read, ends the reader.
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int size = mBufferedInputClient.read(buffer);
					if (size != -1) {

						// Only the bytes just read are copied, so the string carries nothing left
						// over from an earlier, longer read. It is decoded with the platform
						// default charset.
						byte[] aa = new byte[size];
						for (int i = 0; i < size; i++) {
							aa[i] = buffer[i];
						}
						message = new String(aa);

						// Trace after a selection: the reply to the greeting arrives with flag 0
						// and is dropped, the config listing goes out as message 1, and the next
						// four replies go out as messages 2 to 5. Later reads only raise flag.
						if (flag == 1) {
							mHandler.obtainMessage(1, message).sendToTarget();
						}
						if (flag == 2) {
							mHandler.obtainMessage(2, message).sendToTarget();
						}
						if (flag == 3) {
							mHandler.obtainMessage(3, message).sendToTarget();
						}
						if (flag == 4) {
							mHandler.obtainMessage(4, message).sendToTarget();
						}
						if (flag == 5) {
							mHandler.obtainMessage(5, message).sendToTarget();
						}

						flag++;
					} else {
						break;
					}

				} catch (Exception e) {
					break;
				}
			}
		}

	};
	/**
	 * Count of replies read since the last selection. The reader thread raises it and
	 * onItemSelected resets it on the UI thread.
	 */
	int flag = 0;

	/**
	 * Created without a Looper argument, so it runs on the thread that builds the activity, and
	 * the field and dialog updates below happen there.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String message = String.valueOf(msg.obj);
			BufferedReader buff = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(message.getBytes())));
			switch (msg.what) {
			case 1:
				String line;
				try {
					line = buff.readLine();

					while (line != null) {
						String[] arr = line.split(":");
						if (line.contains("device ipaddress")) {
							ed_ip.setText(arr[1]);
						} else if (line.contains("netmask")) {
							ed_sub_mask.setText(arr[1]);
						} else if (line.contains("gateway")) {
							ed_gateway.setText(arr[1]);
						} else if (line.contains("host ipaddress")) {
							ed_host.setText(arr[1]);
						}
						line = buff.readLine();
					}
				} catch (IOException e) {
				}
				break;
			case 2:
				if (message.contains("ok")) {
					proDia.setMessage(getResources().getString(R.string.change_ip));
					
				}
				break;
			case 3:
				if (message.contains("ok")) {
					proDia.setMessage(getResources().getString(R.string.change_sub_mask));
					
				}
				break;
			case 4:
				if (message.contains("ok")) {
					proDia.setMessage(getResources().getString(R.string.change_getway));
					
				}
				break;
			case 5:
				if (message.contains("ok")) {
					proDia.setMessage(getResources().getString(R.string.change_host));
					// whole entries only: the list is '#'-joined with a trailing '#'
					app.getEditor().putString("ips",
							("#" + app.getPre().
							getString("ips", "")).
							replace("#" + spinner.getSelectedItem().toString() + "#",
							"#" + ed_ip.getText().toString() + "#").substring(1));
					app.getEditor().commit();
					proDia.setMessage(getResources().getString(R.string.change_reroot));
					
				}
				break;
			case 8:
				Toast.makeText(getApplication(), R.string.change_invalid_ip, Toast.LENGTH_SHORT).show();
				break;
			case 9:
				proDia.dismiss();
				bt.setClickable(true);
				Toast.makeText(getApplication(), R.string.add_ip_fail, Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is read and applied before super.onCreate and setContentView, so the inflated
		// views use it.
		if (getSetting("theme").contains("白") || getSetting("theme").contains("White")) {
			setTheme(android.R.style.Theme_Holo_Light);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_device);
		app = (AppConfig) getApplicationContext();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("PritaVia");
		bt = (Button) findViewById(R.id.bt_change);
		// An empty preference splits to a single empty entry. The spinner then shows one blank row
		// and, by the check below, gets no listener. Trailing empty entries from the final '#' are
		// dropped by split.
		final String[] ips = app.getPre().getString("ips", "").split("#");

		ed_ip = (EditText) findViewById(R.id.edittextip);
		ed_gateway = (EditText) findViewById(R.id.editText_gateway);
		ed_host = (EditText) findViewById(R.id.editText_new_host);
		ed_sub_mask = (EditText) findViewById(R.id.editText_code);
		spinner = (Spinner) findViewById(R.id.spinnerip);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ips);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (ips[0] != null && !ips[0].equals("")) {
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					flag = 0;
					ip = ips[position];

					ed_ip.setText("");
					ed_gateway.setText("");
					ed_host.setText("");
					ed_sub_mask.setText("");
					// The previous device's connection is closed, which ends its reader.
					closeSocket();
					if (AppHelper.close) {
						new Thread(mRunnable).start();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});
		}
	}

	public void changeDevice(View v) {
		// When AppHelper.close is false, nothing is sent and only the remoteErr toast appears.
		if (AppHelper.close) {
			final String s_ip = ed_ip.getText().toString().trim();
			final String s_gateway = ed_gateway.getText().toString().trim();
			final String s_host = ed_host.getText().toString().trim();
			final String s_sub_mask = ed_sub_mask.getText().toString().trim();

			// If any field is empty, the tap does nothing and shows no message.
			if (s_ip.equals("") || s_gateway.equals("") || s_host.equals("")
					|| s_sub_mask.equals("")) {

			}

			else {

				// All four values, the netmask included, must pass the IPv4 check. The first one
				// that fails shows change_invalid_ip through message 8.
				if (!InetAddressUtils.isIPv4Address(s_ip)) {
					mHandler.sendEmptyMessage(8);

				}

				else if (!InetAddressUtils.isIPv4Address(s_gateway)) {
					mHandler.sendEmptyMessage(8);

				}

				else if (!InetAddressUtils.isIPv4Address(s_host)) {
					mHandler.sendEmptyMessage(8);

				}

				else if (!InetAddressUtils.isIPv4Address(s_sub_mask)) {
					mHandler.sendEmptyMessage(8);

				} else {
					// The button stays disabled under a non-cancelable dialog until the activity
					// finishes or message 9 re-enables it.
					bt.setClickable(false);

					proDia = new ProgressDialog(this);
					proDia.setCancelable(false);
					proDia.show();
					// Commands go out one second apart in the order ip, netmask, gateway, host,
					// which the reader counts as replies 2 to 5. Save and reset follow. After ten
					// seconds the dialog closes and the activity finishes with result 0.
					new Thread() {
						public void run() {
							try {
								mPrintStream.write(("set device ipaddress:" + s_ip)
										.getBytes());
								Thread.sleep(1000);
								mPrintStream.write(("set device netmask:" + s_sub_mask)
										.getBytes());
								Thread.sleep(1000);
								mPrintStream.write(("set device gateway:" + s_gateway)
										.getBytes());
								Thread.sleep(1000);
								mPrintStream.write(("set host ipaddress:" + s_host)
										.getBytes());
								Thread.sleep(1000);
								mPrintStream.write("save configs!".getBytes());
								Thread.sleep(1000);
								mPrintStream.write("device reset!".getBytes());
								Thread.sleep(10000);
								proDia.dismiss();
								setResult(0);
								finish();
							} catch (Exception e) {
								// no connection to write to: message 9 closes the dialog with a failure
								e.printStackTrace();
								mHandler.sendEmptyMessage(9);
							}
						}
					}.start();
				}
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.remoteErr), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The field is left set, so a later call closes the same socket again, which Socket treats as
	 * a no-op.
	 */
	private void closeSocket() {
		if (mSocketClient != null) {
			try {
				mSocketClient.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeSocket();
	}

	/**
	 * Returns "" for an unset key, so the theme checks in onCreate fail and the default theme
	 * stays.
	 */
	public String getSetting(String key) {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(
				key, "");
	}

	/**
	 * The up arrow finishes the activity. Every item reports itself handled by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}
}
