/*
 * Runs the app's start screen. onCreate asks AsDoctorApi for an update check, and every server
 * reply comes back as a Message to the one messageHandler, which switches on msg.what. A "success"
 * update reply swaps in the login layout, and a "new" reply offers the market page or closes the
 * activity. The login button checks the three fields and calls AsDoctorApi.login. A successful
 * reply copies session, server and credential data into GApplication, saves or clears the
 * auto-login entries, and calls ensureRegistered, which opens SystemListActivity at once when a
 * system id is stored, or first registers one derived from ANDROID_ID.
 */
package com.lanravex.android.asdoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.log4j.Logger;

import util.LocaleUtil;
import util.SystemApi;

public class MainStartupActivity extends Activity {
	private static final Logger LOG = Logger.getLogger(MainStartupActivity.class);
	private static final String TAG = MainStartupActivity.class.getSimpleName();

	/**
	 * Application object; the login reply is copied into it, and PrefrenceMainActiivity later
	 * reads cpcode, user id and password back from it.
	 */
	GApplication app;
	
	/**
	 * This activity, used as the Context inside anonymous listeners and runnables, where plain
	 * this would be the inner object.
	 */
	MainStartupActivity self;
	
	/**
	 * Bound only by showLoginView; they are null until the login layout has been set, so
	 * loadSavedCredentials and attemptLogin depend on that call having run.
	 */
	EditText cpcodeInput;
	EditText userIdInput;
	EditText passwordInput;
	
	CheckBox saveIdCheckBox;
	
	/**
	 * Bound to views of the main layout, once in onCreate and again in ensureRegistered, because
	 * showLoginView replaces that layout in between.
	 */
	ProgressBar progressBar;
	TextView progressInfoText;

	ProgressDialog progressDialog;

	/**
	 * The private "pref" file, which holds the auto_login_* entries and created_systemid.
	 */
	SharedPreferences prefs;
	
	PackageInfo packageInfo;
	/**
	 * A single editor made in onCreate and reused to commit created_systemid after a successful
	 * registration.
	 */
	SharedPreferences.Editor prefsEditor;
	
	/**
	 * Read from prefs or generated in ensureRegistered, then handed to app by openSystemList.
	 */
	String systemId;
	
	/**
	 * cpcode, userId and password hold the last values typed or restored; they are copied into app
	 * only after a "success" login reply.
	 */
	String cpcode;

	String userId;

	String password;
	
	/**
	 * True for 3 seconds after a first back press; a second press inside that window finishes the
	 * activity.
	 */
	boolean backPressedOnce;
	
	/**
	 * Makes loadSavedCredentials fill the fields once; the mobile-data dialog resets it to false
	 * so that its Yes button can load them again.
	 */
	boolean autoLoginDone;
	
