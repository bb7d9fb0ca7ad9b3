package popup;

/**
 * One entry of a ListPopupMenu: the id handed to the listener and the title shown.
 */
public class MenuEntry {
    final int id;
    final String title;

    public MenuEntry(int id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
