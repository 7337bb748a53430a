/*
 * Lets the user reorder side menu entries by dragging. The order is kept in the default
 * SharedPreferences under sidemenu_items_qw as a comma-separated list of type names.
 * loadSidemenuItems parses it into SideMenuItem objects and builds a new SideMenuAdapter, which
 * callers put into edit mode and attach to the DragSortListView. A drop saves the new order when
 * Lounge.notificationSound is true; otherwise it shows the premium notice and resets to the
 * default order, as the reset menu item also does.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SidemenuEditor extends AwesomeActivity {
    DragSortListView listView;
    SideMenuAdapter adapter;
    /**
     * Passed to each new adapter and reordered in place by the drop listener before
     * notifyDataSetChanged.
     */
    ArrayList<SideMenuItem> items;
    Context context;
    Toolbar toolbar;

    void loadSidemenuItems() {
        // The same list object is kept across reloads and cleared rather than replaced.
        if (items==null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        String itemsStr = PreferenceManager.getDefaultSharedPreferences(this).getString("sidemenu_items_qw", null);

        // When the key is missing, the default order of twelve entries is used and also saved, so
        // later reads find it.
        if (itemsStr == null) {
            itemsStr = "friends,photos,videos,music,messages,newsFeed,catalog,feedback,groups,bookmarks,documents,search";
            // Set default ordering
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("sidemenu_items_qw",
                    "friends,photos,videos,music,messages,newsFeed,catalog,feedback,groups,bookmarks,documents,search").commit();
        }

        // An empty stored string splits into one empty token, giving a single item with an empty
        // type. Duplicate names are kept as separate items.
        String[] itemList = itemsStr.split(",");

        List<String> items2 = Arrays.asList(itemList);

        for (int i=0; i<items2.size(); i++) {
            SideMenuItem item = new SideMenuItem();
            item.type = items2.get(i);
            items.add(item);
        }

        // A new adapter is created on every load and is not attached here. Callers must set edit
        // mode and call setAdapter, as onCreate and resetSidemenu do.
        adapter = new SideMenuAdapter(this, items, listView);
    }

    /**
     * This screen gives AwesomeActivity only its toolbar: setBusy ignores its argument and the
     * other hooks return null.
     */
    @Override
    public void setBusy(boolean isBusy) {

    }

    /**
     * Overwrites any saved order with the default and reloads it. The reload replaces the adapter,
     * so the adapter has to be put back in edit mode and re-attached.
     */
    public void resetSidemenu() {
        // Set default ordering
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("sidemenu_items_qw",
                "friends,photos,videos,music,messages,newsFeed,catalog,feedback,groups,bookmarks,documents,search").commit();
        // Reload items and reset list mode
        loadSidemenuItems();
        adapter.setEditMode(true);
        listView.setAdapter(adapter);

        // Sets Lounge.drawerOpen in the same way a successful drop does.
        Lounge.drawerOpen = true;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public Spinner getSpinner() {
        return null;
    }

    @Override
    public ViewGroup getContainer() {
        return null;
    }

    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sidemenu_editor);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.sidemenu_items));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(Lounge.themeManager.baseColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Lounge.themeManager.darkColor);
        }
        // listView must be assigned before loadSidemenuItems, because the adapter is constructed
        // with it.
        listView = (DragSortListView)findViewById(R.id.listView);
        final DragSortListView list = listView;
        context = this;

        // Drags start from the row view with id drag. The controller serves as both the float view
        // manager and the touch listener.
        DragSortController controller =  new DragSortController(list);
        controller.setDragHandleId(R.id.drag);
        controller.setSortEnabled(true);
        controller.setDragInitMode(1);
        controller.setBackgroundColor(Color.parseColor("#ffffff"));
        list.setFloatViewManager(controller);
        list.setOnTouchListener(controller);
        list.setDragEnabled(true);

        loadSidemenuItems();
        adapter.setEditMode(true);
        list.setAdapter(adapter);

        list.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                if (Lounge.notificationSound) {
                    SideMenuItem item = adapter.getItem(from);

                    // The item is removed and then inserted at to. With [friends, photos, videos],
                    // drop(0, 2) removes friends to give [photos, videos], then inserts it at
                    // index 2 to give [photos, videos, friends].
                    items.remove(from);
                    items.add(to, item);
                    adapter.notifyDataSetChanged();

                    // Store new order
                    ArrayList<String> itemList = new ArrayList<>();

                    for (int i = 0; i < items.size(); i++) {
                        itemList.add(items.get(i).type);
                    }

                    // Types are joined back into the same comma-separated form that
                    // loadSidemenuItems parses.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sidemenu_items_qw", TextUtils.join(",", itemList)).commit();
                    Lounge.drawerOpen = true;
                } else {
                    PremiumPurchase.showPremiumRequired(context);
                    // A rejected drop also replaces any custom order saved earlier, since the
                    // reset writes the default.
                    resetSidemenu();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sidemenu_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        switch (id) {
            // Home finishes the editor, reset restores the default order, and other items go to
            // the superclass.
            case android.R.id.home:
                finish();
                break;
            case R.id.reset:
                resetSidemenu();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