	/**
	 * Filled from the update reply and shown by showLoginView; noticeId also goes into the query
	 * of the notice page opened on tap.
	 */
	String noticeText;
    String noticeDate;
    String noticeId;
    
    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and may touch views directly.
     */
    Handler messageHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {

            AsDoctorApi.UpdateInfo updateInfo;
            AsDoctorApi.LoginResult loginResult;
            AsDoctorApi.SystemRegistResult systemRegistResult;
            
            
            // Replies that arrive after finish() are dropped, so no dialog or view is touched on a
            // closing activity.
            if(isFinishing()) {
                return;
            }
            
            switch (msg.what) {

            case 4659: // update check answered

                updateInfo = (AsDoctorApi.UpdateInfo) msg.obj;

                // Notice text shown on the login view
                noticeText = updateInfo.notice;
                noticeId = updateInfo.noticeId;
                noticeDate = updateInfo.noticeDate;

                // Each result string is null-checked before it is compared; a reply whose result
                // matches none of the three values changes nothing on screen.
                if(updateInfo.result != null && updateInfo.result.equals("success")) {
                    // Runs half a second later on this handler's thread and replaces the main
                    // layout with the login view.
                    messageHandler.postDelayed(new Runnable() {
                        @Override
						public void run() {
                            progressInfoText.setText("");
                            progressBar.setVisibility(View.GONE);
                            showLoginView();
                        }
                    }, 500L);
                } else if(updateInfo.result != null && updateInfo.result.equals("new")) {
                    progressBar.setVisibility(View.GONE);
                    progressInfoText.setText(R.string.updatenew);

                    AlertDialog.Builder builder = new AlertDialog.Builder(self); 

                    builder.setMessage(Html.fromHtml(getResources().getString(R.string.updatemarket)));

                    builder.setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener()
                    {
                        @Override
						public void onClick(DialogInterface arg0, int arg1)
                        {
                            finish();
                        }
                    });
                    builder.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
						public void onClick(DialogInterface arg0, int arg1)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + packageInfo.packageName));
                            startActivity(intent);
                            finish();
                        }
                    });

                    AlertDialog alertDialog = builder.create();

                    if(!isFinishing()) alertDialog.show();

                } else if(updateInfo.result != null && updateInfo.result.equals("failed")) {
                    progressBar.setVisibility(View.GONE);
                    progressInfoText.setText(R.string.updatefailed);
                    Toast.makeText(self, R.string.updatefailed, Toast.LENGTH_SHORT).show();

                }
                break;

            case 12851: // update check error

                progressBar.setVisibility(View.GONE);
                progressInfoText.setText(R.string.updateerror);

                Toast.makeText(self, R.string.updateerror, Toast.LENGTH_SHORT).show();
                break;

            case 4661: // login answered
                // Dismisses the progress dialog shown by attemptLogin before any branch runs, so
                // no result dialog appears beneath it.
                progressDialog.dismiss();
                loginResult = (AsDoctorApi.LoginResult) msg.obj;
                if(loginResult.result != null && loginResult.result.equals("emptycpcode")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainStartupActivity.this);
                    builder.setMessage(R.string.not_exits_cpcode);
                    builder.setPositiveButton(R.string.confirm_yes,null);
                    AlertDialog alertDialog = builder.create();
                    if(!isFinishing()) alertDialog.show();
                } else if(loginResult.result != null && loginResult.result.equals("licenseover")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainStartupActivity.this);
                    builder.setMessage(R.string.expire_license);
                    builder.setPositiveButton(R.string.confirm_yes,null);
                    AlertDialog alertDialog = builder.create();
                    if(!isFinishing()) alertDialog.show();
                } else if(loginResult.result != null && loginResult.result.equals("success")){

					// A true flag shows the licence message, but the login still goes on to store
					// the data and register below.
					if(loginResult.flag) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainStartupActivity.this);
						builder.setMessage(R.string.licenseover);
						builder.setPositiveButton(R.string.confirm_yes, null);
						AlertDialog alertDialog = builder.create();
						if(!isFinishing()) alertDialog.show();
					}
					
                    // websessionId is the session that ensureRegistered passes to registSystem,
                    // and flag is stored as debug mode.
                    app.setWebSessionId(loginResult.websessionId);
					app.setDebugMode(loginResult.flag);
                    app.setCpCode(cpcode);
                    app.setUserId(userId);
                    app.setPassword(password);

					app.getState().setAgentServerHost(loginResult.agentServerHost);
					app.getState().setAgentServerPort(loginResult.agentServerPort);

					app.getState().setRelayServerHost(loginResult.relayServerHost);
					app.getState().setRelayServerPort(loginResult.relayServerPort);
					app.setRedpenRemoteUrl(loginResult.redpenRemoteUrl);
					app.setRedpenVersion(loginResult.redpenVersion);

                    // Same "pref" file that onCreate opens as prefs, so loadSavedCredentials reads
                    // what is written here.
                    SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();

                    // When checked, stores cpcode, user id and the encrypted password, and turns
                    // preference_auto_login on in the default preferences. If encryption throws,
                    // only the password entry is left as it was; the other entries are still
                    // written.
                    if (saveIdCheckBox.isChecked()) {
                        editor.putString("auto_login_cpcode", cpcode);
                        editor.putString("auto_login_userid", userId);
                        try {
                            editor.putString("auto_login_password", SystemApi.encrypt(password, "ENCRYPTION_KEY_PLACEHOLDER"));
                        } catch (Exception e) {
							Toast.makeText(MainStartupActivity.this, R.string.preference_encrypto_password, Toast.LENGTH_SHORT).show();
                        }
                        PreferenceManager.getDefaultSharedPreferences(self).edit()
                                .putBoolean("preference_auto_login", true)
                                .commit();
                    } else {
                        // Removes the user id and password but keeps auto_login_cpcode;
                        // loadSavedCredentials needs all three entries, so auto-fill stops.
                        editor.remove("auto_login_userid");
                        editor.remove("auto_login_password");
                        PreferenceManager.getDefaultSharedPreferences(self).edit()
                                .putBoolean("preference_auto_login", false)
                                .commit();
                    }
                    // Commits whichever branch ran before ensureRegistered, which may finish this
                    // activity.
                    editor.commit();
                    ensureRegistered();
                } else if(loginResult.result != null && loginResult.result.equals("failed")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainStartupActivity.this);
                    builder.setMessage(R.string.loginfailed);
                    builder.setPositiveButton(R.string.confirm_yes,null);
                    AlertDialog alertDialog = builder.create();
                    if(!isFinishing()) alertDialog.show();
                } else {
                    Toast.makeText(self, R.string.loginerror, Toast.LENGTH_SHORT).show();
                }
                break;

            case 4660: // system registration answered
                progressBar.setVisibility(View.GONE);
                systemRegistResult = (AsDoctorApi.SystemRegistResult) msg.obj;
                if(systemRegistResult.result != null && systemRegistResult.result.equals("success")){
                    systemId = systemRegistResult.systemId;
                    // Saving created_systemid lets a later successful login skip registration,
                    // because ensureRegistered finds it and goes straight to openSystemList.
                    prefsEditor.putString("created_systemid", systemId).commit();
                    progressInfoText.setText(R.string.registsuccess);
                	openSystemList();
                } else if(systemRegistResult.result != null && systemRegistResult.result.equals("failed")){
                    progressInfoText.setText(R.string.registfailed);
                	Toast.makeText(self, R.string.registfailed, Toast.LENGTH_SHORT).show();
                } else if(systemRegistResult.result != null && systemRegistResult.result.equals("expiresession")){
                    progressInfoText.setText(R.string.web_session_expire);
                    Toast.makeText(self, R.string.web_session_expire, Toast.LENGTH_SHORT).show();
                } else {
                    progressInfoText.setText(R.string.registerror);
                	Toast.makeText(self, R.string.registerror, Toast.LENGTH_SHORT).show();
                }
            	break;

            }

        }
    };
    
	/**
	 * Fills the login fields from the "pref" file only when cpcode, user id and password are all
	 * present and autoLoginDone is false; it never presses login itself. The flag is set before
	 * decrypting, so a decrypt failure still counts as done and leaves cpcode and user id filled
	 * with the password empty.
	 */
	private void loadSavedCredentials() {		
        String savedCpcode = prefs.getString("auto_login_cpcode", null);
        String savedUserId = prefs.getString("auto_login_userid", null);
        String savedPassword = prefs.getString("auto_login_password", null);

        if(savedUserId != null && savedPassword != null && savedCpcode != null && !autoLoginDone) {
            autoLoginDone = true;

            cpcode = savedCpcode;
            userId = savedUserId;
            cpcodeInput.setText(savedCpcode);
            userIdInput.setText(userId);
            try {
                // The chained assignment updates both the password field and the local only when
                // decrypt succeeds; on an exception neither changes.
                savedPassword = password = SystemApi.decrypt(savedPassword, "ENCRYPTION_KEY_PLACEHOLDER");
            } catch (Exception e) {
                Toast.makeText(this, R.string.preference_decrypto_password, Toast.LENGTH_SHORT).show();
                return;
            }
            passwordInput.setText(savedPassword);
        }
    }
    
    /**
     * Sets the login layout and binds its fields and buttons; saved credentials are loaded here
     * unless the mobile-data warning takes over that step.
     */
    private void showLoginView() {
    	setContentView(R.layout.login);
    	
        TextView topText = (TextView)findViewById(R.id.topText);
        TextView topInfoText = (TextView)findViewById(R.id.topInfoText);
        topText.setText(R.string.login);
        topInfoText.setText(R.string.app_name);        

        // Check if mobile data is there and warn user
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean mobile3g = false;
        // The warning appears only when a mobile connection is available and connected and
        // preference_alert3g is true (the default). No finishes the activity; Yes can turn the
        // warning off and then loads the saved credentials. That click runs after the fields below
        // are bound.
        if (mobileNetInfo != null && mobileNetInfo.isAvailable() && mobileNetInfo.isConnected()) {        		
        	mobile3g = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preference_alert3g", true);   
    		if (mobile3g) {
    	        AlertDialog.Builder builder = new AlertDialog.Builder(this); 
    	        builder.setMessage(Html.fromHtml(getResources().getString(R.string.mobile_3g_data_info)));
    	        final CheckBox dontShowAgain = new CheckBox(this);
    	        dontShowAgain.setText(R.string.dont_show_again);
    	        dontShowAgain.setTextColor(Color.WHITE);
    	        builder.setView(dontShowAgain);
    	        builder.setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
    	            @Override
					public void onClick(DialogInterface arg0, int arg1) {
    	            	finish();
    	            }
    	        });
    	        builder.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
    	            @Override
					public void onClick(DialogInterface arg0, int arg1) {
    	            	if (dontShowAgain.isChecked()) {
    	            		PreferenceManager.getDefaultSharedPreferences(self)
    	            						.edit()
    	            						.putBoolean("preference_alert3g", false)
    	            						.commit();
    	            	}
    	            	autoLoginDone = false;
    	            	loadSavedCredentials();
    	            }
    	        });
    	        AlertDialog alertDialog = builder.create();
    	        if (!isFinishing()) alertDialog.show();
    		} else {
    			// Mobile data is on but the warning is switched off, so mobile3g stays false and
    			// the load at the check below goes ahead.
    			autoLoginDone = false;
    		}
        }
        
        Button loginInBtn = (Button)findViewById(R.id.loginbtn);

        cpcodeInput = (EditText)findViewById(R.id.cpcode_value);
        userIdInput = (EditText)findViewById(R.id.userid_value);
        passwordInput = (EditText)findViewById(R.id.password_value);

        saveIdCheckBox = (CheckBox)findViewById(R.id.saveuseridchk);
        
        cpcodeInput.requestFocus();
        
		// Skipped while the warning dialog is up; in that case its Yes button does the loading.
		if(!mobile3g) loadSavedCredentials();

		// The check box follows whether a saved user id exists, whether or not the fields were
		// filled.
		if(getSharedPreferences("pref", MODE_PRIVATE).getString("auto_login_userid", null) != null) {
			saveIdCheckBox.setChecked(true);
		}

		LinearLayout noticeLayout = (LinearLayout)findViewById(R.id.noticeLayout);
		TextView noticeView = (TextView)findViewById(R.id.noticeview);
		TextView noticeDateView = (TextView)findViewById(R.id.noticedate);
		// HTML format applied
		noticeView.setText(Html.fromHtml(noticeText));
		noticeView.setSelected(true);
        noticeDateView.setText(noticeDate);

		// A tap opens HtmlWebViewActivity with a notice page URL built from the current language
		// and noticeId, plus a title extra.
		noticeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View View) {
				String urlNotice= String.format("http://notice.example:8080/android/asdoctor/noticeview.jsp?lang=%s&id=%s", LocaleUtil.getLanguage(), noticeId);
				Intent noticeIntent = new Intent(self, HtmlWebViewActivity.class);
				noticeIntent.putExtra("url", urlNotice);
				noticeIntent.putExtra("title", getString(R.string.hv_title_notice));
                startActivity(noticeIntent);
			}
		});

        loginInBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

	/**
	 * Hashes ANDROID_ID with MD5 and returns the 16 digest bytes as 32 lowercase hex characters,
	 * or null when MD5 is unavailable.
	 */
	private String computeDeviceId() {
		
		String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 

	    MessageDigest hashData;

	    try
	    {
			hashData = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		
	    hashData.update(deviceId.getBytes(), 0, deviceId.length());
	    byte[] bytes = hashData.digest();

	    StringBuffer sb = new StringBuffer(32);

	    for (int ix = 0; ix < bytes.length; ++ix)
	    {
	        // The mask turns a signed byte into 0..255. Example: byte -1 becomes 255, giving "ff";
	        // byte 10 is at most 0xf, so a "0" is added before "a", giving "0a" and keeping two
	        // characters per byte.
	        int byteValue = bytes[ix] & 0xff;
	        if (byteValue <= 0xf)
	        {
	            sb.append(0);
	        }
	        sb.append(Integer.toHexString(byteValue));
	    }

	    return sb.toString();
	}
	
	/**
	 * Stores systemId in app before starting SystemListActivity, and finishes this activity so
	 * back does not return to it.
	 */
	private void openSystemList() {
		app.setSystemId(systemId);
		Intent systemListIntent = new Intent(self,SystemListActivity.class);
        startActivity(systemListIntent);
        finish();
	}
	
	/**
	 * Trims the three fields and stops at the first empty one with a toast and focus on it;
	 * otherwise shows a progress dialog and starts an asynchronous login whose reply reaches the
	 * handler as "login answered".
	 */
	private void attemptLogin() {
		cpcode = cpcodeInput.getText().toString().trim();
		userId = userIdInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		
		if(cpcode.equals("")){
			Toast.makeText(this, R.string.cpcode_check, Toast.LENGTH_SHORT).show();
			cpcodeInput.requestFocus();
			return;
		}

		if(userId.equals("")){
			Toast.makeText(this, R.string.userid_check, Toast.LENGTH_SHORT).show();
			userIdInput.requestFocus();
			return;
		}

		if(password.equals("")) {
			Toast.makeText(this, R.string.password_check, Toast.LENGTH_SHORT).show();
			passwordInput.requestFocus();
			return;				
		}
		
        progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.logining), true, true);
        // Overrides the cancelable argument just passed, so the dialog closes only through the
        // dismiss in the handler.
        progressDialog.setCancelable(false);
        AsDoctorApi.login(messageHandler, cpcode, userId, password);

	}
	
	/**
	 * With a stored created_systemid it opens the system list directly. Otherwise it sets the main
	 * layout again, because the login layout is showing, rebinds the progress views, and registers
	 * a new id.
	 */
	private void ensureRegistered() {
        systemId = prefs.getString("created_systemid", null);

        if(systemId == null) {

    		setContentView(R.layout.main);
    		
    		progressBar = (ProgressBar)findViewById(R.id.regprogress);
    		progressInfoText = (TextView)findViewById(R.id.regprogressinfo);

            // nameUUIDFromBytes gives a name-based UUID, so the same device hash yields the same
            // id each time; it is then upper-cased.
            systemId = UUID.nameUUIDFromBytes(computeDeviceId().getBytes()).toString().toUpperCase();
            LOG.warn("getDeviceSystemId:" + systemId);

            progressBar.setVisibility(View.VISIBLE);

            progressInfoText.setText(R.string.registing);
            // The reply comes back as "system registration answered", using the web session stored
            // from the login reply.
            AsDoctorApi.registSystem(messageHandler, app.getWebSessionId(), systemId, null);
    	} else {
    		openSystemList();
    	}
	}

    @Override
    public void onBackPressed() {
        // Example: a press at 0 s shows the toast, and a press at 2 s finishes; a press at 4 s
        // finds the flag already reset at 3 s and shows the toast again.
        if (!backPressedOnce) {
            Toast.makeText(this, R.string.close_back, Toast.LENGTH_SHORT).show();
            backPressedOnce = true;
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 3000L);
        } else {
            finish();
        }
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Sets prefs, the editor and the progress views before checkUpdate, because the update reply
	 * handler uses them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (GApplication)getApplicationContext();
		
		setContentView(R.layout.main);

		self = this;
		
		try {
	    	packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch(PackageManager.NameNotFoundException e) {
			Toast.makeText(this, R.string.package_info_error, Toast.LENGTH_LONG).show();
		}

		prefs = this.getSharedPreferences("pref", MODE_PRIVATE);
        prefsEditor = prefs.edit();  
        
		TextView topText = (TextView)findViewById(R.id.topText);
        TextView topInfoText = (TextView)findViewById(R.id.topInfoText);
        topText.setText(R.string.init);
        topInfoText.setText(R.string.app_name);

        progressBar = (ProgressBar)findViewById(R.id.regprogress);
        progressBar.setVisibility(View.VISIBLE);
        progressInfoText = (TextView)findViewById(R.id.regprogressinfo);
        progressInfoText.setText(R.string.updateing);
        // The version code is sent as a string; the reply arrives as "update check answered" or
        // "update check error".
        AsDoctorApi.checkUpdate(messageHandler, String.valueOf(packageInfo.versionCode));
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items and returns true; the selection handler below consumes every item.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

}
