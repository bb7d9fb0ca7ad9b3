/*
 * Builds a settings screen from the preference_main resource with a custom title bar, filling the
 * orientation and colour-mode choices in code. It listens for clicks on four preferences, and only
 * two kinds of click have an effect. Toggling auto-login writes or clears the auto_login_* entries
 * in the "pref" file, using the credentials kept in GApplication. Clicking the local-pointer or
 * colour-mode preference sets RESULT_OK with an intent naming RemoteActivity for the caller.
 */
package com.lanravex.android.asdoctor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravex.android.remote.RemoteActivity;
import com.lanravex.android.remote.ColorMode;

import java.util.ArrayList;
import java.util.List;

import util.SystemApi;

public class PrefrenceMainActiivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	
	CheckBoxPreference autoLoginPref;

	ListPreference orientationPref;
	CheckBoxPreference localPointerPref;
	
	ListPreference colorModePref;
	
	GApplication app;
	
	/**
	 * Keeps only the four listed modes, in enum order, and adds each name and value at the same
	 * index, so entry i always pairs with value i.
	 */
	private void populateColorModes(ListPreference colorModeList) {
		List<String> colorNamesList = new ArrayList<String>();
		List<String> colorValsList = new ArrayList<String>();
		
		for(int i = 0; i < ColorMode.values().length; i++ ) {
			ColorMode colorMode = ColorMode.values()[i];

			if(!(colorMode == ColorMode.C24bitHigh || colorMode == ColorMode.C24bitMedium || colorMode == ColorMode.C24bitLow || colorMode == ColorMode.C256))
				continue;

			colorNamesList.add(colorMode.getDisplayName(this));
			colorValsList.add(colorMode.getPreferenceValue());
		}
		
		String[] colorNames = new String[colorNamesList.size()];
		String[] colorVals = new String[colorValsList.size()];
		colorNamesList.toArray(colorNames);
		colorValsList.toArray(colorVals);

		colorModeList.setEntries(colorNames);
		colorModeList.setEntryValues(colorVals);
	}

	/**
	 * Three fixed choices; the stored values are language-independent strings, while the labels
	 * come from resources.
	 */
	private void populateOrientations(ListPreference orientationList) {
		String[] orientationNames = new String[3];
		String[] orientationVals = new String[3];
		
		orientationNames[0] = getResources().getString(R.string.auto);
		orientationVals[0] = "auto";
		orientationNames[1] = getResources().getString(R.string.portrait);
		orientationVals[1] = "portrait";
		orientationNames[2] = getResources().getString(R.string.landscape);
		orientationVals[2] = "landscape";
		
		orientationList.setEntries(orientationNames);
		orientationList.setEntryValues(orientationVals);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is added, so this comes before
		// super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		
		app = (GApplication)getApplicationContext();

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.preference_title);
		addPreferencesFromResource(R.layout.preference_main);

		TextView topText = (TextView)findViewById(R.id.topText);
        TextView topInfoText = (TextView)findViewById(R.id.topInfoText);
        topText.setText(R.string.hv_preference_main);
        topInfoText.setText(R.string.app_name);		

		autoLoginPref = (CheckBoxPreference)findPreference("preference_auto_login");
		autoLoginPref.setOnPreferenceClickListener(this);

		orientationPref = (ListPreference)findPreference("preference_vnc_common_orientation");
		populateOrientations(orientationPref);
		orientationPref.setOnPreferenceClickListener(this);

		localPointerPref = (CheckBoxPreference)findPreference("preference_vnc_common_local_pointer");
		localPointerPref.setOnPreferenceClickListener(this);
		
		colorModePref = (ListPreference)findPreference("preference_vnc_common_colormode");
		populateColorModes(colorModePref);
		colorModePref.setOnPreferenceClickListener(this);
    }

	@Override
	public boolean onPreferenceClick(Preference preference) {

		// By the time this listener runs, the check box has already toggled, so isChecked gives
		// the new state.
		if(preference.getKey().equals("preference_auto_login")) {
	       SharedPreferences.Editor editor = this.getSharedPreferences("pref", MODE_PRIVATE).edit();

	        if (autoLoginPref.isChecked()) {
	            // These values come from the app fields that the login reply filled.
	            editor.putString("auto_login_cpcode", app.getCpCode());
	            editor.putString("auto_login_userid", app.getAppUserId());
	            try {
	                // If encryption throws, the earlier password entry stays and a toast is shown;
	                // cpcode and user id are still written.
	                editor.putString("auto_login_password", SystemApi.encrypt(app.getPassword(), "ENCRYPTION_KEY_PLACEHOLDER"));
	            } catch (Exception e) {
					Toast.makeText(this, R.string.preference_encrypto_password, Toast.LENGTH_SHORT).show();
	            }
	        } else {
	            // As on the login screen, cpcode is kept while the user id and password are
	            // removed.
	            editor.remove("auto_login_userid");
	            editor.remove("auto_login_password");
	        }
	        editor.commit();
		} else if(preference.getKey().equals("preference_vnc_common_local_pointer") 
				|| preference.getKey().equals("preference_vnc_common_colormode")) {
			this.setResult(RESULT_OK, new Intent(this, RemoteActivity.class));
		}

		// Returning false reports the click as unhandled, so the preference's default click
		// handling still runs.
		return false;
	}
}
