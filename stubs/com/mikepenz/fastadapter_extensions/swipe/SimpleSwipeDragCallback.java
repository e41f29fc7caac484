// Stand-in for fastadapter-extensions' SimpleSwipeDragCallback: lets rows whose item is
// swipeable (ISwipeable.isSwipeable()) be swiped left, and right once a right-swipe colour is
// set, drawing that side's colour and leave-behind icon behind the row while it moves, and
// passes the finished swipe to the ItemSwipeCallback. Rows are not dragged.
package com.mikepenz.fastadapter_extensions.swipe;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.mikepenz.fastadapter.ISwipeable;
import com.mikepenz.fastadapter.R;
import com.mikepenz.fastadapter_extensions.drag.ItemTouchCallback;
import com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback;

public class SimpleSwipeDragCallback extends SimpleDragCallback {

    private final SimpleSwipeCallback.ItemSwipeCallback itemSwipeCallback;
    private final Paint paint = new Paint();
    private final Drawable leaveBehindLeft;
    private final int bgColorLeft;
    private Drawable leaveBehindRight;
    private int bgColorRight;
    private int swipeDirs;

    /** itemTouchCallback is for dragging, which the app never uses: it passes null. */
    public SimpleSwipeDragCallback(ItemTouchCallback itemTouchCallback,
                                   SimpleSwipeCallback.ItemSwipeCallback itemSwipeCallback,
                                   Drawable leaveBehindLeft, int swipeDirs, int bgColorLeft) {
        // itemTouchCallback is dropped here, so rows never drag even when one is passed; the
        // library's class hands drag moves to it.
        super(swipeDirs);
        this.itemSwipeCallback = itemSwipeCallback;
        this.leaveBehindLeft = leaveBehindLeft;
        this.bgColorLeft = bgColorLeft;
        this.swipeDirs = swipeDirs;
    }

    /** Also allows swiping right. */
    public SimpleSwipeDragCallback withBackgroundSwipeRight(int color) {
        bgColorRight = color;
        swipeDirs |= ItemTouchHelper.RIGHT;
        setDefaultSwipeDirs(swipeDirs);
        return this;
    }

    public SimpleSwipeDragCallback withLeaveBehindSwipeRight(Drawable drawable) {
        leaveBehindRight = drawable;
        return this;
    }

    /** FastAdapter keeps each bound row's item in the row view's tag. */
    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        Object item = viewHolder.itemView.getTag(R.id.fastadapter_item);
        if (item instanceof ISwipeable && ((ISwipeable) item).isSwipeable()) {
            return super.getSwipeDirs(recyclerView, viewHolder);
        }
        return 0;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        itemSwipeCallback.itemSwiped(viewHolder.getAdapterPosition(), direction);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
            boolean left = dX < 0;
            int top = itemView.getTop();
            int bottom = itemView.getBottom();
            paint.setColor(left ? bgColorLeft : bgColorRight);
            if (left) {
                c.drawRect(itemView.getRight() + dX, top, itemView.getRight(), bottom, paint);
            } else {
                c.drawRect(itemView.getLeft(), top, itemView.getLeft() + dX, bottom, paint);
            }
            Drawable icon = left ? leaveBehindLeft : leaveBehindRight;
            if (icon != null) {
                int width = icon.getIntrinsicWidth();
                int height = icon.getIntrinsicHeight();
                int margin = (bottom - top - height) / 2;
                int iconLeft = left ? itemView.getRight() - margin - width : itemView.getLeft() + margin;
                icon.setBounds(iconLeft, top + margin, iconLeft + width, top + margin + height);
                icon.draw(c);
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
