/*
 * Preference screen that shows each setting's current value as its summary and sends the user back
 * to MainActivity when leaving. onCreate chooses the theme, loads the preference XML, binds a
 * summary listener to ten keys, then overwrites several summaries with the raw stored strings.
 * Switching the temperature unit (wendu) rewrites the stored highest and lowest thresholds in the
 * new unit. The home button, the back button and a language or theme change each clear
 * AppHelper.isSet, start MainActivity and finish this screen.
 */
package com.pritavia.navigation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.MenuItem;

import com.pritavia.navigation.util.AppHelper;
import com.pritavia.w340d.R;

public class Settings extends PreferenceActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme only takes effect before super.onCreate; the stored theme string is matched by
		// substring against either of two labels, and an unset theme ("") keeps the default.
		if(getSetting("theme").contains("白") || getSetting("theme").contains("White")){
			setTheme(android.R.style.Theme_Holo_Light);
		}
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("TempMonitor");
		addPreferencesFromResource(R.xml.preferences);
		// Binding runs the listener once, but the explicit setSummary calls below run afterwards
		// and win, so a ListPreference shows its stored value rather than its entry label.
		bindPreferenceSummaryToValue(findPreference("file_type"));
		bindPreferenceSummaryToValue(findPreference("wendu"));
		bindPreferenceSummaryToValue(findPreference("sound_file"));
		bindPreferenceSummaryToValue(findPreference("maxrecord"));
		bindPreferenceSummaryToValue(findPreference("interval"));
		bindPreferenceSummaryToValue(findPreference("highest"));
		bindPreferenceSummaryToValue(findPreference("lowest"));
		bindPreferenceSummaryToValue(findPreference("phone1"));
		bindPreferenceSummaryToValue(findPreference("phone2"));
		bindPreferenceSummaryToValue(findPreference("phone3"));
		findPreference("maxrecord").setSummary(getSetting("maxrecord"));
		findPreference("interval").setSummary(getSetting("interval"));
		findPreference("highest").setSummary(getSetting("highest"));
		findPreference("lowest").setSummary(getSetting("lowest"));
		findPreference("language").setSummary(getSetting("language"));
		findPreference("wendu").setSummary(getSetting("wendu"));
		findPreference("phone1").setSummary(getSetting("phone1"));
		findPreference("phone2").setSummary(getSetting("phone2"));
		findPreference("phone3").setSummary(getSetting("phone3"));
		findPreference("theme").setSummary(getSetting("theme"));
		// This replaces the summary listener bound to wendu above, so wendu's summary is set only
		// by this code from now on.
		findPreference("wendu").setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Settings.this);
				SharedPreferences.Editor editor = sp.edit();
				try {
					// No conversion when the chosen unit is already stored, e.g. picking ℃ twice.
					if(!getSetting("wendu").contains(newValue.toString())){
						if(newValue.toString().contains("℉")){
							// Celsius to Fahrenheit: a highest of 30 becomes 30*1.8+32 = 86.
							editor.putString("highest", DrawerFragmentWendu.makeTwoDoubleString(
									Double.parseDouble(getSetting("highest"))*1.8+32));
							editor.putString("lowest", DrawerFragmentWendu.makeTwoDoubleString(
									Double.parseDouble(getSetting("lowest"))*1.8+32));
							editor.commit();
							// Summaries are read back after commit so they show the converted
							// thresholds.
							findPreference("highest").setSummary(getSetting("highest"));
							findPreference("lowest").setSummary(getSetting("lowest"));
							findPreference("wendu").setSummary("℉");
						}else{
							// Fahrenheit to Celsius: 86 becomes (86-32)/1.8 = 30.
							editor.putString("highest", DrawerFragmentWendu.makeTwoDoubleString(
									(Double.parseDouble(getSetting("highest"))-32)/1.8));
							editor.putString("lowest", DrawerFragmentWendu.makeTwoDoubleString(
									(Double.parseDouble(getSetting("lowest"))-32)/1.8));
							editor.commit();
							findPreference("highest").setSummary(getSetting("highest"));
							findPreference("lowest").setSummary(getSetting("lowest"));
							findPreference("wendu").setSummary("℃");
						}
					}
					
				} catch (Exception e) {
					// An unparsable threshold, such as an empty one, lands here; the unit change
					// is still accepted because true is returned.
					e.printStackTrace();
				}
				return true;
			}
			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume, each time replacing the previous listener; returning true
		// lets the new value be saved before MainActivity restarts.
		findPreference("language").setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppHelper.isSet = false;
				startActivity(new Intent(Settings.this,MainActivity.class));
				finish();
				return true;
			}
			
		});
		findPreference("theme").setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppHelper.isSet = false;
				startActivity(new Intent(Settings.this,MainActivity.class));
				finish();
				return true;
			}
			
		});
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// The action-bar up arrow, enabled in onCreate, goes back to MainActivity with isSet
		// cleared.
		case android.R.id.home:
			AppHelper.isSet = false;
			startActivity(new Intent(this,MainActivity.class));
			finish();
			break;
		}
		return true;
	}
	/**
	 * Returns "" for a missing key, which the theme check and the unit conversion above depend on.
	 */
	public String getSetting(String key){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getString(key, "");
	}
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		// A ListPreference shows the entry label for the value, or null if the value is not in its
		// list; a RingtonePreference shows the ringtone title or null; an EditTextPreference shows
		// the trimmed text of its edit box rather than the passed value.
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {

			String stringValue = value.toString();
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);
			} else if (preference instanceof RingtonePreference) {
				Ringtone ringtone = RingtoneManager.getRingtone(
						preference.getContext(), Uri.parse(stringValue));

				if (ringtone == null) {
					preference.setSummary(null);
				} else {
					String name = ringtone.getTitle(preference.getContext());
					preference.setSummary(name);
				}

			} else if (preference instanceof EditTextPreference) {
				EditTextPreference editTextPreference = (EditTextPreference) preference;
				String trim = editTextPreference.getEditText().getText()
						.toString().trim();
				if (trim == null) {
					trim = "";
				}
				preference.setSummary(trim);
			}
			return true;
		}

	};

	/**
	 * Attaches the summary listener, then calls it once with the stored string ("" if unset) so
	 * the summary is filled in when the screen opens.
	 */
	private void bindPreferenceSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}

	/**
	 * The base call finishes this activity, then MainActivity is started with isSet cleared, as
	 * the home button does.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppHelper.isSet = false;
		startActivity(new Intent(this,MainActivity.class));
		finish();
	}
}
