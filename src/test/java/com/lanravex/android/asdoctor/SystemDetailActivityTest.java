package com.lanravex.android.asdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The detail screen against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SystemDetailActivityTest {

    GApplication app;

    @Before
    public void setUp() throws Exception {
        Stubs.web();
        app = (GApplication) RuntimeEnvironment.getApplication();
        app.setWebSessionId("SESSION1");
    }

    /**
     * The "session" extra is the online flag; with false the remote start button is expected to
     * stay disabled.
     */
    SystemDetailActivity open(String systemId, boolean online) {
        Intent intent = new Intent(app, SystemDetailActivity.class)
                .putExtra("systemId", systemId).putExtra("systemName", "Name").putExtra("session", online);
        return Robolectric.buildActivity(SystemDetailActivity.class, intent).setup().get();
    }

    /**
     * Writes each TableRow as its first cell, "=", then each further cell followed by a newline,
     * and skips children that are not rows. Cells A, B, C give "A=B\nC\n", and a one-cell row
     * gives "A=".
     */
    static String rows(TableLayout table) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof TableRow) {
                ViewGroup row = (ViewGroup) table.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    text.append(((TextView) row.getChildAt(j)).getText()).append(j == 0 ? "=" : "\n");
                }
            }
        }
        return text.toString();
    }

    @Test
    public void successShowsTheDetailsAndRemoteStartForAnOnlineSystem() throws Exception {
        SystemDetailActivity activity = open("3F2504E0-4F89-11D3-9A0C-0305E82C3301", true);
        Stubs.waitFor(() -> activity.mainLayout.getVisibility() == View.VISIBLE);
        String rows = rows(activity.contentLayout);
        // The IP row has three cells, so its second address lands on a line of its own.
        assertTrue(rows, rows.startsWith("Computer name=RECEPTION\nIP=203.0.113.10\n(192.168.10.21)\nOS=Windows 10 Pro\n"));
        assertTrue(rows, rows.endsWith("Media player=12.0.19041\n"));
        assertTrue(activity.remoteStartButton.isEnabled());
    }

    @Test
    public void emptyFailedAndExpiredSessionBranches() throws Exception {
        SystemDetailActivity empty = open("16FD2706-8BAF-433B-82EB-8C7FADA847DA", false);
        Stubs.waitFor(() -> empty.mainLayout.getVisibility() == View.VISIBLE);
        // An empty answer becomes a single one-cell row holding the message.
        assertEquals("This system has no details.=", rows(empty.contentLayout));
        assertFalse(empty.remoteStartButton.isEnabled());

        SystemDetailActivity failed = open("00000000-0000-0000-0000-000000000000", false);
        Stubs.waitFor(() -> failed.progressBar.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.get_failed_system_defail_info), failed.progressText.getText().toString());

        // With no web session id, the fetch ends in the expired-session message instead of the
        // table.
        app.setWebSessionId(null);
        SystemDetailActivity expired = open("3F2504E0-4F89-11D3-9A0C-0305E82C3301", true);
        Stubs.waitFor(() -> expired.progressBar.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.web_session_expire), expired.progressText.getText().toString());
    }
}
