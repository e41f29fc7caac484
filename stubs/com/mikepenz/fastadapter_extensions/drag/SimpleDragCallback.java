// Stand-in for fastadapter-extensions' SimpleDragCallback: an ItemTouchHelper callback for rows
// that are not dragged (the app gives no drag callback), only swiped by subclasses.
package com.mikepenz.fastadapter_extensions.drag;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public abstract class SimpleDragCallback extends ItemTouchHelper.SimpleCallback {

    protected SimpleDragCallback(int swipeDirs) {
        // Drag directions are 0 here, while the library's SimpleDragCallback lets rows be dragged
        // up and down.
        super(0, swipeDirs);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }
}
