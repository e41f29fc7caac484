/*
 * Shows one moderator as a row_user row with a name, a description and a round photo. The fluent
 * setters store the name and description as StringHolders, holding either literal text or a string
 * resource id. bindView resolves them into the holder's text views, then starts a Glide load into
 * the circular image with the user placeholder. Swiping is on by default and dragging is always
 * off.
 */
package com.elderex.shayaribazar.recylers;

import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mikepenz.fastadapter.IDraggable;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.ISwipeable;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.pkmmte.view.CircularImageView;
import com.elderex.shayaribazar.R;
import com.elderex.shayaribazar.managers.UserSessionManager;

import java.util.List;

public class ModeratorItem extends AbstractItem<ModeratorItem, ModeratorItem.ViewHolder> implements ISwipeable<ModeratorItem, IItem>, IDraggable<ModeratorItem, IItem> {

    public String id;
    /**
     * Holds either literal text or a string resource id, depending on which withName overload ran.
     * The text is resolved only in bindView, against the view's context.
     */
    public StringHolder name;
    public StringHolder description;
    public boolean swipeable = true;
    private Runnable swipedAction;

    public int swipedDirection;

    public ModeratorItem withId(String Id) {
        this.id = Id;
        return this;
    }

    public ModeratorItem withName(String Name) {
        this.name = new StringHolder(Name);
        return this;
    }

    public ModeratorItem withName(@StringRes int NameRes) {
        this.name = new StringHolder(NameRes);
        return this;
    }


    public ModeratorItem withDescription(String description) {
        this.description = new StringHolder(description);
        return this;
    }

    public ModeratorItem withDescription(@StringRes int descriptionRes) {
        this.description = new StringHolder(descriptionRes);
        return this;
    }

    //swipeable behavior
    @Override
    public boolean isSwipeable() {
        return swipeable;
    }

    @Override
    public ModeratorItem withIsSwipeable(boolean swipeable) {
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
        return R.layout.row_user;
    }

    //The logic to bind your data to the view
    @Override
    public void bindView(ViewHolder viewHolder, List<Object> payloads) {
        //call super so the selection is already handled for you
        super.bindView(viewHolder, payloads);
        // Stored on the holder so the holder carries the id of the moderator it currently shows.
        viewHolder.id = id;
        // applyTo writes either the held text or the resolved resource string into the view, so
        // both overloads of withName and withDescription look the same on screen.
        StringHolder.applyTo(name, viewHolder.name);
        StringHolder.applyTo(description, viewHolder.description);

        try {
            Glide.with(viewHolder.itemView.getContext())
                    .load("")
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .dontAnimate()
                    .centerCrop()
                    .placeholder(R.drawable.icon_user_elderex)
                    .into(viewHolder.circularImageView);
        } catch (Exception e) {
            // An exception from starting the load is only logged, and the bind still ends with
            // both texts already set.
            e.printStackTrace();
        }

    }

    @Override
    public void unbindView(ViewHolder holder) {
        // Clears both texts and the image so a reused holder does not show the previous
        // moderator's name, description or picture.
        super.unbindView(holder);
        holder.name.setText(null);
        holder.description.setText(null);
        try {
            Glide.clear(holder.circularImageView);
            holder.circularImageView.setImageDrawable(null);
        } catch (Exception e) {

        }
    }

    //Return the ViewHolder of this item using the provided View
    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    //For the item Drag'n'Drop
    @Override
    public boolean isDraggable() {
        // Dragging stays off, whatever withIsDraggable is given.
        return false;
    }

    @Override
    public ModeratorItem withIsDraggable(boolean draggable) {
        return null;
    }

    //The viewHolder used for this item. This viewHolder is always reused by the RecyclerView so scrolling is very fast
    protected static class ViewHolder extends RecyclerView.ViewHolder {

        String id;
        String uuid;
        TextView name;
        TextView description;
        CircularImageView circularImageView;

        public ViewHolder(View view) {
            super(view);

            UserSessionManager sessionManager = new UserSessionManager(itemView.getContext());
            uuid = sessionManager.getUserDetails().get("uuid");

            name = (TextView) view.findViewById(R.id.material_drawer_name);
            description = (TextView) view.findViewById(R.id.material_drawer_description);
            // Views are looked up once per holder and reused on every later bind.
            circularImageView = (CircularImageView) view.findViewById(R.id.photo);
        }
    }
}
