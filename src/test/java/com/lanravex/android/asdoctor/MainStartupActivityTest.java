/*
 * Tests MainStartupActivity's start screen and login through Robolectric. setUp calls Stubs.web
 * before each test; loginForm waits for the login button, login types the three fields and clicks
 * it, and answer waits for the dialog that follows the progress dialog. reply skips the network by
 * posting a message with a chosen what value and object to the activity's handler and then running
 * the main looper, so one handler branch runs at once. Results are read from dialogs, toasts,
 * started intents and shared preferences.
 */
package com.lanravex.android.asdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import util.SystemApi;

/** Start, notice, login and registration. */
@RunWith(RobolectricTestRunner.class)
public class MainStartupActivityTest {

    Context app;

    @Before
    public void setUp() throws Exception {
        Stubs.web();
        app = RuntimeEnvironment.getApplication();
    }

    static MainStartupActivity loginForm() throws Exception {
        // The login button shows up only after setup, so the wait is needed before any field is
        // filled or clicked.
        MainStartupActivity activity = Robolectric.setupActivity(MainStartupActivity.class);
        Stubs.waitFor(() -> activity.findViewById(R.id.loginbtn) != null);
        return activity;
    }

    static void login(MainStartupActivity activity, String cpCode, String userId, String password) {
        ((EditText) activity.findViewById(R.id.cpcode_value)).setText(cpCode);
        ((EditText) activity.findViewById(R.id.userid_value)).setText(userId);
        ((EditText) activity.findViewById(R.id.password_value)).setText(password);
        activity.findViewById(R.id.loginbtn).performClick();
    }

