/*
 * Shows the user's systems as an expandable list, with each group row backed by a RelayInfo and
 * each child row by a ModuleInfo. loadSystems asks AsDoctorApi for the list, and the answer
 * arrives as a message on the handler, which replaces the groups list and sets the title counts;
 * renames go out through editSystem and come back the same way. The adapter reads the shared
 * groups field on every call, so filter and clearFilter change what is shown by rewriting that
 * list in place, while allGroups holds the full list during a search. A tap on an online child in
 * normal mode opens a remote session through startRemote; in edit mode the tap, like the context
 * menu, opens the rename dialog instead.
 */
package com.lanravex.android.asdoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravex.android.remote.ColorMode;
import com.lanravex.android.remote.RemoteActivity;
import com.lanravex.android.remote.RemoteConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import relay.ModuleInfo;
import relay.RelayInfo;
import relay.SystemEditDialog;

import popup.ListPopupMenu;
import popup.MenuEntry;

import util.LocaleUtil;

public class SystemListActivity extends Activity {

    private static final Logger log = Logger.getLogger(SystemListActivity.class);

    private static final String simpleName = SystemListActivity.class.getSimpleName();

    /**
     * Keeps no copy of the data and reads the activity's groups list on every call, so each change
     * to groups must be followed by notifyDataSetChanged for the rows to follow.
     */
    private class SystemListAdapter extends BaseExpandableListAdapter {

        private Context context;

        public SystemListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Group and child positions index straight into groups, so during a search they refer
            // to the filtered list, not the full one.
            RelayInfo group = groups.get(groupPosition);
            return group.getModules().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are the positions themselves, so an id names a row slot rather than a particular
            // module.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            final ModuleInfo child = (ModuleInfo) getChild(groupPosition, childPosition);

            View view = null;
            // Reuses the recycled row when the list offers one; otherwise a fresh row is inflated
            // without a parent.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.child_layout, null);
            } else {
                view = convertView;
			}

			LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
			TextView label = (TextView) view.findViewById(R.id.system_label);
			TextView detail = (TextView) view.findViewById(R.id.system_info);
			ImageView iconOnOff = (ImageView) view.findViewById(R.id.system_onoff);
			CheckBox edit = (CheckBox) view.findViewById(R.id.system_edit);

            ImageView detailBtn = (ImageView) view.findViewById(R.id.system_detail_btn);

