/*
 * Shows a modal drop-down list under an anchor view, its rows read from a list of MenuEntry
 * objects that the adapter uses directly. A tapped row's position and the id of the entry at that
 * position go to the item listener, if one is set, and the popup then dismisses, which in turn
 * calls the dismiss listener. The selected position lives in a field because the list view exists
 * only while the popup shows, so show reapplies it each time.
 */
package popup;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entries that drops down under its anchor. Tapping an entry hands its position and id
 * to the item listener and closes the list; closing calls the dismiss listener.
 */
public class ListPopupMenu {

    public interface ItemSelectListener {
        void onItemSelected(ListPopupMenu menu, int position, int id);
    }

    public interface DismissListener {
        void onDismiss();
    }

    private final ListPopupWindow popup;
    private final List<MenuEntry> entries = new ArrayList<MenuEntry>();
    /**
     * Picks the row layout in the constructor and is applied to the list view on each show.
     */
    private final int choiceMode;
    /**
     * -1 means nothing is selected; show checks a row only for a position of 0 or more.
     */
    private int selected = -1;
    private ItemSelectListener itemSelectListener;
    private DismissListener dismissListener;

    /**
     * @param choiceMode a ListView choice mode: with CHOICE_MODE_SINGLE the selected entry stays
     *                   checked.
     */
    public ListPopupMenu(Context context, int choiceMode) {
        this.choiceMode = choiceMode;
        popup = new ListPopupWindow(context);
        popup.setModal(true);
        // 200 density-independent pixels converted to pixels: at a density of 2 the list is 400
        // pixels wide.
        popup.setContentWidth((int) (200 * context.getResources().getDisplayMetrics().density));
        popup.setAdapter(new ArrayAdapter<MenuEntry>(context,
                choiceMode == ListView.CHOICE_MODE_SINGLE ? android.R.layout.simple_list_item_single_choice
                        : android.R.layout.simple_list_item_1, entries));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemSelectListener != null) {
                    // The entry is looked up by row position, so rows follow the order of the
                    // addEntry calls.
                    itemSelectListener.onItemSelected(ListPopupMenu.this, position, entries.get(position).id);
                }
                // Dismissing here also calls the dismiss listener, after the item listener has
                // returned.
                popup.dismiss();
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    public void addEntry(MenuEntry entry) {
        entries.add(entry);
    }

    public void setItemSelectListener(ItemSelectListener listener) {
        this.itemSelectListener = listener;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /** Marks the entry at position as the selected one. */
    public void select(int position) {
        selected = position;
        // When the popup is not showing the position is only stored, and show checks that row
        // later.
        if (popup.isShowing()) {
            popup.getListView().setItemChecked(position, true);
        }
    }

    public void show(View anchor) {
        popup.setAnchorView(anchor);
        popup.show();
        // Set after popup.show because the list view is created by show, not before it.
        popup.getListView().setChoiceMode(choiceMode);
        if (selected >= 0) {
            popup.getListView().setItemChecked(selected, true);
        }
    }

    public ListView getListView() {
        return popup.getListView();
    }
}
