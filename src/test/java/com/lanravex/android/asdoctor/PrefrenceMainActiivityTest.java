/*
 * Checks the preference screen against the application state. Turning auto-login on copies the
 * logged-in codes into the "pref" file, with the password stored encrypted, and turning it off
 * removes the user id and password again. It then checks that each colour-mode value the list
 * stores maps back to itself through ColorMode, checks the orientation values, and checks that
 * clicking the local-pointer entry sets RESULT_OK.
 */
package com.lanravex.android.asdoctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.ListPreference;

import com.lanravex.android.remote.ColorMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.SystemApi;

/** The preferences. */
@RunWith(RobolectricTestRunner.class)
public class PrefrenceMainActiivityTest {

    @Test
    public void autoLoginListsAndRemoteSettings() throws Exception {
        // The click on the auto-login entry is expected to copy these three values from the
        // application into the "pref" file.
        GApplication app = (GApplication) RuntimeEnvironment.getApplication();
        app.setCpCode("DEMO");
        app.setUserId("tech");
        app.setPassword("secret");
        PrefrenceMainActiivity activity = Robolectric.setupActivity(PrefrenceMainActiivity.class);

        SharedPreferences pref = app.getSharedPreferences("pref", 0);
        activity.autoLoginPref.setChecked(true);
        activity.onPreferenceClick(activity.autoLoginPref);
        assertEquals("DEMO", pref.getString("auto_login_cpcode", null));
        assertEquals("tech", pref.getString("auto_login_userid", null));
        // The password is compared only after decrypting with the key, so this passes only if it
        // was stored encrypted under that key.
        assertEquals("secret", SystemApi.decrypt(pref.getString("auto_login_password", null), "ENCRYPTION_KEY_PLACEHOLDER"));
        activity.autoLoginPref.setChecked(false);
        activity.onPreferenceClick(activity.autoLoginPref);
        // Reading null with a null default means the keys are gone, not set to empty strings.
        assertNull(pref.getString("auto_login_userid", null));
        assertNull(pref.getString("auto_login_password", null));

        ListPreference colours = activity.colorModePref;
        assertArrayEquals(new CharSequence[]{"24-bit colour (high)", "24-bit colour (medium)", "24-bit colour (low)", "256 colours"},
                colours.getEntries());
        // what the list stores is what startRemote looks up
        for (CharSequence value : colours.getEntryValues()) {
            // Each stored value goes through fromPreferenceValue and back through
            // getPreferenceValue and must come out equal, so ColorMode knows every value the list
            // can store.
            assertEquals(value.toString(), ColorMode.fromPreferenceValue(value.toString()).getPreferenceValue());
        }
        assertArrayEquals(new CharSequence[]{"auto", "portrait", "landscape"}, activity.orientationPref.getEntryValues());

        activity.onPreferenceClick(activity.localPointerPref);
        // RESULT_OK is the answer the remote screen's settings round trip reacts to.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