            // A new listener is set on every bind, so a recycled row's button opens the module the
            // row shows now, not the one it showed before.
            detailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showDetail(child);
                }
            });

            if (label != null) {
                String styledText = null;
                if (child.isEnabled()) {
                    styledText = "<b>" + child.getName() + "</b>";
                } else {
                    // offline systems are shown greyed out
                    styledText = "<font color=#A0A0A0><b>" + child.getName() + "</b></font>";
                }
                label.setText(Html.fromHtml(styledText));
            }

            if (iconOnOff != null) {
                Bitmap bitmap = null;
                if (child.isEnabled()) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.as_restore_blue);
                } else {
                    bitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.as_restore_red);
                }

                // Either drawable is decoded in full and scaled to 20 by 20 pixels on each bind.
                iconOnOff.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 20, 20, true));
            }

            // The checkbox shows only in edit mode; toggleEditMode and onBackPressed flip editMode
            // and then call notifyDataSetChanged so bound rows are redrawn with the new
            // visibility.
            edit.setVisibility(editMode ? View.VISIBLE : View.GONE);

            detail.setText(child.getOs());
            detail.setSelected(true);

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            RelayInfo group = groups.get(groupPosition);
            return group.getModules().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return SystemListActivity.this.groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            RelayInfo group = (RelayInfo) getGroup(groupPosition);

            View view = null;
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = infalInflater.inflate(R.layout.group_layout, null);
            } else {
                view = convertView;
            }

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.groupLayout);
            // The colour is set on every bind because a recycled view may come from a group in the
            // other state.
            layout.setBackgroundColor(Color
                    .parseColor(isExpanded ? "#0080FF" : "#285383"));

            TextView groupName = (TextView) view.findViewById(R.id.tvGroup);
            groupName.setText(group.getName());

            TextView groupCount = (TextView) view.findViewById(R.id.groupSystemInfo);
            // counts are not shown while a search filter is active
            if (filtered) {
                groupCount.setText(null);
            } else {
                // For a group with 3 of its 5 systems online, the row reads (3/5).
                groupCount.setText(Html.fromHtml("(" + group.getOnlineCount() + "/" + group.getSystemCount() + ")"));
            }

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

    }

    GApplication app;

    Context context;

    ProgressDialog progressDialog;

    ImageView moreButton;
    ExpandableListView listView;
    ListPopupMenu moreMenu;

    /**
     * groups is what the adapter shows and is the filtered view while filtered is true; allGroups
     * stays empty except during a search, when it holds the full list that filter reads from and
     * clearFilter restores.
     */
    List<RelayInfo> groups;
    List<RelayInfo> allGroups;

    SystemListAdapter adapter;

    SharedPreferences prefs;

    SharedPreferences.Editor prefsEditor;

    /**
     * Shared by the child click, the context menu, onCreateDialog and onPrepareDialog: callers
     * fill it just before showDialog, and the dialog reads it both when created and before each
     * later show.
     */
    Bundle dialogArgs = new Bundle();

    TextView titleText;

    TextView infoText;

    LinearLayout searchLayout;

    EditText searchText;

    boolean editMode;

    boolean filtered;

    /**
     * Set by the first back press outside edit mode and cleared by a delayed task; while it is
     * set, the next back press finishes the activity.
     */
    boolean exitPending = false;

    int pressCount = 0;

    /**
     * Created while the activity is built, so it runs on the main thread, where AsDoctorApi's
     * results are posted. Any message that arrives once the activity is finishing is dropped
     * before it can touch the views or dialogs.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (isFinishing()) {
                return;
            }

            AlertDialog.Builder builder;
            AlertDialog dialog;

            switch (msg.what) {
                // This message carries an Object array whose first item is a status string and
                // whose second is the received group list.
                case 4662:

                    {
                        progressDialog.dismiss();

                        Object[] o = (Object[]) msg.obj;
                        String status = (String) o[0];
                        List<RelayInfo> groups = (List<RelayInfo>) o[1];

                        // A null or failed status shows the error and leaves the list on screen
                        // unchanged.
                        if (status == null || status.equals("failed")) {
                            Toast.makeText(context, R.string.msg_system_error, Toast.LENGTH_SHORT).show();
                            break;
                        }

                        if (status.equals("expiresession")) {
                            builder = new AlertDialog.Builder(SystemListActivity.this);
                            builder.setMessage(R.string.web_session_expire);
                            builder.setPositiveButton(R.string.confirm_yes, null);

                            dialog = builder.create();
                            if (!isFinishing()) {
                                dialog.show();
                            }

                            break;
                        }

                        // An empty answer keeps the old groups on screen and marks the title with
                        // (X) in place of counts.
                        if (groups.size() <= 0) {
                            titleText.setText(getString(R.string.system) + " (X)");
                            break;
                        }

                        int total = 0;
                        int count = 0;

                        SystemListActivity.this.groups.clear();
                        // The received list replaces the field by reference, so later filtering
                        // and clearing work on this instance. The old list is emptied just before
                        // it is dropped, and a search's snapshot of it with it: the next search
                        // filters the received list.
                        SystemListActivity.this.groups = groups;
                        allGroups.clear();
                        filtered = false;
                        adapter.notifyDataSetChanged();

                        if (groups.size() > 0) {
                            // Only the first group opens on load; the others stay collapsed until
                            // tapped.
                            listView.expandGroup(0);
                        }

                        Iterator<RelayInfo> iterGroup = SystemListActivity.this.groups.iterator();
                        while (iterGroup.hasNext()) {
                            RelayInfo group = iterGroup.next();
                            // The title shows the online count over the system count summed
                            // across all groups. Each group row shows its own two counts as
                            // "(online/systems)".
                            total += group.getSystemCount();
                            count += group.getOnlineCount();
                        }

                        // Two groups at 3/5 and 1/4 give count 4 and total 9, so the title reads
                        // (4/9).
                        updateCount(count, total);
                    }
                    break;
                case 12854:
                case 12855:
                    // The fetch or the edit failed on the way (no answer, or one that could not
                    // be read): its progress dialog ends with the error.
                    progressDialog.dismiss();
                    Toast.makeText(context, msg.what == 12854 ? R.string.msg_system_error : R.string.system_edit_error, Toast.LENGTH_SHORT).show();
                    break;
                case 4663:

                    progressDialog.dismiss();

                    // This message carries the result of an editSystem call.
                    AsDoctorApi.SystemEditResult result = (AsDoctorApi.SystemEditResult) msg.obj;

                    if (result.result != null && result.result.equals("success")) {

                        log.debug("g:" + result.groupId + " c:" + result.sortOrder);

                        // result.groupId and result.sortOrder are used as indices into the groups
                        // list as shown, and only the local name is changed; the list is not
                        // fetched again.
                        ModuleInfo modifyModule = groups.get(result.groupId).getModules().get(result.sortOrder);
                        modifyModule.setName(result.systemName);
                        adapter.notifyDataSetChanged();


                        builder = new AlertDialog.Builder(SystemListActivity.this);
                        builder.setMessage(R.string.system_edit_completed);
                        builder.setPositiveButton(R.string.confirm_yes, null);

                        dialog = builder.create();

                        if (!isFinishing()) {
                            dialog.show();
                        }

                    } else if (result.result != null && result.result.equals("none")) {
                        // A result of none shows the empty-edit message instead of a dialog.
                        Toast.makeText(context, R.string.system_edit_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.system_edit_error, Toast.LENGTH_SHORT).show();
                    }

                default:
                    break;
            }
        }
    };


    /**
     * Builds the popup behind moreButton with three entries whose ids 1 to 3 choose the action in
     * the switch below. moreButton is marked selected while the popup is open, and both a choice
     * and a dismiss clear that mark.
     */
    private void initMoreMenu() {

        moreMenu = new ListPopupMenu(this, ListView.CHOICE_MODE_SINGLE);

        MenuEntry modeMenuItem = new MenuEntry(1, getString(R.string.edit_mode));
        MenuEntry noticeMenuItem = new MenuEntry(2, getString(R.string.hv_title_notice));
        MenuEntry prefMenuItem = new MenuEntry(3, getString(R.string.hv_preference_main));

        moreMenu.addEntry(modeMenuItem);
        moreMenu.addEntry(noticeMenuItem);
        moreMenu.addEntry(prefMenuItem);

        moreMenu.setItemSelectListener(new ListPopupMenu.ItemSelectListener() {

            @Override
            public void onItemSelected(ListPopupMenu menu, int position, int id) {
                // Marks the chosen row in the single-choice list before acting on it.
                moreMenu.select(position);
                moreButton.setSelected(false);
                
                Intent intent = null;

                switch (id) {
                    case 1:
                        toggleEditMode();
                        break;
                    case 2:
                        // The notice page is opened with the current language from LocaleUtil as
                        // its lang parameter and the notice title as its heading.
                        intent = new Intent(SystemListActivity.this, HtmlWebViewActivity.class);
                        intent.putExtra("url", String.format("http://notice.example:8080/android/asdoctor/notice.jsp?lang=%s", LocaleUtil.getLanguage()));
                        intent.putExtra("title", getString(R.string.hv_title_notice));
                        startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent(SystemListActivity.this, PrefrenceMainActiivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });
        
        moreMenu.setDismissListener(new ListPopupMenu.DismissListener() {
            
            @Override
            public void onDismiss() {
                moreButton.setSelected(false);
            }
        });
    }


    /**
     * Used after filtering so that every group left, and so every match, is open at once.
     */
    private void expandAll() {
        for (int i = 0; i < groups.size(); i++) {
            listView.expandGroup(i);
        }
    }

    /**
     * Case-insensitive substring search over module names. The first call in a search copies
     * groups into allGroups, and every call then filters from that copy, so typing more or fewer
     * letters always starts from the full list and not from the last result. With keyword db, a
     * group holding DB-1 and web keeps only DB-1, and a group with no match is left out.
     */
    private void filter(String keyword) {

        // An empty keyword, as when the text box is cleared, ends the search.
        if (keyword.length() == 0) {
            clearFilter();
            return;
        }

        // keep the unfiltered list so it can be restored later
        if (!filtered) {
            // groups is emptied just below, so this copy is the only place the full list survives
            // while the search runs.
            allGroups.addAll(groups);
        }

        filtered = true;

        groups.clear();

        ModuleInfo module;
        RelayInfo group;
        RelayInfo filteredGroup;

        List<RelayInfo> filteredGroups = new ArrayList<RelayInfo>();

        for (int i = 0; i < allGroups.size(); i++) {

            group = allGroups.get(i);

            // Matches go into a new RelayInfo that takes only the source group's name and group
            // id; getGroupView hides the counts while filtered is true.
            filteredGroup = new RelayInfo();

            for (int j = 0; j < group.getModules().size(); j++) {

                module = group.getModules().get(j);

                if (module.getName().toLowerCase().indexOf(keyword.toLowerCase()) != -1) {
                    // Each matched module records its group and child index in the full list.
                    module.setGroupPosition(i);
                    module.setChildPosition(j);
                    filteredGroup.getModules().add(module);
                }
            }

            if (!filteredGroup.getModules().isEmpty()) {
                filteredGroup.setName(group.getName());
                filteredGroup.setGroupId(group.getGroupId());
                filteredGroups.add(filteredGroup);
            }
        }

        // groups was emptied above, so it now holds only the groups with a match, in their
        // original order.
        groups.addAll(filteredGroups);

        expandAll();

        adapter.notifyDataSetChanged();
    }

    /**
     * Moves the saved full list back into groups and empties allGroups, so the next search takes a
     * fresh copy.
     */
    private void clearFilter() {

        // With no filter active there is nothing to restore.
        if (!filtered) {
            return;
        }

        filtered = false;

        groups.clear();
        groups.addAll(allGroups);
        allGroups.clear();

        adapter.notifyDataSetChanged();
    }
    
    /**
     * Builds a RemoteConfig for the chosen system, stores it with the application under that
     * system id and starts RemoteActivity with request code 1; onActivityResult removes the stored
     * entry once the session returns. The context must be an Activity, because it is cast to start
     * the activity for a result.
     */
    public static void startRemote(Context context, GApplication app, String systemId) {
        
        log.debug("remoteSystemId:" + systemId);

        RemoteConfig config = new RemoteConfig();
        config.setControlSystemId(systemId);
        config.setCurrentSystemId(app.getSystemId());

        // The local pointer setting counts as on when it has never been stored.
        boolean localPointer = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_vnc_common_local_pointer", true);

        config.setLocalPointer(localPointer);

        String colorMode = PreferenceManager.getDefaultSharedPreferences(context).getString("preference_vnc_common_colormode", null);

        // The stored colour mode is compared with the preference value of each ColorMode; a match
        // is turned into its remote value.
        if (colorMode != null) {

            boolean matchColor = false;

            for (ColorMode color : ColorMode.values()) {
                if (color.getPreferenceValue().equals(colorMode)) {
                    matchColor = true;
                    break;
                }
            }

            // unknown stored value: fall back to 24-bit low and store it
            if (!matchColor) {
                colorMode = ColorMode.C24bitLow.getPreferenceValue();
                config.setColorMode(ColorMode.C24bitLow.getRemoteValue());
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_vnc_common_colormode", colorMode).commit();
            } else {
                config.setColorMode(ColorMode.fromPreferenceValue(colorMode).getRemoteValue());
            }

        } else {
            // With nothing stored, 24-bit low is both used and saved, so later calls take the
            // matching path.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_vnc_common_colormode", ColorMode.C24bitLow.getPreferenceValue()).commit();
            config.setColorMode(ColorMode.C24bitLow.getRemoteValue());
        }

        config.setClientId("CLIENT_ID_PLACEHOLDER");
        config.getExtras().putInt("deviceType", 0);

        // Only the system id goes into the intent; the config itself is held by the application
        // under that id.
        app.putConnection(systemId, config);

        Intent remote = new Intent(context, RemoteActivity.class);
        remote.putExtra("controlSystemId", systemId);
        ((Activity) context).startActivityForResult(remote, 1);
    }

    /**
     * Shows a progress dialog the user can cancel and starts the fetch; the handler dismisses the
     * dialog when the result or the failure message arrives.
     */
    private void loadSystems() {

        progressDialog = ProgressDialog.show(SystemListActivity.this, null, getString(R.string.loading_systemlist), true, true);

        AsDoctorApi.fetchSystemList(this, handler, app.getWebSessionId(), app.getCpCode(), app.getAppUserId());
    }

    private void toggleEditMode() {
        // Only the flag changes; notifyDataSetChanged then redraws the rows so their checkboxes
        // show or hide.
        editMode = !editMode;
        adapter.notifyDataSetChanged();
    }


    public void updateCount(int count, int total) {
        // Prints the online count over the system count, as in (4/9).
        titleText.setText(getString(R.string.system) + " (" + count + "/" + total + ")");
    }

    /**
     * A module whose id is null, empty or only spaces gets a notice dialog. Otherwise
     * SystemDetailActivity opens with the module's id, its name and its enabled flag, which goes
     * in as the session extra.
     */
    public void showDetail(ModuleInfo system) {

        if (system.getModuleId() == null || system.getModuleId().trim().equals("")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.empty_system_defail_info);
            builder.setPositiveButton(R.string.confirm_yes, null);

            AlertDialog dialog = builder.create();
            if (!isFinishing()) {
                dialog.show();
            }
        } else {

            Intent intent = new Intent(SystemListActivity.this, SystemDetailActivity.class);

            intent.putExtra("systemId", system.getModuleId());
            intent.putExtra("systemName", system.getName());
            intent.putExtra("session", system.isEnabled());

            startActivity(intent);
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled and passes the new name, the system id and
     * both position values to AsDoctorApi. The answer reaches the handler as the edit-result
     * message or the failure message, and that handler dismisses the dialog. This method returns
     * false every time.
     */
    public boolean editSystem(String systemName, String systemId, int groupId, int sortOrder) {

        progressDialog = ProgressDialog.show(SystemListActivity.this, null, getString(R.string.system_edit_loading), true);

        AsDoctorApi.editSystem(handler, app.getWebSessionId(), app.getCpCode(), app.getAppUserId(), systemName, systemId, groupId, sortOrder);

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        log.debug("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

        // Request code 1 is the remote session started by startRemote; the control system id it
        // returns removes that connection from the application. A result with no data leaves the
        // entry in place.
        if (requestCode == 1 && data != null) {

            String controlSystemId = data.getStringExtra("controlSystemId");
            log.debug("finish >> " + controlSystemId);

            app.getConnections().remove(controlSystemId);
        }
    }


    @Override
    public void onBackPressed() {

        // In edit mode back only leaves edit mode, and the rows are refreshed so their checkboxes
        // hide.
        if (editMode) {
            editMode = false;
            adapter.notifyDataSetChanged();
            return;
        }

        // a second back press within 3 seconds closes the activity
        if (!exitPending) {

            Toast.makeText(this, R.string.close_back, Toast.LENGTH_SHORT).show();

            exitPending = true;

            // The flag is cleared 3000 ms later on the same handler that receives the network
            // messages.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    exitPending = false;
                }
            }, 3000);

        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only child rows have the Modify item, with id 1. It fills dialogArgs with the row's
     * positions, current name and module id and opens the rename dialog, just as a tap in edit
     * mode does. The positions come from the list as shown, which during a search is the filtered
     * one.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

            ModuleInfo child = groups.get(groupPos).getModules().get(childPos);

            switch (item.getItemId()) {
                case 1:
                    dialogArgs.clear();
                    dialogArgs.putInt("groupPosition", groupPos);
                    dialogArgs.putInt("childPosition", childPos);
                    dialogArgs.putString("orgName", child.getName());
                    dialogArgs.putString("systemId", child.getModuleId());
                    showDialog(R.layout.system_edit);
                    break;
                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * Links the views, builds the adapter over two empty lists and then starts the first load. The
     * lists and the adapter must exist before loadSystems runs, because the handler's answer
     * clears groups and notifies the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (GApplication) getApplicationContext();
        context = this;

        setContentView(R.layout.system_list);

        prefs = getSharedPreferences("pref", Activity.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        titleText = (TextView) findViewById(R.id.topText);
        infoText = (TextView) findViewById(R.id.topInfoText);

        titleText.setText(R.string.system);
        infoText.setText(R.string.app_name);

        listView = (ExpandableListView) findViewById(R.id.system_list);
        listView.setItemsCanFocus(true);
        registerForContextMenu(listView);

        groups = new ArrayList<RelayInfo>();
        allGroups = new ArrayList<RelayInfo>();
        adapter = new SystemListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Checks run in order: edit mode opens the rename dialog, an offline module shows
                // a notice, debug mode shows the licenseover message, and only then does the
                // remote session start. Each path returns false.
                final ModuleInfo child = (ModuleInfo) adapter.getChild(groupPosition, childPosition);

                if (editMode) {

                    dialogArgs.clear();
                    dialogArgs.putInt("groupPosition", groupPosition);
                    dialogArgs.putInt("childPosition", childPosition);
                    dialogArgs.putString("orgName", child.getName());
                    dialogArgs.putString("systemId", child.getModuleId());
                    showDialog(R.layout.system_edit);

                    return false;
                }

                if (!child.isEnabled()) {
                    Toast.makeText(SystemListActivity.this.context, String.format(getString(R.string.system_offline), child.getName()),
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                
                if (app.isDebugMode()) {
                    Toast.makeText(context, R.string.licenseover, Toast.LENGTH_SHORT).show();
                    return false;
                }
                
                startRemote(context, app, child.getModuleId());

                return false;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });

        ImageView searchViewButton = (ImageView) findViewById(R.id.search_view_btn);
        ImageView reloadButton = (ImageView) findViewById(R.id.reload_btn);
        ImageView logoutButton = (ImageView) findViewById(R.id.logout_btn);

        // searchLayout and searchText are assigned only after this listener is set; this works
        // because the listener reads them only when clicked.
        searchViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (searchLayout.getVisibility() == View.VISIBLE) {
                    clearFilter();
                    searchLayout.setVisibility(View.GONE);
                    // Clearing the text calls filter with an empty string through the text
                    // watcher, and clearFilter then returns at once because filtered was already
                    // reset just above.
                    searchText.setText(null);
                } else {
                    searchLayout.setVisibility(View.VISIBLE);
                    searchText.requestFocus();
                }
            }
        });

        searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        searchText = (EditText) findViewById(R.id.searchText);
        ImageButton searchButton = (ImageButton) findViewById(R.id.searchBtn);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter(searchText.getText().toString());
            }
        });

        // Filtering runs on every keystroke, so the search button and the Go key run the same
        // filter on the text already applied.
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString());
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    filter(v.getText().toString());
                }

                return false;
            }
        });

        moreButton = (ImageView) findViewById(R.id.more_btn);
        initMoreMenu();
        
        loadSystems();

        // Confirming with yes finishes this activity; no other step is taken here.
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage(Html.fromHtml(context.getString(R.string.retry_login)));

                builder.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

                builder.setNegativeButton(R.string.confirm_no, null);

                AlertDialog confirmDialog = builder.create();
                if (!isFinishing()) {
                    confirmDialog.show();
                }
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A reload runs the same fetch as on start and, when it succeeds, replaces the
                // list and ends any search.
                loadSystems();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setSelected(true);
                moreMenu.show(v);
            }
        });
    }

    /**
     * Group rows get no menu; child rows get a single item with id 1, which onContextItemSelected
     * handles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            return;
        }

        menu.setHeaderTitle(R.string.system_edit_delete);

        menu.add(0, 1, 0, R.string.modify);
    }

    /**
     * The dialog id is the layout resource id. The dialog is built once from dialogArgs as they
     * stand at that moment and is then reused for each later show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case R.layout.system_edit:
                dialog = new SystemEditDialog(this, dialogArgs);
                dialog.setTitle(getString(R.string.modify) + " (" + dialogArgs.getString("orgName") + ")");
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Runs before every show, including the first, so the reused dialog takes the current row's
     * arguments, title and name each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch (id) {
            case R.layout.system_edit:

                final SystemEditDialog systemEditDialog = (SystemEditDialog) dialog;
                systemEditDialog.readArguments(dialogArgs);
                systemEditDialog.setTitle(getString(R.string.modify) + " (" + dialogArgs.getString("orgName") + ")");
                systemEditDialog.setInputText(dialogArgs.getString("orgName"));
                break;
        }
    }
}
