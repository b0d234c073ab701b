package testsupport;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.jalnovan.foodApp.R;

import activities.LobbyActivity;
import adapters.LobbyAdapter;
import side_menu.SideMenuParams;
import standin.AppHost;
import stuff.Utils.XmlHashtable;

/** A lobby on the device: finds its teasers by title and taps them as a finger does. */
public final class LobbyScreen {
    public final AppHost host;
    public final LobbyActivity activity;
    public final ExpandableListView list;

    public LobbyScreen(AppHost host, LobbyActivity activity) {
        this.host = host;
        this.activity = activity;
        list = activity.findViewById(android.R.id.list);
        host.runUntil(() -> adapter() != null && adapter().getGroupCount() > 0);
        // the lobby's later parts (virtual groups, sponsored teasers) arrive on their own: wait until it stays the same
        String shape = "";
        for (int same = 0; same < 3; ) {
            host.settle(300);
            String now = shape();
            same = now.equals(shape) ? same + 1 : 0;
            shape = now;
        }
    }

    private String shape() {
        StringBuilder b = new StringBuilder();
        for (int g = 0; g < adapter().getGroupCount(); g++) b.append(adapter().getChildrenCount(g)).append(',');
        return b.toString();
    }

    /** The lobby the app opens at its start. */
    public static LobbyScreen start(AppHost host) {
        return new LobbyScreen(host, host.await(LobbyActivity.class));
    }

    public LobbyAdapter adapter() {
        return (LobbyAdapter) list.getExpandableListAdapter();
    }

    /** {group, child} of the first teaser with this title, or null. */
    public int[] find(String title) {
        LobbyAdapter a = adapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                XmlHashtable item = a.getChild(g, c);
                if (title.equals(item.getString("Title")) || title.equals(item.getString("title"))) return new int[] {g, c};
            }
        }
        return null;
    }

    public int group(String name) {
        for (int g = 0; g < adapter().getGroupCount(); g++) {
            if (name.equals(adapter().getGroup(g).getChannelName())) return g;
        }
        return -1;
    }

    private int flat(int g, int c) {
        return list.getFlatListPosition(c < 0 ? ExpandableListView.getPackedPositionForGroup(g) : ExpandableListView.getPackedPositionForChild(g, c));
    }

    /** Scrolls the row of a group (child -1) or a teaser on screen and returns its view. */
    public View show(int g, int c) {
        int flat = flat(g, c);
        list.setSelection(flat);
        host.settle(300);
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    public View tap(String title) {
        int[] at = find(title);
        View row = show(at[0], at[1]);
        // the list may have moved while it scrolled (teasers and groups arrive on their own)
        while (!java.util.Arrays.equals(at, find(title))) {
            at = find(title);
            row = show(at[0], at[1]);
        }
        int flat = flat(at[0], at[1]);
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        host.settle(300);
        return row;
    }

    public void longPress(String title) {
        int[] at = find(title);
        View row = show(at[0], at[1]);
        int flat = flat(at[0], at[1]);
        list.getOnItemLongClickListener().onItemLongClick(list, row, flat, list.getAdapter().getItemId(flat));
        host.settle(300);
    }

    /** Opens the side menu with the header button and taps its item with this name. */
    public void menu(String name) {
        activity.findViewById(R.id.btnMenu).performClick();
        host.settle(400);
        tap(host, activity.findViewById(R.id.sideMenuLayout).findViewById(R.id.ListView), name);
    }

    /** The row of a menu's item with this name, scrolled on screen and tapped. */
    public static void tap(AppHost host, ListView menu, String name) {
        for (int p = 0; p < menu.getCount(); p++) {
            Object item = menu.getItemAtPosition(p);
            if (item instanceof SideMenuParams && name.equals(((SideMenuParams) item).getName())) {
                menu.setSelection(p);
                host.settle(300);
                menu.performItemClick(menu.getChildAt(p - menu.getFirstVisiblePosition()), p, 0);
                host.settle(400);
                return;
            }
        }
        throw new AssertionError("no " + name + " in the menu");
    }
}
