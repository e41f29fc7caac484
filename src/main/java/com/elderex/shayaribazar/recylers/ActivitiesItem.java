package com.elderex.shayaribazar.recylers;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.fastadapter.IDraggable;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.ISwipeable;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.elderex.shayaribazar.R;
import com.elderex.shayaribazar.managers.UserSessionManager;

import java.util.List;

/**
 * One row of the activity list. Rows can be swiped (on by default) but never dragged. name, time
 * and category must be set before the row is bound.
 */
public class ActivitiesItem extends AbstractItem<ActivitiesItem, ActivitiesItem.ViewHolder> implements ISwipeable<ActivitiesItem, IItem>, IDraggable<ActivitiesItem, IItem> {

    public String id;
    public String childId;
    public StringHolder name;
    public StringHolder time;
    public StringHolder uuid;
    public StringHolder category;
    public boolean swipeable = true;
    private Runnable swipedAction;
    private String storageURL = "gs://your-project-id.appspot.com";

    public int swipedDirection;

    public ActivitiesItem withId(String Id) {
        this.id = Id;
        return this;
    }

    public ActivitiesItem withChildId(String Id) {
        this.childId = Id;
        return this;
    }

    public ActivitiesItem withName(String Name) {
        this.name = new StringHolder(Name);
        return this;
    }

    public ActivitiesItem withTime(String time) {
       this.time = new StringHolder(time);
        return this;
    }

    public ActivitiesItem withUuid(String uuid) {
        this.uuid = new StringHolder(uuid);
        return this;
    }

    public ActivitiesItem withDescription(String category) {
        this.category = new StringHolder(category);
        return this;
    }



    //swipeable behavior
    @Override
    public boolean isSwipeable() {
        return swipeable;
    }

    @Override
    public ActivitiesItem withIsSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
        return this;
    }

    public void setSwipedDirection(int direction) {
        this.swipedDirection = direction;
    }

    public void setSwipedAction(Runnable action) {
        this.swipedAction = action;
    }

    //the unique ID for this type of item
    @Override
    public int getType() {
        return R.id.fastadapter_swipable_item_id;
    }

    //The layout to be used for this type of item
    @Override
    public int getLayoutRes() {
        return R.layout.row_activity;
    }

    //The logic to bind your data to the view
    @Override
    public void bindView(ViewHolder viewHolder, List<Object> payloads) {
        //call super so the selection is already handled for you
        super.bindView(viewHolder, payloads);

        String title;

        // These five categories read as verbs, so the title becomes a sentence: name "X" with
        // category "liked" gives "X liked a Elderex". Any other category is appended as it is,
        // e.g. "X joined". The match is exact and case-sensitive, so "Liked" takes the second
        // form.
        if (category.getText().toString().equals("liked") || category.getText().toString().equals("reported") ||
                category.getText().toString().equals("submitted") || category.getText().toString().equals("rejected") ||
                category.getText().toString().equals("approved")) {
            title = name.getText().toString() + " " + category.getText().toString() + " a Elderex";

        } else {
            title = name.getText().toString() + " " + category.getText().toString();
        }

        // Each known category gets its own background colour. Only the default branch also sets
        // the title and date text to black. The coloured cases leave text colour untouched, so a
        // recycled holder keeps whatever text colour it already had.
        switch (category.getText().toString()) {
            case "submitted":
                viewHolder.itemContent.setBackgroundColor(viewHolder.itemView.getContext().getResources().getColor(R.color.colorBlue));
                break;
            case "approved":
                viewHolder.itemContent.setBackgroundColor(viewHolder.itemView.getContext().getResources().getColor(R.color.colorGreen));
                break;
            case "reported":
                viewHolder.itemContent.setBackgroundColor(viewHolder.itemView.getContext().getResources().getColor(R.color.colorOrange));
                break;
            case "rejected":
                viewHolder.itemContent.setBackgroundColor(viewHolder.itemView.getContext().getResources().getColor(R.color.colorPrimary));
                break;
            default:
                viewHolder.itemContent.setBackgroundColor(viewHolder.itemView.getContext().getResources().getColor(R.color.colorWhite));
                viewHolder.title.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorBlack));
                viewHolder.date.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorBlack));
                break;
        }

        viewHolder.title.setText(title);
        StringHolder.applyTo(time, viewHolder.date);

    }

    /**
     * Clears both texts so a reused holder never shows the previous row's title or date. The
     * background needs no reset because every bindView branch sets it.
     */
    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.date.setText(null);
        holder.title.setText(null);

    }

    //Return the ViewHolder of this item using the provided View
    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    //For the item Drag'n'Drop
    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public ActivitiesItem withIsDraggable(boolean draggable) {
        return null;
    }

    //The viewHolder used for this item. This viewHolder is always reused by the RecyclerView so scrolling is very fast
    protected static class ViewHolder extends RecyclerView.ViewHolder {

        String uuid;
        TextView title;
        TextView date;
        RelativeLayout itemContent;

        public ViewHolder(View view) {
            super(view);

            // The session uuid is read once, when the holder is created, and not on each bind.
            UserSessionManager sessionManager = new UserSessionManager(itemView.getContext());
            uuid = sessionManager.getUserDetails().get("uuid");

            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            itemContent = (RelativeLayout) view.findViewById(R.id.item_content);
        }
    }

}
