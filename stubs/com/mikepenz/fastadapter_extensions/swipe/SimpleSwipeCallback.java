// Stand-in for fastadapter-extensions' SimpleSwipeCallback. The app uses only its nested
// ItemSwipeCallback interface (the swiping itself is done by SimpleSwipeDragCallback).
package com.mikepenz.fastadapter_extensions.swipe;

/**
 * A plain class here, while the library's SimpleSwipeCallback is itself an ItemTouchHelper
 * callback that does the swiping.
 */
public class SimpleSwipeCallback {

    public interface ItemSwipeCallback {

        /** position is the row's adapter position; direction is ItemTouchHelper.LEFT or RIGHT. */
        void itemSwiped(int position, int direction);
    }
}
