/*
 * Each bindView makes one Firebase Realtime Database read of the user node under AppData.prefix,
 * keyed by this item's id. When the read returns, the callback fills in the name and loads the
 * profile photo with Glide into a circular view. The photo comes straight from the stored "purl"
 * address, or from a Storage download URL when that value is the marker "storage". Both async
 * callbacks first compare the holder's id with this item's id, so a holder rebound in the meantime
 * is not overwritten. unbindView clears the texts and cancels any pending image load.
 */
package com.elderex.shayaribazar.recylers;

import android.net.Uri;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.mikepenz.fastadapter.IDraggable;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.ISwipeable;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.pkmmte.view.CircularImageView;
import com.elderex.shayaribazar.R;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.UserSessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row for a user who liked a Elderex. The id selects the user. The name and photo shown are
 * read from the realtime database on every bind.
 */
public class LikedUsersItem extends AbstractItem<LikedUsersItem, LikedUsersItem.ViewHolder> implements ISwipeable<LikedUsersItem, IItem>, IDraggable<LikedUsersItem, IItem> {

    public String id;
    public StringHolder name;
    /**
     * Starts as the value given to withPic. It is overwritten with the stored "purl" each time a
     * bind's read returns one.
     */
    public String pic;
    public StringHolder description;
    public boolean swipeable = true;
    private Runnable swipedAction;
    /**
     * Root bucket address. Profile pictures are looked up as profilePics/<id>.png under it.
     */
    private String storageURL = "gs://your-project-id.appspot.com";

    public int swipedDirection;

    public LikedUsersItem withId(String Id) {
        this.id = Id;
        return this;
    }

    public LikedUsersItem withName(String Name) {
        this.name = new StringHolder(Name);
        return this;
    }

    public LikedUsersItem withPic(String pic) {
        this.pic = pic;
        return this;
    }

    public LikedUsersItem withName(@StringRes int NameRes) {
        this.name = new StringHolder(NameRes);
        return this;
    }


    public LikedUsersItem withDescription(String description) {
        this.description = new StringHolder(description);
        return this;
    }

    public LikedUsersItem withDescription(@StringRes int descriptionRes) {
        this.description = new StringHolder(descriptionRes);
        return this;
    }

    //swipeable behavior
    @Override
    public boolean isSwipeable() {
        return swipeable;
    }

    @Override
    public LikedUsersItem withIsSwipeable(boolean swipeable) {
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
    public void bindView(final ViewHolder viewHolder, List<Object> payloads) {
        //call super so the selection is already handled for you
        super.bindView(viewHolder, payloads);
        // Recorded on the holder so the async callbacks below can tell whether the holder still
        // shows this item.
        viewHolder.id = id;

        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        // A single-value read fetches once and does not keep listening, so later changes to the
        // user node appear only on the next bind.
        DatabaseReference myRef = mFirebaseDatabase.getReference(AppData.prefix + "/users/" + id);
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A holder recycled for another user before the read returned is left alone.
                if (!id.equals(viewHolder.id)) {
                    return;
                }
                // A missing user node gives a null value. The row then keeps what it had, which is
                // a blank name and no image after unbindView.
                if (dataSnapshot.getValue() != null) {
                    // The node is read as a map of child keys. "name" is read unconditionally,
                    // while "purl" is checked for null first.
                    Map<String, Object> obj = (HashMap<String, Object>) dataSnapshot.getValue();
                    viewHolder.name.setText(obj.get("name").toString());
                    if (obj.get("purl") != null) {
                        try {
                            pic = obj.get("purl").toString();
                            // Every "s96" in the address becomes "s150", so ".../s96-c/photo.jpg"
                            // turns into ".../s150-c/photo.jpg". Glide then scales the loaded
                            // image to 60 by 60.
                            String largerPic = pic.replace("s96", "s150");
                            // Only a value exactly equal to "storage" after the replacement takes
                            // the Storage path. Any other value is loaded as an image address.
                            if (largerPic.equals("storage")) {
                                FirebaseStorage storage = FirebaseStorage.getInstance();
                                StorageReference storageRef = storage.getReferenceFromUrl(storageURL);
                                // The file is named by the user id, so user "abc" maps to
                                // profilePics/abc.png.
                                StorageReference profileRef = storageRef.child("profilePics/" + id + ".png");
                                profileRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        // The download URL arrives after the database read has
                                        // already returned, so the id is checked again before the
                                        // holder is touched.
                                        if (!id.equals(viewHolder.id)) {
                                            return;
                                        }
                                        String pic = uri.toString().replace("s96", "s150");
                                        try {
                                            Glide.with(viewHolder.itemView.getContext())
                                                    .load(pic)
                                                    .override(60, 60)
                                                    .placeholder(R.drawable.icon_user_elderex)
                                                    .dontAnimate()
                                                    .into(viewHolder.circularImageView);
                                        } catch (Exception e) {
                                            // A Glide error here is only logged, and the image
                                            // view is left as it is.
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                Glide.with(viewHolder.itemView.getContext())
                                        .load(largerPic)
                                        .override(60, 60)
                                        .placeholder(R.drawable.icon_user_elderex)
                                        .dontAnimate()
                                        .into(viewHolder.circularImageView);
                            }

                        } catch (Exception e) {
                            // Any exception in the purl branch is logged and the bundled default
                            // icon is shown instead, sized 150 by 150.
                            e.printStackTrace();
                            Glide.with(viewHolder.itemView.getContext())
                                    .load(R.drawable.icon_user_elderex)
                                    .override(150, 150)
                                    .placeholder(R.drawable.icon_user_elderex)
                                    .dontAnimate()
                                    .into(viewHolder.circularImageView);
                        }
                    } else {
                        // Without a purl the bundled default icon is shown.
                        Glide.with(viewHolder.itemView.getContext())
                                .load(R.drawable.icon_user_elderex)
                                .override(150, 150)
                                .placeholder(R.drawable.icon_user_elderex)
                                .dontAnimate()
                                .into(viewHolder.circularImageView);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void unbindView(ViewHolder holder) {
        // Glide.clear cancels a load still in flight, so a late image cannot land in the reused
        // view. Any error from clearing the image is swallowed so unbinding always completes.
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
    public LikedUsersItem withIsDraggable(boolean draggable) {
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

            // Each holder reads the signed-in user's uuid from the session once, when it is
            // created.
            UserSessionManager sessionManager = new UserSessionManager(itemView.getContext());
            uuid = sessionManager.getUserDetails().get("uuid");

            name = (TextView) view.findViewById(R.id.material_drawer_name);
            description = (TextView) view.findViewById(R.id.material_drawer_description);
            circularImageView = (CircularImageView) view.findViewById(R.id.photo);
        }
    }
}
