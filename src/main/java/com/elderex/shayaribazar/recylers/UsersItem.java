/*
 * Builds one row of a FastAdapter user list that shows a name, a description and a round profile
 * picture. The builder-style with methods fill the item's holders. bindView copies them into the
 * row's ViewHolder and starts a Glide image load, either straight from the pic text or, when that
 * text is "storage", from a Firebase Storage download URL found by the user's id. unbindView
 * clears the texts and the image so a recycled row shows nothing stale. Rows can be swiped but not
 * dragged.
 */
package com.elderex.shayaribazar.recylers;

import android.net.Uri;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.mikepenz.fastadapter.IDraggable;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.ISwipeable;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.pkmmte.view.CircularImageView;
import com.elderex.shayaribazar.R;
import com.elderex.shayaribazar.managers.UserSessionManager;

import java.util.List;

public class UsersItem extends AbstractItem<UsersItem, UsersItem.ViewHolder> implements ISwipeable<UsersItem, IItem>, IDraggable<UsersItem, IItem> {
    public StringHolder name;
    public StringHolder description;
    /**
     * Must be set before bindView; if it is null, getText() throws inside the try and the row
     * falls back to the default icon.
     */
    public StringHolder pic;
    /**
     * Copied onto the holder at bind time. It must be non-null when pic is "storage", because the
     * storage callback calls id.equals outside the try.
     */
    public String id;
    /**
     * Root for getReferenceFromUrl; each picture is looked up under it as profilePics/<id>.png.
     */
    private String storageURL="gs://app-storage.example";

    public UsersItem withId(String Id) {
        this.id = Id;
        return this;
    }


    public UsersItem withName(String Name) {
        this.name = new StringHolder(Name);
        return this;
    }


    public UsersItem withPic(String pic) {
        this.pic = new StringHolder(pic);
        return this;
    }
    public UsersItem withName(@StringRes int NameRes) {
        this.name = new StringHolder(NameRes);
        return this;
    }

    public UsersItem withDescription(String description) {
        this.description = new StringHolder(description);
        return this;
    }

    public UsersItem withDescription(@StringRes int descriptionRes) {
        this.description = new StringHolder(descriptionRes);
        return this;
    }

    //the swipe status
    public boolean swipeable = true;
    private Runnable swipedAction;
    public int swipedDirection;

    @Override
    public boolean isSwipeable() {
        return swipeable;
    }

    @Override
    public UsersItem withIsSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
        return this;
    }

    public void setSwipedDirection(int direction) {
        this.swipedDirection = direction;
    }

    public void setSwipedAction(Runnable action) {
        swipedAction = action;
    }

    @Override
    public int getType() {
        // All UsersItem rows share this view type, so the adapter may hand any recycled holder of
        // this type to any user.
        return R.id.fastadapter_swipable_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_user;
    }

    @Override
    public void bindView(ViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);

        //set the id
        viewHolder.id = this.id;

        //set the text for the name
        StringHolder.applyTo(this.name, viewHolder.name);
        //set the text for the description
        StringHolder.applyTo(this.description, viewHolder.description);


        try {
            //set the profile pic into the image view, loading it from storage when marked as "storage"
            String largerPic = this.pic.getText().toString().replace("s96", "s150");
            if(largerPic.equals("storage")) {
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef= storage.getReferenceFromUrl(storageURL);
                // The download URL arrives asynchronously, so the image is set only after this
                // bind has returned, and only while the holder still shows this user.
                storageRef.child("profilePics/" + id + ".png").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUrl) {
                        // The holder may have been rebound to another user before the URL arrives.
                        // If user A's URL comes back after the row now holds B, the ids differ and
                        // the load is skipped.
                        if (!id.equals(viewHolder.id)) {
                            return;
                        }
                        String pic = downloadUrl.toString().replace("s96", "s150");
                        try {
                            Glide.with(viewHolder.itemView.getContext()).load(pic).
                                    override(60,60).placeholder(R.drawable.icon_user_elderex).dontAnimate()
                                    .into(viewHolder.circularImageView);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
            else {


                // Any other text, such as an http URL, goes straight to Glide, sized 60x60 with
                // the default icon as placeholder.
                Glide.with(viewHolder.itemView.getContext()).load(largerPic).override(60,60).placeholder(R.drawable.icon_user_elderex).dontAnimate()
                        .into(viewHolder.circularImageView);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Glide.with(viewHolder.itemView.getContext()).load(R.drawable.icon_user_elderex)
                    .override(150,150).placeholder(R.drawable.icon_user_elderex).dontAnimate()
                    .into(viewHolder.circularImageView);
        }


    }
    //reset the state if view of item is clipped
    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        // A null text leaves the views blank until the next bindView applies new holders.
        holder.name.setText(null);
        holder.description.setText(null);
        try {
            // Cancels any pending Glide request so a late result cannot land in the recycled view.
            // A storage callback still in flight is guarded separately by the id check.
            Glide.clear(holder.circularImageView);
            holder.circularImageView.setImageDrawable(null);

        } catch (Exception e) {

        }

    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    /**
     * Holds the views looked up once per inflated row, plus the id of the user currently bound to
     * it.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView description;
        CircularImageView circularImageView;
        String id;
        String uuid;


        public ViewHolder(View view) {
            super(view);
            //get the uuid from the current user
            UserSessionManager session=new UserSessionManager(itemView.getContext());
            uuid=session.getUserDetails().get("uuid");
            this.name = (TextView) view.findViewById(R.id.material_drawer_name);
            this.description = (TextView) view.findViewById(R.id.material_drawer_description);
            this.circularImageView=(CircularImageView) view.findViewById(R.id.photo);
        }
    }

    @Override
    public boolean isDraggable() {
        // Every row reports itself as not draggable.
        return false;
    }

    @Override
    public UsersItem withIsDraggable(boolean draggable) {
        return null;
    }
}
