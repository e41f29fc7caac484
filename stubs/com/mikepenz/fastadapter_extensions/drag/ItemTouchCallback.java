// Stand-in for fastadapter-extensions' ItemTouchCallback, the drag-and-drop callback. The app
// always passes null for it (its rows are swiped, never dragged), so it has no members here.
package com.mikepenz.fastadapter_extensions.drag;

/**
 * Empty here, while the library's interface declares itemTouchOnMove, called as a dragged row
 * moves.
 */
public interface ItemTouchCallback {
}
