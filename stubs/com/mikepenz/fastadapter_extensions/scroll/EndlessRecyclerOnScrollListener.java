// Stand-in for fastadapter-extensions' EndlessRecyclerOnScrollListener: when scrolling down
// brings the end of the list into view, asks once for the next page. It asks again only after
// the list has grown; the rows of the footer adapter (the loading row) are not counted.
package com.mikepenz.fastadapter_extensions.scroll;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.mikepenz.fastadapter.adapters.FooterAdapter;

public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    /** How close to the last row the list must be scrolled to load more. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final FooterAdapter footerAdapter;
    private int currentPage = 0;
    private int itemCountAtLastLoad = 0;

    public EndlessRecyclerOnScrollListener(FooterAdapter footerAdapter) {
        this.footerAdapter = footerAdapter;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy <= 0) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int totalCount = layoutManager.getItemCount();
        int itemCount = totalCount - footerAdapter.getAdapterItemCount();
        if (itemCount > itemCountAtLastLoad
                && layoutManager.findLastVisibleItemPosition() >= totalCount - 1 - VISIBLE_THRESHOLD) {
            itemCountAtLastLoad = itemCount;
            onLoadMore(++currentPage);
        }
    }

    public abstract void onLoadMore(int currentPage);
}
