package com.lanravex.android.asdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainStartupActivityTest {

    @Before
    public void setUp() throws Exception {
        Stubs.web();
    }

    @Test
    public void updateSuccessShowsLoginFormWithNotice() throws Exception {
        MainStartupActivity activity = Robolectric.setupActivity(MainStartupActivity.class);
        Stubs.waitFor(() -> activity.findViewById(R.id.loginbtn) != null);
        TextView notice = activity.findViewById(R.id.noticeview);
        assertEquals("Server maintenance on Saturday 02:00-04:00", notice.getText().toString());
        assertEquals("2026-12-01", ((TextView) activity.findViewById(R.id.noticedate)).getText().toString());
    }
}
