/*
 * Logs a user in through the server's web service. loginUser takes the typed email and password
 * and refuses empty input. It then shows a blocking progress dialog and runs LoginTask. The task
 * posts the three fields, each encrypted with RegistActivity.encrypt under RegistActivity.KEY, as
 * a UTF-8 form and returns the body of a 200 reply, or null. onPostExecute maps "1" to a
 * successful login, which records the name and password in AppHelper's static fields and finishes.
 * It maps "-1", "0", any other text and null to their own toasts. The options menu opens
 * RegistActivity, and onResume fills in what a registration left in AppHelper.
 */
package com.pritavia.navigation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pritavia.navigation.util.AppHelper;
import com.pritavia.w340d.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class LoginActivity extends Activity {

	private EditText userEdit;
	private EditText passEdit;

	private String user;
	private String pass;

	ProgressDialog pd;

	/**
	 * Built once, when the class loads, from whatever AppHelper.server holds at that moment.
	 */
	private static String url = "http://" + AppHelper.server + "/WebRemoteAsmx/u/ServiceUserLogin.asmx/Login";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		userEdit = (EditText) findViewById(R.id.userName);
		passEdit = (EditText) findViewById(R.id.passWord);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 注册成功后带回用户名和密码
		if (!"".equals(AppHelper.registName)) {
			// The activity stays alive under RegistActivity, so onResume is the point where a
			// finished registration's values come back into the fields.
			userEdit.setText(AppHelper.registName);
			passEdit.setText(AppHelper.registPass);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.registmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.registMenu) {
			startActivity(new Intent(this, RegistActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the login button's tap. Both fields are read into fields of the activity because
	 * LoginTask uses them later, on another thread and again in onPostExecute.
	 */
	public void loginUser(View v) {
		user = userEdit.getText().toString();
		pass = passEdit.getText().toString();
		// Empty input is caught here, before any request is made and before the dialog is shown.
		if ("".equals(user) || "".equals(pass)) {
			messageTip(getResources().getString(R.string.notnull));
			return;
		}
		pd = new ProgressDialog(this);
		// The dialog cannot be cancelled, so the only way it closes is pd.dismiss() in
		// onPostExecute.
		pd.setCancelable(false);
		pd.show();
		new LoginTask().execute();
	}

	private void messageTip(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	class LoginTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... arg0) {
			List<NameValuePair> infos = new ArrayList<NameValuePair>();
			infos.add(new BasicNameValuePair("ServiceUserLogin", RegistActivity.encrypt(RegistActivity.KEY, "YOUR_SERVICE_LOGIN")));
			infos.add(new BasicNameValuePair("UserEmail", RegistActivity.encrypt(RegistActivity.KEY, user)));
			infos.add(new BasicNameValuePair("UserPwd", RegistActivity.encrypt(RegistActivity.KEY, pass)));
			try {
				HttpPost hp = new HttpPost(url);
				hp.setEntity(new UrlEncodedFormEntity(infos, HTTP.UTF_8));
				HttpResponse hr = new DefaultHttpClient().execute(hp);
				// Any status other than 200 falls through to return null, which the user sees as
				// the same timeout toast as a network failure.
				if (hr.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(hr.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null tells onPostExecute that no usable reply came, whether from an exception or
			// from a non-200 status.
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pd.dismiss();
			// The reply body is compared as exact text, so "1" with surrounding whitespace would
			// land in the general loginfail branch.
			if (result == null) {
				messageTip(getResources().getString(R.string.timeout));
			} else if ("1".equals(result)) {
				// These static fields are how the rest of the app learns of the login; the main
				// screen's menu is rebuilt from them when it resumes.
				AppHelper.isSuccess = true;
				AppHelper.loginName = user;
				AppHelper.loginPass = pass;
				finish();
			} else if ("-1".equals(result)) {
				messageTip(getResources().getString(R.string.noexsit));
			} else if ("0".equals(result)) {
				messageTip(getResources().getString(R.string.errpass));
			} else {
				messageTip(getResources().getString(R.string.loginfail));
			}
		}
	}
}
