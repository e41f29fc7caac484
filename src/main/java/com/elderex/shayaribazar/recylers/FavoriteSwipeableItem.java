/*
 * Shows one saved favorite text as a list row, built with withId and withTitle before it is added
 * to a FastAdapter. bindView puts the text in the row, draws the favourite star filled, and wires
 * two actions. Toggling the star writes the item back to, or deletes it from, the local favorites
 * store through the holder's FavoritesDBHelper, and tapping share sends the shown text to a system
 * chooser. unbindView resets the text and the star. The ViewHolder looks up its views once, hides
 * the swipe-result panel and the down arrow, and shows the bottom layout.
 */
package com.elderex.shayaribazar.recylers;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.mikepenz.fastadapter.IDraggable;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.ISwipeable;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.elderex.shayaribazar.R;
import com.elderex.shayaribazar.entities.FavoritesEntity;
import com.elderex.shayaribazar.managers.FavoritesDBHelper;
import com.elderex.shayaribazar.managers.UserSessionManager;

import java.util.List;

public class FavoriteSwipeableItem extends AbstractItem<FavoriteSwipeableItem, FavoriteSwipeableItem.ViewHolder> implements ISwipeable<FavoriteSwipeableItem, IItem>, IDraggable<FavoriteSwipeableItem, IItem> {

    public String id;
    public String title;
    public boolean swipeable = true;
    public int swipedDirection;
    private Runnable swipedAction;

    public FavoriteSwipeableItem withId(String Id) {
        this.id = Id;
        return this;
    }

    public FavoriteSwipeableItem withTitle(String Title) {
        this.title = Title;
        return this;
    }

    @Override
    public boolean isSwipeable() {
        return swipeable;
    }

    @Override
    public FavoriteSwipeableItem withIsSwipeable(boolean swipeable) {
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
        return R.layout.row_elderex;
    }

    //The logic to bind your data to the view
    @Override
    public void bindView(final ViewHolder viewHolder, List<Object> payloads) {
        //call super so the selection is already handled for you
        super.bindView(viewHolder, payloads);

        // Stored titles can hold the two characters backslash and n instead of a line break.
        // replace turns each such pair into a real newline, so "one\ntwo" written with a literal
        // backslash shows on two lines.
        viewHolder.title.setText(title.replace("\\n", "\n"));
        viewHolder.id = id;
        // Each bind draws the favourite star filled and hides the separate like star, so the
        // favourite toggle is the only star the row offers.
        viewHolder.favButton.setLiked(true);
        viewHolder.likeButton.setVisibility(View.GONE);

        // The listener is replaced on every bind and captures this item's id and title, so a
        // recycled holder acts on the item it currently shows.
        viewHolder.favButton.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                // Re-saving uses the raw title field, with any backslash-n pairs unconverted, so
                // the stored text keeps the form the item was built with.
                FavoritesEntity favorite = new FavoritesEntity(id, title);
                viewHolder.mDbHelper.writeToDatabase(favorite);
                Toast.makeText(viewHolder.itemView.getContext(), "Added back to favorites", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void unLiked(LikeButton likeButton) {
                // Unliking deletes the record by id only. The row stays bound with the star empty,
                // and tapping it again runs liked and writes the record back.
                viewHolder.mDbHelper.deleteId(id);
                Toast.makeText(viewHolder.itemView.getContext(), "Removed from favorites", Toast.LENGTH_SHORT).show();
            }
        });

        viewHolder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares the text as displayed, after the newline conversion, rather than the raw
                // title field.
                sendIntent.putExtra(Intent.EXTRA_TEXT, viewHolder.title.getText().toString());
                sendIntent.setType("text/plain");
                viewHolder.itemView.getContext().startActivity(Intent.createChooser(sendIntent, "Share using"));
            }
        });

    }

    @Override
    public void unbindView(ViewHolder holder) {
        // Clearing the text and the star leaves no trace of the previous favorite while the holder
        // waits for reuse. The next bindView sets the star filled again.
        super.unbindView(holder);
        holder.title.setText(null);
        holder.favButton.setLiked(false);
    }

    //Return the ViewHolder of this item using the provided View
    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    //For the item Drag'n'Drop
    @Override
    public boolean isDraggable() {
        // Dragging stays off for this item, whatever withIsDraggable is given.
        return false;
    }

    @Override
    public FavoriteSwipeableItem withIsDraggable(boolean draggable) {
        return null;
    }

    //The viewHolder used for this item. This viewHolder is always reused by the RecyclerView so scrolling is very fast
    protected static class ViewHolder extends RecyclerView.ViewHolder {

        public Runnable swipedActionRunnable;
        /**
         * These field initializers use itemView. Java runs them right after super(view) returns
         * and before the rest of the constructor, so itemView is already set. Each new holder
         * reads the user's uuid from the session and creates its own FavoritesDBHelper.
         */
        UserSessionManager sessionManager = new UserSessionManager(itemView.getContext());
        String uuid = sessionManager.getUserDetails().get("uuid");
        FavoritesDBHelper mDbHelper = new FavoritesDBHelper(itemView.getContext());

        String id;
        TextView title = (TextView) itemView.findViewById(R.id.title);
        // Likebutton setting
        LikeButton likeButton = (LikeButton) itemView.findViewById(R.id.star_button);
        LikeButton favButton = (LikeButton) itemView.findViewById(R.id.fav_button);
        ImageView share = (ImageView) itemView.findViewById(R.id.share);
        LinearLayout bottomLayout = (LinearLayout) itemView.findViewById(R.id.bottomLayout);
        ImageView down = (ImageView) itemView.findViewById(R.id.down);
        //these are the views for the main content, and the swiped content
        View itemContent;
        //these are the views which are used as result for swiping
        View swipeResultContent;
        TextView swipedText;
        TextView swipedAction;

        public ViewHolder(View view) {
            super(view);
            // The down arrow and the bottom layout are set once per holder here, because bindView
            // never changes their visibility.
            down.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);

            //set the views
            swipeResultContent = view.findViewById(R.id.swipe_result_content);
            itemContent = view.findViewById(R.id.item_content);
            swipedText = (TextView) view.findViewById(R.id.swiped_text);
            swipedAction = (TextView) view.findViewById(R.id.swiped_action);

            //set the visibility (depending on if we swiped or not)
            swipeResultContent.setVisibility(View.GONE);
            itemContent.setVisibility(View.VISIBLE);

            //set the swipedAction click listener
            swipedAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click does nothing until a runnable has been assigned to
                    // swipedActionRunnable.
                    if (swipedActionRunnable != null) {
                        swipedActionRunnable.run();
                    }
                }
            });
        }

    }
}
