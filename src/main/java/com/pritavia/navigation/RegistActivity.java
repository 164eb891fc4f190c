/*
 * Collects registration details from six text fields, checks them on the UI thread, then posts
 * them to a registration web service from a background task. registUser stores the field values in
 * instance fields and runs the checks. Only when every check passes does it show a progress dialog
 * and start RegistTask. The task reads those stored fields, encrypts each value with encrypt under
 * KEY and posts them as a UTF-8 form. onPostExecute dismisses the dialog and maps the server's
 * reply to a toast; on success it saves the credentials in AppHelper and leaves the activity.
 */
package com.pritavia.navigation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pritavia.navigation.util.AppHelper;
import com.pritavia.w340d.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class RegistActivity extends Activity {
	
	private EditText userEdit;
	private EditText passEdit;
	private EditText reEdit;
	private EditText nameEdit;
	private EditText phoneEdit;
	private EditText companyEdit;
	
	private String user;
	private String pass;
	private String re;
	private String name;
	private String phone;
	private String company;
	
	/**
	 * Username rule: 5 to 16 letters, digits or underscores, so "user_01" passes and "ab" or
	 * "a-b-c-d" fails.
	 */
	String pm = "^[a-zA-Z0-9_]{5,16}$";
	/**
	 * Phone rule: exactly 11 digits and nothing else.
	 */
	String ph = "^[0-9]{11}$";
	
	ProgressDialog pd;
	private Button registBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		userEdit = (EditText)findViewById(R.id.registUser);
		passEdit = (EditText)findViewById(R.id.registPass);
		reEdit = (EditText)findViewById(R.id.registRePass);
		nameEdit = (EditText)findViewById(R.id.registName);
		phoneEdit = (EditText)findViewById(R.id.registPhone);
		companyEdit = (EditText)findViewById(R.id.registCompany);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Checks run in a fixed order and only the first failure is shown: any empty field, then the
	 * username pattern, then password length, then the confirmation match, then the phone pattern.
	 */
	public void registUser(View v){
		Pattern p = Pattern.compile(pm);
		Pattern p1 = Pattern.compile(ph);
		user = userEdit.getText().toString();
		pass = passEdit.getText().toString();
		re = reEdit.getText().toString();
		name = nameEdit.getText().toString();
		phone = phoneEdit.getText().toString();
		company = companyEdit.getText().toString();
		if( !"".equals(user) && !"".equals(pass) && !"".equals(re) 
			&& !"".equals(name) && !"".equals(phone) && !"".equals(company)){		
			Matcher m = p.matcher(user);
			Matcher m1 = p1.matcher(phone);
			if(m.matches()){
				// The password needs at least 6 characters; a 5-character password gets the
				// passlength message.
				if(pass.length()>5){
					if(re.equals(pass)){
						if(m1.matches()){
							pd = new ProgressDialog(this);
							// Non-cancelable so the user cannot submit again while the task runs;
							// onPostExecute is the only place it is dismissed.
							pd.setCancelable(false);
							pd.show();
							pd.setMessage(getResources().getString(R.string.registing));
							RegistTask rt = new RegistTask();
							rt.execute();
						}else{
							messageTip(getResources().getString(R.string.errphone));
						}
					}else{
						messageTip(getResources().getString(R.string.repass));
					}
				}else{
					messageTip(getResources().getString(R.string.passlength));
				}
			}else{
				messageTip(getResources().getString(R.string.userrule));
			}
		}else{
			messageTip(getResources().getString(R.string.notnull));
		}
	}
	private void messageTip(String msg) {
		Toast.makeText(this, msg , Toast.LENGTH_SHORT).show();
	}
	/**
	 * Raw AsyncTask, so the body string travels as Object to onPostExecute; it reads the outer
	 * fields captured by registUser when the user submitted.
	 */
	class RegistTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... arg0) {
			List<NameValuePair> infos = new ArrayList<NameValuePair>();
			// encrypt returns null on any failure, so each form value is either hex ciphertext or
			// null.
			infos.add(new BasicNameValuePair("ServiceUserLogin", encrypt(KEY,"YOUR_SERVICE_LOGIN")));
			infos.add(new BasicNameValuePair("UserEmail", encrypt(KEY,user)));
			infos.add(new BasicNameValuePair("UserPwd", encrypt(KEY,pass)));
			infos.add(new BasicNameValuePair("Name", encrypt(KEY,name)));
			infos.add(new BasicNameValuePair("Phone", encrypt(KEY,phone)));
			infos.add(new BasicNameValuePair("CompanyName", encrypt(KEY,company)));
			infos.add(new BasicNameValuePair("DateTime", encrypt(KEY,getNow())));
			try {
				HttpPost hp = new HttpPost(url);
				hp.setEntity(new UrlEncodedFormEntity(infos, HTTP.UTF_8));
				HttpClient hc = new DefaultHttpClient();
				HttpResponse hr = hc.execute(hp);
				// Only HTTP 200 returns the body; any other status or any exception returns null,
				// which onPostExecute reports with the registout message.
				if(hr.getStatusLine().getStatusCode() == 200){
					String s = EntityUtils.toString(hr.getEntity());
					return s;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pd.dismiss();
			if(result != null){
				String r= (String)result;
				// Known replies are "1", "11", "-1" and "0"; any other non-null string dismisses
				// the dialog and shows nothing.
				if("1".equals(r)){
					messageTip(getResources().getString(R.string.registsucc));
					// The submitted username and password go into AppHelper's static fields before
					// the screen closes.
					AppHelper.registName = user;
					AppHelper.registPass = pass;
					onBackPressed();
				}else if("11".equals(r)){
					messageTip(getResources().getString(R.string.registrept));
				}else if("-1".equals(r)){
					messageTip(getResources().getString(R.string.registinfo));
				}else if("0".equals(r)){
					messageTip(getResources().getString(R.string.registfail));
				}
			}else{
				messageTip(getResources().getString(R.string.registout));
			}
		}
		

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	static final String KEY = "YOUR_KEY";
	/**
	 * Built once at class initialisation from AppHelper.server, so a later change to that field
	 * does not affect this URL.
	 */
	private static String url = "http://" + AppHelper.server + "/WebRemoteAsmx/u/ServiceUserLogin.asmx/Registered";
	
	// DES/CBC encryption using the key as IV; returns the result as hex, or null on failure
	static String encrypt(String key, String pass){
		String text = null;
		try {		
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			// DESKeySpec needs at least 8 key bytes and CBC needs an 8-byte IV; otherwise init
			// throws, the catch below logs it and null is returned.
			DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
			IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
			cipher.init(Cipher.ENCRYPT_MODE, secretKey,iv);  
			// PKCS5 padding rounds up to whole 8-byte blocks, so an 11-digit phone becomes 16
			// bytes, which is 32 hex characters.
			byte[] b = cipher.doFinal(pass.getBytes("UTF-8"));  
			text = toHexString(b);
			
		} catch (Exception e) {
            e.printStackTrace();            
		}
		return text;
	}
	public static String toHexString(byte[] b) {  
        StringBuffer buffer = new StringBuffer();  
        for (int i = 0; i < b.length; ++i) {  
                // Masking with 0xff treats the byte as unsigned, so -1 gives "ff" rather than
                // "ffffffff"; 0x0a gives "a", which the next step pads to "0a".
                String plainText = Integer.toHexString(0xff & b[i]);  
                if (plainText.length() < 2)  
                        plainText = "0" + plainText;  
                buffer.append(plainText);  
        }  
          
        return buffer.toString();  
	} 
	public static String getNow(){
		// Year/month/day and 24-hour time in the device's default time zone, sent encrypted as the
		// DateTime field.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date d = new Date();
		String str = format.format(d);
		return str;
	}
}