    /** Waits for the dialog that follows the login's progress dialog and returns its message. */
    static String answer() throws Exception {
        // Kept so that the wait ends only once a dialog newer than the progress one has been
        // shown.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        Stubs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void reply(MainStartupActivity activity, int what, Object obj) {
        // obtainMessage ties the message to the activity's handler; idling the main looper then
        // runs it before reply returns, so assertions can follow at once.
        Message message = activity.messageHandler.obtainMessage(what, obj);
        activity.messageHandler.sendMessage(message);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void updateSuccessShowsLoginFormWithNotice() throws Exception {
        MainStartupActivity activity = loginForm();
        TextView notice = activity.findViewById(R.id.noticeview);
        assertEquals("Server maintenance on Saturday 02:00-04:00", notice.getText().toString());
        assertEquals("2026-12-01", ((TextView) activity.findViewById(R.id.noticedate)).getText().toString());

        activity.findViewById(R.id.noticeLayout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://notice.example:8080/android/asdoctor/noticeview.jsp?lang=en&id=7", intent.getStringExtra("url"));
        assertEquals("Notice", intent.getStringExtra("title"));
    }

    @Test
    public void updateNewFailedAndErrorBranches() throws Exception {
        MainStartupActivity activity = Robolectric.setupActivity(MainStartupActivity.class);
        AsDoctorApi.UpdateInfo info = new AsDoctorApi.UpdateInfo();
        info.result = "new";
        // An UpdateInfo whose result is new leads to the question about opening the store.
        reply(activity, 4659, info);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is available.\nOpen the store to update?", shadowOf(dialog).getMessage().toString());
        // Accepting opens the store page for this package and finishes the start activity; idling
        // first lets the work started by the click run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.lanravex.android.asdoctor", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        activity = Robolectric.setupActivity(MainStartupActivity.class);
        // A fresh activity, since the first one has finished; the failed result and then the error
        // message both write to the same progress text.
        info.result = "failed";
        reply(activity, 4659, info);
        assertEquals(app.getString(R.string.updatefailed), activity.progressInfoText.getText().toString());
        reply(activity, 12851, null);
        assertEquals(app.getString(R.string.updateerror), activity.progressInfoText.getText().toString());
    }

    @Test
    public void backTwiceWithinThreeSecondsCloses() throws Exception {
        MainStartupActivity activity = Robolectric.setupActivity(MainStartupActivity.class);
        activity.onBackPressed();
        assertEquals(app.getString(R.string.close_back), ShadowToast.getTextOfLatestToast());
        // Advances the main looper's clock by 3.1 seconds, past the three-second window, so the
        // next back press only warns again; the press right after it falls inside the window and
        // finishes.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(3100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginChecksFieldsInOrderAndEachServerAnswer() throws Exception {
        MainStartupActivity activity = loginForm();
        // With every field empty only the company code message shows, so the checks stop at the
        // first failing field.
        login(activity, "", "", "");
        assertEquals(app.getString(R.string.cpcode_check), ShadowToast.getTextOfLatestToast());
        // A user id of a single space counts as empty, so it is trimmed before it is checked.
        login(activity, "DEMO", " ", "x");
        assertEquals(app.getString(R.string.userid_check), ShadowToast.getTextOfLatestToast());
        login(activity, "DEMO", "tech", "");
        assertEquals(app.getString(R.string.password_check), ShadowToast.getTextOfLatestToast());

        // Each wrong login gets its own answer dialog, read in turn: unknown company code, wrong
        // password, then the licence answer.
        login(activity, "NOPE", "tech", "secret");
        assertEquals(app.getString(R.string.not_exits_cpcode), answer());
        login(activity, "DEMO", "tech", "wrong");
        assertEquals(app.getString(R.string.loginfailed), answer());
        // the stand-in is also the licence server, and it always refuses
        login(activity, "DEMO", "tech", "secret");
        assertEquals(app.getString(R.string.expire_license), answer());
        // After the licence answer no activity has been started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        AsDoctorApi.LoginResult other = new AsDoctorApi.LoginResult();
        other.result = "busy";
        // The reply is posted without a login click, so the progress dialog is shown here as a
        // real login would show it.
        activity.progressDialog.show();
        // A result of busy, which is none of the answers above, gives the login error toast.
        reply(activity, 4661, other);
        assertEquals(app.getString(R.string.loginerror), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A complete success reply; other tests change single fields of it, such as the web session
     * id, to reach other branches.
     */
    static AsDoctorApi.LoginResult success() {
        AsDoctorApi.LoginResult result = new AsDoctorApi.LoginResult();
        result.result = "success";
        result.websessionId = "SESSION1";
        result.agentServerHost = "127.0.0.1";
        result.agentServerPort = 7001;
        result.relayServerHost = "127.0.0.1";
        result.relayServerPort = 7002;
        result.redpenRemoteUrl = "http://redpen.example/remote";
        result.redpenVersion = 3;
        return result;
    }

    /** Behind the licence check: the success reply, as the server would send it. */
    static void loginSucceeds(MainStartupActivity activity, boolean saveId) {
        login(activity, "DEMO", "tech", "secret");
        ((CheckBox) activity.findViewById(R.id.saveuseridchk)).setChecked(saveId);
        // The tick is set after login has typed the fields and before the reply is handled.
        reply(activity, 4661, success());
    }

    @Test
    public void firstLoginRegistersTheDeviceAndOpensTheList() throws Exception {
        // A fixed ANDROID_ID, so the system id made at first login can be reproduced.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        MainStartupActivity activity = loginForm();
        loginSucceeds(activity, false);
        // The list activity starts some time after the reply, so the test waits for it before
        // reading it.
        Stubs.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SystemListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String systemId = app.getSharedPreferences("pref", 0).getString("created_systemid", null);
        // 36 characters in upper case, the same hyphenated form as the id preset in the next test;
        // the application object must hand back the same id.
        assertEquals(36, systemId.length());
        assertEquals(systemId, systemId.toUpperCase());
        assertEquals(systemId, ((GApplication) app).getSystemId());
        // The relay host and port from the reply are kept in the application's state.
        assertEquals("127.0.0.1", ((GApplication) app).getState().getRelayServerHost());
        assertEquals(7002, ((GApplication) app).getState().getRelayServerPort());

        // the same ANDROID_ID gives the same id; an expired web session is told
        app.getSharedPreferences("pref", 0).edit().clear().commit();
        MainStartupActivity again = loginForm();
        AsDoctorApi.LoginResult expired = success();
        // A success reply whose web session id is null must lead to the expired-session text.
        expired.websessionId = null;
        login(again, "DEMO", "tech", "secret");
        reply(again, 4661, expired);
        Stubs.waitFor(() -> again.progressInfoText.getText().toString().equals(app.getString(R.string.web_session_expire)));
    }

    @Test
    public void saveIdStoresTheLoginAndFillsTheNextForm() throws Exception {
        // With a system id already saved, the list opens straight after the reply, without the
        // wait that the first-login test needs.
        app.getSharedPreferences("pref", 0).edit().putString("created_systemid", "0F8FAD5B-D9CB-469F-A165-70867728950E").commit();
        MainStartupActivity activity = loginForm();
        loginSucceeds(activity, true);
        assertEquals(SystemListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences pref = app.getSharedPreferences("pref", 0);
        assertEquals("DEMO", pref.getString("auto_login_cpcode", null));
        assertEquals("tech", pref.getString("auto_login_userid", null));
        // The password is stored encrypted; decrypting it with the same key text the app uses must
        // give back the typed password.
        assertEquals("secret", SystemApi.decrypt(pref.getString("auto_login_password", null), "ENCRYPTION_KEY_PLACEHOLDER"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_auto_login", false));

        // with mobile data on, the warning comes first and the form is filled once it is accepted
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected mobile network, which makes the next start show the mobile data
        // warning first.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        MainStartupActivity next = loginForm();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(warning).getMessage().toString().startsWith("You are on mobile data."));
        EditText password = next.findViewById(R.id.password_value);
        // Before the warning is accepted the password field is still empty, while the tick already
        // reflects the saved setting.
        assertEquals("", password.getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.saveuseridchk)).isChecked());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("DEMO", ((EditText) next.findViewById(R.id.cpcode_value)).getText().toString());
        assertEquals("tech", ((EditText) next.findViewById(R.id.userid_value)).getText().toString());
        assertEquals("secret", password.getText().toString());

        // unticked, the user and password are dropped
        loginSucceeds(next, false);
        // The saved password is removed, not just left as it was.
        assertNull(pref.getString("auto_login_password", null));
        // The read uses a default of true, so it only passes if false was stored; unticking must
        // therefore write the setting instead of leaving it out.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_auto_login", true));
    }
}
