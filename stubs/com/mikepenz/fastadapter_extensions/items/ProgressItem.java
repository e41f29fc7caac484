// Stand-in for fastadapter-extensions' ProgressItem: the "loading more" row put in a list's
// footer, an indeterminate ProgressBar built in code.
package com.mikepenz.fastadapter_extensions.items;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.mikepenz.fastadapter.items.AbstractItem;

public class ProgressItem extends AbstractItem<ProgressItem, ProgressItem.ViewHolder> {

    /** Outside the 0x7f.. range of resource ids, which the app's items use as their types. */
    private static final int TYPE = 0x0f5a0001;

    @Override
    public int getType() {
        return TYPE;
    }

    /** No layout: the view is built by createView. */
    @Override
    public int getLayoutRes() {
        return 0;
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return progressBar;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }
    }
}
