/*
 * Adapter: DragSortListView's DragSortController under the obfuscated name and method names the
 * app calls (com.mobeta.android.dslv.a_2); it is the served library's controller.
 */
package com.mobeta.android.dslv;

public class a_2 extends DragSortController {

    public a_2(DragSortListView listView) {
        super(listView);
    }

    /** setDragHandleId(id) */
    public void c(int id) {
        setDragHandleId(id);
    }

    /** setSortEnabled(enabled) */
    public void a(boolean enabled) {
        setSortEnabled(enabled);
    }

    /** setRemoveEnabled(enabled) */
    public void b(boolean enabled) {
        setRemoveEnabled(enabled);
    }

    /** setDragInitMode(mode), e.g. ON_DRAG (1) */
    public void a(int mode) {
        setDragInitMode(mode);
    }

    /** setBackgroundColor(color) of the floating row */
    public void e(int color) {
        setBackgroundColor(color);
    }
}
