package com.lanravex.android.asdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import relay.ModuleInfo;
import relay.RelayInfo;

/**
 * The system list, search and rename, begun behind the licence check with the state the login's
 * success branch sets.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemListActivityTest {

    /**
     * Each line holds a group name, its "(online/total)" text and its child names. The counts 1/2,
     * 1/1 and 1/1 add up to the top text's 3/4.
     */
    static final String FULL_LIST = "Office(1/2): Reception PC Accounting\nWarehouse(1/1): Scanner Station\nNo group(1/1): Spare Laptop\n";

    SystemListActivity activity;
    ExpandableListView listView;

    @Before
    public void setUp() throws Exception {
        Stubs.web();
        GApplication app = (GApplication) RuntimeEnvironment.getApplication();
        app.setWebSessionId("SESSION1");
        app.setCpCode("DEMO");
        app.setUserId("tech");
        activity = Robolectric.setupActivity(SystemListActivity.class);
        listView = activity.findViewById(R.id.system_list);
        // The list comes from a background fetch; without this wait the tests would see an empty
        // adapter.
        Stubs.waitFor(() -> listView.getExpandableListAdapter().getGroupCount() > 0);
    }

    /**
     * Each group becomes its title and info text, a colon, each child's name after a space, then a
     * newline. An empty info text, as during a search, leaves just "Office:".
     */
    String groups() {
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = adapter.getGroupView(g, false, null, listView);
            text.append(((TextView) row.findViewById(R.id.tvGroup)).getText())
                    .append(((TextView) row.findViewById(R.id.groupSystemInfo)).getText()).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                text.append(' ').append(((ModuleInfo) adapter.getChild(g, c)).getName());
            }
            text.append('\n');
        }
        return text.toString();
    }

    @Test
    public void listShowsGroupsCountsAndTheNoGroupGroup() throws Exception {
        assertEquals("Systems (3/4)", ((TextView) activity.findViewById(R.id.topText)).getText().toString());
        assertEquals(FULL_LIST, groups());
        View child = listView.getExpandableListAdapter().getChildView(0, 1, false, null, listView);
        // The child's info text is its OS name followed by a space.
        assertEquals("Windows 11 Pro ", ((TextView) child.findViewById(R.id.system_info)).getText().toString());
        assertTrue(((ImageView) child.findViewById(R.id.system_onoff)).getDrawable() != null);

        activity.findViewById(R.id.reload_btn).performClick();
        // Reload shows the progress dialog, and the dialog closing marks the fresh list as
        // applied.
        Stubs.waitFor(() -> !activity.progressDialog.isShowing());
        assertEquals(3, listView.getExpandableListAdapter().getGroupCount());

        activity.findViewById(R.id.logout_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log out and return to the login?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirmation's click run through to finishing the
        // activity.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFiltersByNameIgnoringCaseAndClearingRestores() throws Exception {
        activity.findViewById(R.id.search_view_btn).performClick();
        EditText search = activity.findViewById(R.id.searchText);
        search.setText("RECEPTION");
        // Matching ignores case, so "RECEPTION" finds "Reception PC". Groups with no match drop
        // out, and the counts disappear from the remaining group's text.
        assertEquals("Office: Reception PC\n", groups());
        search.setText("st");
        // Of the four names, "st" occurs only in "Scanner Station".
        assertEquals("Warehouse: Scanner Station\n", groups());
        search.setText("");
        // Clearing the text brings back all three groups, with both of Office's systems.
        assertEquals(3, listView.getExpandableListAdapter().getGroupCount());
        assertEquals(2, listView.getExpandableListAdapter().getChildrenCount(0));

        // a reload while searching shows the fresh list, and the next search filters that list
        search.setText("st");
        activity.findViewById(R.id.reload_btn).performClick();
        Stubs.waitFor(() -> !activity.progressDialog.isShowing());
        // The reload shows the full list again even though "st" is still typed.
        assertEquals(FULL_LIST, groups());
        search.setText("sta");
        assertEquals("Warehouse: Scanner Station\n", groups());
    }

    @Test
    public void aSearchTypedAndClearedBeforeTheListArrivesLeavesNoFilter() throws Exception {
        // A second activity whose search is typed and cleared while its fetch is still running.
        // The list must arrive unfiltered, and a later search must still filter it.
        SystemListActivity early = Robolectric.setupActivity(SystemListActivity.class);
        EditText search = early.findViewById(R.id.searchText);
        search.setText("st");
        search.setText("");
        listView = early.findViewById(R.id.system_list);
        Stubs.waitFor(() -> listView.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(FULL_LIST, groups());
        search.setText("st");
        assertEquals("Warehouse: Scanner Station\n", groups());
    }

    /** Opens the rename dialog of a system in edit mode (the more-menu's first entry turns it on). */
    SystemEditDialogView editInEditMode(int flatPosition) {
        if (!activity.editMode) {
            activity.findViewById(R.id.more_btn).performClick();
            activity.moreMenu.getListView().performItemClick(null, 0, 0);
            assertTrue(activity.editMode);
        }
        // Android's showDialog creates the dialog once (its onCreate) and calls onPrepareDialog on
        // every show; Robolectric's does neither as Android does, so both are done here
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(activity), "dialogForId");
        // This is Robolectric's store of managed dialogs by id. Putting the created dialog there
        // makes each later call reuse the same object.
        Dialog dialog = dialogs.get(R.layout.system_edit);
        if (dialog == null) {
            dialog = activity.onCreateDialog(R.layout.system_edit);
            dialog.create();
            dialogs.put(R.layout.system_edit, dialog);
        }
        // Clicking the system is what asks for the rename dialog; onPrepareDialog then fills it
        // with that system's name.
        listView.performItemClick(null, flatPosition, 0);
        activity.onPrepareDialog(R.layout.system_edit, dialog);
        return new SystemEditDialogView((Dialog) ShadowDialog.getLatestDialog());
    }

    static class SystemEditDialogView {
        final Dialog dialog;
        final EditText name;

        SystemEditDialogView(Dialog dialog) {
            this.dialog = dialog;
            this.name = dialog.findViewById(R.id.system_edit_value);
        }

        /**
         * Types the text and presses save, which makes the activity validate the name and, if it
         * passes, start the rename.
         */
        void save(String text) {
            name.setText(text);
            dialog.findViewById(R.id.system_edit_save).performClick();
        }
    }

    @Test
    public void renameRefusesEmptyAndLongNamesAndShowsTheNewName() throws Exception {
        // With the third group open, flat position 5 lands on Spare Laptop, as the next assert
        // confirms.
        listView.expandGroup(2);
        SystemEditDialogView edit = editInEditMode(5);
        assertEquals("Spare Laptop", edit.name.getText().toString());
        // A name of spaces only is refused like an empty one.
        edit.save("   ");
        assertEquals(activity.getString(R.string.required_input_text_one), ShadowToast.getTextOfLatestToast());
        // The 51 Hangul syllables are counted at two bytes each, giving 102 bytes, which exceeds
        // the 100-byte limit, so the dialog stays open.
        edit.save("가".repeat(51));
        assertEquals("At most 100 bytes (now 102).", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.dialog.isShowing());

        // Hangul, spaces and an ampersand within the limit are accepted, and the list shows the
        // new name once the progress dialog closes.
        edit.save("예비 노트북 & Co");
        Stubs.waitFor(() -> !activity.progressDialog.isShowing());
        assertEquals(activity.getString(R.string.system_edit_completed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(groups().endsWith("No group(1/1): 예비 노트북 & Co\n"));
        // the stand-in keeps the new name: a reload shows it too
        activity.findViewById(R.id.reload_btn).performClick();
        Stubs.waitFor(() -> !activity.progressDialog.isShowing());
        assertTrue(groups().endsWith("No group(1/1): 예비 노트북 & Co\n"));

        // the dialog is reused for the next rename, with that system's name
        listView.expandGroup(2);
        // The same dialog object, prepared again, now holds the new name.
        edit = editInEditMode(5);
        assertEquals("예비 노트북 & Co", edit.name.getText().toString());
        edit.save("Spare Laptop");
        Stubs.waitFor(() -> !activity.progressDialog.isShowing());
        assertTrue(groups().endsWith("No group(1/1): Spare Laptop\n"));

        // a rename that fails on the way (the message its thread then sends) ends its dialog with the error
        listView.expandGroup(2);
        editInEditMode(5).save("Spare Laptop");
        // Posts message code 12855 to the activity's handler ahead of anything queued. The
        // activity answers it with the rename error toast and closes the progress dialog.
        ReflectionHelpers.<Handler>getField(activity, "handler").sendMessageAtFrontOfQueue(Message.obtain(null, 12855));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.system_edit_error), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.progressDialog.isShowing());
    }

    @Test
    public void moreMenuOpensNoticeAndPreferencesAndDetailButtonOpensDetail() throws Exception {
        activity.findViewById(R.id.more_btn).performClick();
        assertTrue(activity.findViewById(R.id.more_btn).isSelected());
        // Menu entry 1 opens the notice page, with the language in its URL, and deselects the more
        // button.
        activity.moreMenu.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(!activity.findViewById(R.id.more_btn).isSelected());
        Intent notice = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://notice.example:8080/android/asdoctor/notice.jsp?lang=en", notice.getStringExtra("url"));

        activity.findViewById(R.id.more_btn).performClick();
        // Menu entry 2 starts the preferences activity.
        activity.moreMenu.getListView().performItemClick(null, 2, 2);
        assertEquals(PrefrenceMainActiivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View row = listView.getExpandableListAdapter().getChildView(0, 1, false, null, listView);
        // The detail button on Accounting passes that system's id and name, and session false
        // because Accounting is offline.
        row.findViewById(R.id.system_detail_btn).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("6BA7B810-9DAD-11D1-80B4-00C04FD430C8", detail.getStringExtra("systemId"));
        assertEquals("Accounting", detail.getStringExtra("systemName"));
        assertEquals(false, detail.getBooleanExtra("session", true));
        // The detail button started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
