/*
 * Represents one entry (its text, like count and submitter) in a FastAdapter RecyclerView list,
 * and connects its row to Firebase Realtime Database, Firebase Storage, a local favorites helper
 * and Volley. bindView fills the row and attaches live listeners for the like count and for the
 * current user's like marker. It keeps those listeners on the ViewHolder so unbindView can detach
 * them, and it sets the handlers for like, favorite, share, submitter profile and the options
 * menu. Likes pass through a transaction in onStarClicked; administrators also maintain a capped
 * mostLiked list. Every database path is built from the static AppData selection, so that
 * selection must be set before rows bind.
 */
package com.elderex.shayaribazar.recylers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.marcinorlowski.fonty.Fonty;
import com.mikepenz.fastadapter.IDraggable;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.ISwipeable;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.pkmmte.view.CircularImageView;
import com.elderex.shayaribazar.Login;
import com.elderex.shayaribazar.MainActivity;
import com.elderex.shayaribazar.R;
import com.elderex.shayaribazar.Signup;
import com.elderex.shayaribazar.entities.FavoritesEntity;
import com.elderex.shayaribazar.entities.MostLikedEntity;
import com.elderex.shayaribazar.entities.ReportedEntity;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.FavoritesDBHelper;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.elderex.shayaribazar.managers.VolleySingleton;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swipe support comes from ISwipeable: the adapter records the direction in swipedDirection and
 * supplies an undo Runnable, and bindView shows either the normal content or the swipe result
 * panel. Dragging is always reported as off.
 */
public class CategorySwipeableItem extends AbstractItem<CategorySwipeableItem, CategorySwipeableItem.ViewHolder> implements ISwipeable<CategorySwipeableItem, IItem>, IDraggable<CategorySwipeableItem, IItem> {
    /**
     * Read by the swipe helper through isSwipeable. Rows start swipeable until withIsSwipeable
     * turns that off.
     */
    public boolean swipeable = true;

    public String title;
    /**
     * Holds the like count as text. It is shown first and is then overwritten by the live database
     * listener once the verified-mode listeners are attached.
     */
    public String counter;
    /**
     * The entry key. It names this entry's database node, its favorites row, its reported-map
     * entry and its mostLiked match, so it must be set before binding.
     */
    public String id;
    /**
     * Zero means the row has not been swiped. ItemTouchHelper.LEFT shows "Rejected" on red, and
     * any other nonzero value shows "Approved" on green.
     */
    public int swipedDirection;
    /**
     * User key of the author. When it is non-null, the row loads that user's profile picture and
     * notifies that user when the entry is liked.
     */
    public String submittedBy;
    /**
     * Bucket root passed to getReferenceFromUrl when a submitter's picture is kept in Firebase
     * Storage rather than at a direct URL.
     */
    private String storageURL = "gs://storage-bucket.example";
    private String[] startColors = {"#232526", "#000000"};
    private String[] endColors = {"#414345", "#434343"};


    /**
     * Set by editElderex and read by validate and the save handler. Only the most recently opened
     * edit dialog's field is held here.
     */
    private EditText elderexInput;

    /**
     * Each builder setter returns this, so an item can be built in one chained expression before
     * it is added to the adapter.
     */
    public CategorySwipeableItem withId(String Id) {
        this.id = Id;
        return this;
    }

    public CategorySwipeableItem withTitle(String Title) {
        this.title = Title;
        return this;
    }

    public CategorySwipeableItem withCounter(String counter) {
        this.counter = counter;
        return this;
    }

    public CategorySwipeableItem withSubmittedBy(String Id) {
        this.submittedBy = Id;
        return this;
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public CategorySwipeableItem withIsDraggable(boolean draggable) {
        return null;
    }

    @Override
    public boolean isSwipeable() {
        return swipeable;
    }

    @Override
    public CategorySwipeableItem withIsSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
        return this;
    }

    /**
     * Set by the swipe callback before the adapter rebinds the row. bindView reads it to choose
     * between normal and swiped content.
     */
    public void setSwipedDirection(int swipeDirection) {
        this.swipedDirection = swipeDirection;
    }

    /**
     * Copied into the holder on every bind, so the UNDO label runs the Runnable of whichever item
     * currently owns the holder.
     */
    private Runnable swipedAction;

    public void setSwipedAction(Runnable action) {
        swipedAction = action;
    }



    @Override
    public int getType() {
        // Type id that FastAdapter uses to tell this row kind apart from others in the same list
        // and to reuse holders only among matching items.
        return R.id.fastadapter_swipable_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_elderex;
    }

    @Override
    public void bindView(final ViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);
        // Stored text carries the two characters backslash and n, and they are turned into real
        // line breaks for display. For example, the stored "a\nb" becomes two lines, "a" and "b".
        viewHolder.title.setText(title.replace("\\n", "\n"));
        viewHolder.counter.setText(counter);
        viewHolder.id = this.id;
        // Likes, favorites and sharing exist only for verified entries, so no listeners are
        // attached in other modes.
        if (AppData.verificationMode.equals("verified")) {
            // A favorite exists when the helper returns a row whose id equals this id. The button
            // is only set to liked here, and unbindView resets it to unliked.
            List<FavoritesEntity> items = viewHolder.mDbHelper.readFromDatabase("id", id);
            if (items.size() > 0) {
                if (items.get(0).getID().equals(id)) {
                    viewHolder.favButton.setLiked(true);
                }
            }
            // Points at the likes count node for this entry under the current category,
            // subcategory and mode. onStarClicked later uses this same reference for the
            // transaction.
            final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + AppData.selectedCategory + "/" + AppData.selectedSubCategory + "/" + AppData.verificationMode + "/" + id + "/likes");
            //keep the listeners in the holder, unbindView removes them when the holder is recycled
            viewHolder.likesRef = databaseReference;
            // The live listener pushes each change into the TextSwitcher, which animates between
            // its two child TextViews. A missing likes value leaves the counter showing what it
            // already had.
            viewHolder.likesListener = databaseReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (viewHolder.counter != null) {
                        if (dataSnapshot.getValue() != null) {
                            viewHolder.counter.setText(dataSnapshot.getValue().toString());
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            // keepSynced keeps this node cached locally, so the count is available offline and
            // refreshes quickly when the row is rebound.
            databaseReference.keepSynced(true);
            //check if user liked the elderex by determining if its present in the Likes child
            final DatabaseReference databaseReferenceL = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + viewHolder.uuid + "/likes/" + id);
            viewHolder.likedRef = databaseReferenceL;
            // The listener only sets the button to liked. When the marker disappears, the button
            // is not cleared here; the unLiked path handles that case.
            viewHolder.likedListener = databaseReferenceL.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        //some value is present for that id. Hence the elderex was liked by the user
                        viewHolder.likeButton.setLiked(true);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            databaseReferenceL.keepSynced(true);
            // Tapping the like button flips its visual state before this listener runs. The
            // handler then checks the login state and the stored marker before it counts the like.
            viewHolder.likeButton.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    // A logged-out user is shown the login dialog instead, and the button is reset
                    // so no unrecorded like stays visible.
                    if (viewHolder.sessionManager.isUserLoggedIn()) {
                        //only if the user is logged in then we will check for the available value
                        final DatabaseReference databaseReferenceLiked = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + viewHolder.uuid + "/likes/" + id);
                        // The single read guards against counting twice. The transaction and the
                        // side writes happen only when no marker exists yet for this user and
                        // entry.
                        databaseReferenceLiked.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() == null) {
                                    // Passing 1 makes onStarClicked increment the likes node and
                                    // add the user under likedUsers.
                                    onStarClicked(databaseReference, 1, viewHolder.uuid);
                                    //time to update the user profile. to prevent multiple liking add the id to the user's likes child
                                    final DatabaseReference databaseReferenceLiked = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + viewHolder.uuid + "/likes/");
                                    // Writing the marker is what makes a later tap skip the
                                    // increment. The live likedListener above also picks it up.
                                    databaseReferenceLiked.child(id).setValue("yes");
                                    //now let's add this activity to the activities child
                                    DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
                                    Calendar calobj = Calendar.getInstance();
                                    String date = df.format(calobj.getTime());
                                    DatabaseReference databaseReferenceActivity = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/activities");
                                    // Each activity gets a new push key, and its five fields are
                                    // written as separate child values under that key. The entry
                                    // is therefore filled in by five writes rather than one object
                                    // write.
                                    String push = databaseReferenceActivity.push().getKey();
                                    databaseReferenceActivity.child(push).child("uuid").setValue(viewHolder.uuid);
                                    databaseReferenceActivity.child(push).child("category").setValue("liked");
                                    databaseReferenceActivity.child(push).child("time").setValue(date);
                                    databaseReferenceActivity.child(push).child("name").setValue(viewHolder.name);
                                    databaseReferenceActivity.child(push).child("id").setValue(id);

                                    // Only entries with a recorded submitter produce a
                                    // notification, and the notification goes to the submitter's
                                    // stored token.
                                    if (submittedBy != null) {
                                        //time to send a notification to the submitter of the elderex
                                        notifyUser(submittedBy, viewHolder.itemView.getContext());
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                        // For administrators, the mostLiked update runs whether or not the single
                        // read above finds the like new. It uses the count currently shown plus
                        // one as the new total.
                        if (viewHolder.role.equals("Administrator")) {
                            //add this elderex to our most liked child!
                            final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/home/mostLiked");
                            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Values are read as maps, and the id field is compared with
                                    // this entry. If a match is found, only its likes field is
                                    // rewritten and the whole procedure stops there.
                                    for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                                        if (id.equals(((HashMap) childDataSnapshot.getValue()).get("id"))) {
                                            //this elderex is already in the most liked child, only its likes change
                                            databaseReference.child(childDataSnapshot.getKey()).child("likes").setValue(Integer.parseInt(((TextView) viewHolder.counter.getCurrentView()).getText().toString()) + 1);
                                            return;
                                        }
                                    }
                                    // An absent node gives a null value. That case jumps to the
                                    // else branch at the end, which seeds the list with this
                                    // entry.
                                    if (dataSnapshot.getValue() != null) {
                                        //our most liked elderex child is not empty
                                        if (dataSnapshot.getChildrenCount() < 10) {
                                            //check if the number of elderex in the most liked child is less than 10. As it is we must not remove any stored elderex
                                            //now we need this elderex's data
                                            MostLikedEntity mostLikedEntity = new MostLikedEntity(id, title, Integer.parseInt(((TextView) viewHolder.counter.getCurrentView()).getText().toString()) + 1, AppData.selectedCategory, AppData.selectedSubCategory);
                                            //and write that data
                                            databaseReference.push().setValue(mostLikedEntity);
                                        } else {
                                            //look for stored entries with more likes than this one
                                            Query query = databaseReference.orderByChild("likes").startAt(Integer.parseInt(((TextView) viewHolder.counter.getCurrentView()).getText().toString()) + 1);
                                            query.addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    //if the snapshot has data this means there are objects with more likes
                                                    if (dataSnapshot.getValue() != null) {
                                                        //now fetch the objects with at most this many likes
                                                        final Query query = databaseReference.orderByChild("likes").endAt(Integer.parseInt(((TextView) viewHolder.counter.getCurrentView()).getText().toString()));
                                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                //run all children and save their id's and likes in a map
                                                                Map<String, Integer> integerMap = new HashMap<>();
                                                                for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                                                                    String childKey = childDataSnapshot.getKey();
                                                                    Object ob = childDataSnapshot.getValue();
                                                                    // Firebase returns numbers as Long. Going through
                                                                    // toString and parseInt turns them into int for the
                                                                    // map.
                                                                    int likes = Integer.parseInt(((Long) ((HashMap) ob).get("likes")).toString());
                                                                    integerMap.put(childKey, likes);
                                                                }
                                                                //now find the smallest value in this list
                                                                List<Integer> integers = new ArrayList<Integer>(integerMap.values());
                                                                // If no stored entry is at or below the displayed
                                                                // count, the map is empty and nothing is replaced.
                                                                if (integers.size() > 0) {
                                                                    int min = Collections.min(integers);

                                                                    //fetch the key for the smallest value
                                                                    Object key = getKeyFromValue(integerMap, min);
                                                                    //now lets update the entire thing
                                                                    MostLikedEntity mostLikedEntity = new MostLikedEntity(id, title, Integer.parseInt(((TextView) viewHolder.counter.getCurrentView()).getText().toString()), AppData.selectedCategory, AppData.selectedSubCategory);
                                                                    databaseReference.child(key.toString()).setValue(mostLikedEntity);
                                                                    if (submittedBy != null) {
                                                                        // The author key is added as an extra child after
                                                                        // the entity write, so the entity's own fields and
                                                                        // submittedBy end up in the same node.
                                                                        databaseReference.child(key.toString()).child("submittedBy").setValue(submittedBy);
                                                                    }
                                                                }

                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {

                                                            }
                                                        });

                                                    } else {
                                                        //null was returned. Now we need to replace an entry with the new one
                                                        final Map<String, Integer> integerMap = new HashMap<>();
                                                        Query query = databaseReference.orderByChild("likes");
                                                        // integerMap is declared final outside the callback
                                                        // so the anonymous listener can fill it. It is local
                                                        // to this one query, so repeated taps do not share
                                                        // it.
                                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                                                                    String childKey = childDataSnapshot.getKey();
                                                                    Object ob = childDataSnapshot.getValue();
                                                                    int likes = Integer.parseInt(((Long) ((HashMap) ob).get("likes")).toString());
                                                                    integerMap.put(childKey, likes);
                                                                }
                                                                //now find the smallest value in this list
                                                                List<Integer> integers = new ArrayList<Integer>(integerMap.values());
                                                                if (integers.size() > 0) {
                                                                    int min = Collections.min(integers);

                                                                    //fetch the key for the smallest value
                                                                    Object key = getKeyFromValue(integerMap, min);
                                                                    //now lets update the entire thing
                                                                    MostLikedEntity mostLikedEntity = new MostLikedEntity(id, title, Integer.parseInt(((TextView) viewHolder.counter.getCurrentView()).getText().toString()), AppData.selectedCategory, AppData.selectedSubCategory);
                                                                    databaseReference.child(key.toString()).setValue(mostLikedEntity);
                                                                }

                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {

                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                        }
                                    } else {
                                        //since our most liked child was empty, we will not check for the number of likes but instead add the elderex
                                        //with its current count plus this like
                                        MostLikedEntity mostLikedEntity = new MostLikedEntity(id, title, Integer.parseInt(((TextView) viewHolder.counter.getCurrentView()).getText().toString()) + 1, AppData.selectedCategory, AppData.selectedSubCategory);
                                        //and write that data
                                        databaseReference.push().setValue(mostLikedEntity);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                            // keepSynced is called after the read has been registered, so this
                            // node is kept cached for later administrator likes.
                            databaseReference.keepSynced(true);
                        }
                    } else {
                        viewHolder.likeButton.setLiked(false);
                        // The dialog uses the item content's context, which is also used to start
                        // Login or Signup. That context must be able to start activities.
                        AlertDialog.Builder builder = new AlertDialog.Builder(viewHolder.itemContent.getContext());
                        builder.setTitle("You are not logged in!");
                        builder.setMessage("To use all the features like collaborating, liking elderex etc, you need to login.");
                        builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent(viewHolder.itemContent.getContext(), Login.class);
                                viewHolder.itemContent.getContext().startActivity(intent);
                            }
                        });
                        builder.setNegativeButton("Sign up", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent(viewHolder.itemContent.getContext(), Signup.class);
                                viewHolder.itemContent.getContext().startActivity(intent);
                            }
                        });
                        builder.show();
                    }
                }

                @Override
                public void unLiked(LikeButton likeButton) {

                    final DatabaseReference databaseReferenceLiked = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + viewHolder.uuid + "/likes/" + id);
                    databaseReferenceLiked.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                //some value is present for that id. Hence the elderex was liked by the user
                                onStarClicked(databaseReference, 0, viewHolder.uuid);
                                databaseReferenceLiked.removeValue();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            });
            // Favorites are kept only through mDbHelper, with no database write. The button state
            // is restored in bindView from readFromDatabase.
            viewHolder.favButton.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    //favorites button clicked
                    FavoritesEntity favorite = new FavoritesEntity(id, title);
                    viewHolder.mDbHelper.writeToDatabase(favorite);
                    Toast.makeText(viewHolder.itemView.getContext(), "Added to favorites", Toast.LENGTH_SHORT).show();

                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    viewHolder.mDbHelper.deleteId(id);
                    Toast.makeText(viewHolder.itemView.getContext(), "Removed from favorites", Toast.LENGTH_SHORT).show();
                }
            });
            viewHolder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The share text is taken from the displayed TextView, so it carries real line
                    // breaks rather than the stored backslash sequences, and an app suffix and
                    // link are appended.
                    String shareString = viewHolder.title.getText().toString() + "\n\n-Elderex Bazar\n" + AppData.sURL;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                    sendIntent.setType("text/plain");
                    viewHolder.itemView.getContext().startActivity(Intent.createChooser(sendIntent, "Share using"));
                }
            });
        }
        // Submitter details are shown in any mode, but in unverified mode the like, favorite,
        // share and counter views are hidden because their listeners were never attached.
        if (submittedBy != null) {
            //we have a submitter as well. First set the views to visible
            viewHolder.profile.setVisibility(View.VISIBLE);
            viewHolder.bottomLayout.setVisibility(View.VISIBLE);
            if (AppData.verificationMode.equals("unverified")) {
                //the verification mode is unverified, let's hide the likes counter
                viewHolder.share.setVisibility(View.GONE);
                viewHolder.likeButton.setVisibility(View.GONE);
                viewHolder.counter.setVisibility(View.GONE);
                viewHolder.favButton.setVisibility(View.GONE);
            }
            final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + submittedBy);
            // The user record is read once per bind. The callback first checks that the holder
            // still shows this entry, because a recycled holder may already belong to another
            // item.
            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!id.equals(viewHolder.id)) {
                        //the holder now shows another elderex
                        return;
                    }
                    if (dataSnapshot.getValue() != null) {
                        //if the value is there for that user
                        HashMap<String, Object> objectMap = (HashMap<String, Object>) dataSnapshot.getValue();
                        try {
                            //get the things that are required
                            viewHolder.submitterName = objectMap.get("name").toString();
                            viewHolder.submitterPURL = objectMap.get("purl").toString();
                            viewHolder.submitterEmail = objectMap.get("email").toString();
                            // The URL text is rewritten by replacing the substring "s96" with
                            // "s150" before it is used. URLs without that substring pass through
                            // unchanged.
                            viewHolder.submitterPURL = viewHolder.submitterPURL.replace("s96", "s150");
                            // The literal value "storage" means the picture was uploaded to this
                            // app's bucket, so its download URL must be fetched first, by the
                            // submitter key.
                            if (viewHolder.submitterPURL.equals("storage")) {
                                FirebaseStorage storage = FirebaseStorage.getInstance();
                                StorageReference storageRef = storage.getReferenceFromUrl(storageURL);
                                //the profile picture is stored under the submitter's id
                                storageRef.child("profilePics/" + submittedBy + ".png").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        // The download finishes asynchronously, so the same
                                        // recycled-holder check is repeated before Glide writes
                                        // into the shared image view.
                                        if (!id.equals(viewHolder.id)) {
                                            return;
                                        }
                                        try {
                                            viewHolder.submitterPURL = uri.toString();
                                            // The view is loaded at 30 by 30 without animation,
                                            // with a placeholder drawable while the load runs.
                                            // unbindView clears the load when the holder is
                                            // recycled.
                                            Glide.with(viewHolder.itemView.getContext()).load(uri.toString()).override(30, 30).dontAnimate().placeholder(R.drawable.icon_user_elderex).into(viewHolder.profile);
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                });
                            } else {
                                viewHolder.submitterPURL = viewHolder.submitterPURL.replace("s96", "s150");
                                Glide.with(viewHolder.itemView.getContext()).load(viewHolder.submitterPURL).override(30, 30).dontAnimate().placeholder(R.drawable.icon_user_elderex).into(viewHolder.profile);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // A tap passes the profile URL, with "s150" replaced by "s240", and the name to
            // MainActivity. If the context is not a MainActivity, or the URL has not loaded yet,
            // the exception path shows a toast with the name instead.
            viewHolder.profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String photoUrl = viewHolder.submitterPURL.replace("s150", "s240");
                        ((MainActivity) viewHolder.itemView.getContext()).viewSubmitterDetails(photoUrl, viewHolder.submitterName);

                    } catch (Exception e) {
                        Toast.makeText(viewHolder.itemView.getContext(), "Submitted by, " + viewHolder.submitterName, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        }

        // The options arrow appears only for logged-in users. Verified entries get the options
        // menu, while entries in other modes go straight to the edit dialog.
        if (viewHolder.sessionManager.isUserLoggedIn()) {
            viewHolder.down.setVisibility(View.VISIBLE);
            viewHolder.down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //only if the user is logged in
                    if (AppData.verificationMode.equals("verified")) {
                        showOptions(viewHolder);
                    } else {
                        editElderex(viewHolder);
                    }
                }
            });
        } else {
            viewHolder.down.setVisibility(View.GONE);
        }

        // Exactly one of the two panels is visible. A swiped row hides its content and shows the
        // result label with UNDO.
        viewHolder.swipeResultContent.setVisibility(swipedDirection != 0 ? View.VISIBLE : View.GONE);
        viewHolder.itemContent.setVisibility(swipedDirection != 0 ? View.GONE : View.VISIBLE);
        CharSequence swipedAction = null;
        CharSequence swipedText = null;
        if (swipedDirection != 0) {
            swipedAction = "UNDO";
            swipedText = swipedDirection == ItemTouchHelper.LEFT ? "Rejected" : "Approved";
            // The colour is chosen with the same test as the label text, so "Rejected" is always
            // shown on red and "Approved" on green.
            viewHolder.swipeResultContent.setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.getContext(), swipedDirection == ItemTouchHelper.LEFT ? R.color.md_red_900 : R.color.md_green_900));
        }
        viewHolder.swipedAction.setText(swipedAction == null ? "" : swipedAction);
        viewHolder.swipedText.setText(swipedText == null ? "" : swipedText);
        // Refreshed on every bind. A null action leaves UNDO doing nothing because the click
        // listener checks for null.
        viewHolder.swipedActionRunnable = this.swipedAction;
    }

    /**
     * A holder belongs to one row view but serves many items over time. Item-specific state such
     * as id, listeners and submitter details is therefore rewritten on every bind and cleared in
     * unbindView.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        FavoritesDBHelper mDbHelper;
        String id;
        TextView title;
        public Runnable swipedActionRunnable;
        /**
         * A TextSwitcher needs exactly two child views for setText to animate between them, which
         * is why the constructor adds two TextViews.
         */
        TextSwitcher counter;
        LikeButton likeButton, favButton;
        ImageView share;
        ImageView down;
        LinearLayout bottomLayout;

        CircularImageView profile;
        String submitterPURL;
        String submitterName;
        String submitterEmail;
        /**
         * Field initializers run after super(view) has set itemView, so itemView's context is
         * available here and in the constructor body.
         */
        UserSessionManager sessionManager = new UserSessionManager(itemView.getContext());
        String uuid;
        String role;
        String name;
        DatabaseReference likesRef, likedRef;
        ValueEventListener likesListener, likedListener;

        View swipeResultContent;
        View itemContent;
        TextView swipedText;
        TextView swipedAction;

        public ViewHolder(View view) {
            super(view);
            // The user details are read once when the holder is created. A login, logout or role
            // change is seen only by holders created afterwards.
            HashMap<String, String> user = sessionManager.getUserDetails();
            uuid = user.get("uuid");
            role = user.get("role");
            name = user.get("name");
            mDbHelper = new FavoritesDBHelper(itemView.getContext());
            title = (TextView) itemView.findViewById(R.id.title);
            counter = (TextSwitcher) itemView.findViewById(R.id.counter);
            likeButton = (LikeButton) itemView.findViewById(R.id.star_button);
            favButton = (LikeButton) itemView.findViewById(R.id.fav_button);
            share = (ImageView) itemView.findViewById(R.id.share);
            down = (ImageView) itemView.findViewById(R.id.down);
            bottomLayout = (LinearLayout) itemView.findViewById(R.id.bottomLayout);

            profile = (CircularImageView) itemView.findViewById(R.id.circularImageView);
            profile.setVisibility(View.GONE);
            counter.setInAnimation(itemView.getContext(), R.anim.slide_in_right);
            counter.setOutAnimation(itemView.getContext(), R.anim.slide_out_left);
            // The two children are added after the animations are set, so the first setText call
            // already has a view to switch to.
            counter.addView(new TextView(itemView.getContext()));
            counter.addView(new TextView(itemView.getContext()));
            // The initial visibility depends on the mode when the holder is built. bindView later
            // makes the layout visible again for items that have a submitter.
            if (AppData.verificationMode.equals("unverified")) {
                bottomLayout.setVisibility(View.GONE);
            } else {
                bottomLayout.setVisibility(View.VISIBLE);
            }

            swipeResultContent = view.findViewById(R.id.swipe_result_content);
            itemContent = view.findViewById(R.id.item_content);
            swipedText = (TextView) view.findViewById(R.id.swiped_text);
            swipedAction = (TextView) view.findViewById(R.id.swiped_action);
            // The click goes through the holder field rather than a captured Runnable, so a
            // recycled holder runs the current item's undo action.
            swipedAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (swipedActionRunnable != null) {
                        swipedActionRunnable.run();
                    }
                }
            });
        }
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        // FastAdapter calls this when it needs a new holder for this layout. All view lookups
        // happen once, in the constructor.
        return new ViewHolder(v);
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.title.setText(null);
        holder.likeButton.setLiked(false);
        holder.favButton.setLiked(false);
        holder.counter.setText(null);

        holder.swipedAction.setText(null);
        holder.swipedText.setText(null);
        holder.swipedActionRunnable = null;
        holder.profile.setVisibility(View.GONE);
        // Both listener pairs are attached together in the verified branch of bindView, so this
        // single check is used to decide whether to remove both.
        if (holder.likesListener != null) {
            holder.likesRef.removeEventListener(holder.likesListener);
            holder.likedRef.removeEventListener(holder.likedListener);
        }
        try {
            // Clearing Glide cancels any pending profile load for this view. Exceptions are
            // swallowed so recycling always finishes.
            Glide.clear(holder.profile);
            holder.profile.setImageDrawable(null);
        } catch (Exception e) {

        }
    }

    private void notifyUser(String submittedByUser, final Context context) {
        // The submitter's fcm node holds a token. The value "out" is skipped, so no request is
        // sent for that user.
        final DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + submittedByUser + "/fcm");
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    if (!(dataSnapshot.getValue().toString()).equals("out")) {
                        //make the request to the serverURL
                        String notiURL = AppData.NotiURL + dataSnapshot.getValue().toString() + "&title=Your elderex has been liked by someone&body=Tap to view";
                        //call the method to send the notification
                        sendNotification(notiURL, context);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        dbRef.keepSynced(true);
    }

    private void sendNotification(String url, Context context) {
        // A fire-and-forget GET request: the response and any error are ignored, and the shared
        // VolleySingleton queue runs it.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Scans every key and returns the first one whose value equals the boxed int. It returns null
     * when no value matches; with duplicate values, the key returned depends on HashMap order.
     */
    public static Object getKeyFromValue(Map hm, int value) {
        for (Object o : hm.keySet()) {
            if (hm.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Builds a list dialog whose items depend on role. Administrators get Report, Approver details
     * and Edit; everyone else gets Report only.
     */
    private void showOptions(final ViewHolder viewHolder) {

        LayoutInflater li = LayoutInflater.from(viewHolder.itemView.getContext());
        View dialoglayout = li.inflate(R.layout.dialog_elderex_options, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                viewHolder.itemView.getContext());
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        //here we are adding the options based on the type of user logged in
        //now first build the options
        String[] values;
        if (viewHolder.role.equals("Administrator")) {
            values = new String[]{"Report", "Approver details", "Edit"};
        } else {
            values = new String[]{"Report"};
        }
        ArrayAdapter adapter = new ArrayAdapter<>(viewHolder.itemView.getContext(),
                android.R.layout.simple_list_item_1, values);
        final ListView listView = (ListView) dialoglayout.findViewById(R.id.options_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The options dialog closes before the chosen action opens its own dialog, so the
                // two dialogs never stack.
                dialog.dismiss();
                //get the clicked item
                String itemValue = (String) listView.getItemAtPosition(i);
                if (itemValue.equals("Report")) {
                    //check if the report option has been used for this elderex earlier. If yes, show a toast saying the user has already reported this elderex
                    //else show the report dialog
                    if (checkReported(viewHolder, id)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(viewHolder.itemView.getContext());
                        alertDialogBuilder.setMessage("Are you sure you want to report this Elderex?");
                        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //first of all add the reported elderex to the reported child
                                //get the time
                                Calendar c = Calendar.getInstance();
                                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
                                String formattedDate = df.format(c.getTime());
                                // The report records the entry, category, subcategory, date and
                                // reporting user, and it is pushed under reported with a new key.
                                ReportedEntity reportedEntity = new ReportedEntity(id, title, AppData.selectedCategory, AppData.selectedSubCategory, formattedDate, viewHolder.uuid);
                                DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/reported/");
                                dbRef.push().setValue(reportedEntity);
                                //now lets add this activity to the activities child
                                DateFormat df1 = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
                                Calendar calobj = Calendar.getInstance();
                                String date = df1.format(calobj.getTime());
                                DatabaseReference databaseReferenceActivity = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/activities");
                                String push = databaseReferenceActivity.push().getKey();
                                databaseReferenceActivity.child(push).child("uuid").setValue(viewHolder.uuid);
                                databaseReferenceActivity.child(push).child("category").setValue("reported");
                                databaseReferenceActivity.child(push).child("time").setValue(date);
                                databaseReferenceActivity.child(push).child("name").setValue(viewHolder.name);
                                databaseReferenceActivity.child(push).child("id").setValue(id);
                                dialogInterface.dismiss();
                                Toast.makeText(viewHolder.itemView.getContext(), "Elderex reported", Toast.LENGTH_SHORT).show();
                                // The id is recorded locally only after the database writes have
                                // been issued. That local record is what blocks a second report
                                // from this device session.
                                updateReported(viewHolder, id);
                            }
                        });
                        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        Toast.makeText(viewHolder.itemView.getContext(), "You have already reported this Elderex", Toast.LENGTH_SHORT).show();
                    }
                } else if (itemValue.equals("Approver details")) {
                    powerMenu(viewHolder);
                } else if (itemValue.equals("Edit")) {
                    //open the add elderex with the previous value
                    editElderex(viewHolder);
                }
            }
        });
    }

    /**
     * Reads the reported ids as a JSON map stored in the session under "listss". A missing or
     * empty record counts as not reported, so the method returns true.
     */
    private boolean checkReported(ViewHolder viewHolder, String key) {
        //fetch the string in the session from the reported entry
        String storedHashMapString = viewHolder.sessionManager.getUserDetails().get("listss");
        //now converting String to map
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        Gson gson = new Gson();
        // Gson returns null for a null or empty string, and that case is handled the same as an
        // empty map.
        HashMap<String, String> listHashMap = gson.fromJson(storedHashMapString, type);
        if (listHashMap != null) {
            if (!listHashMap.containsKey(key)) {
                //the key does not contain this id. Hence this elderex was not yet reported by this user
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Adds the id with the value "yes" to the JSON map, creating the map if none is stored. The
     * result goes back to the session manager through createUserLoginSession with 0.
     */
    private void updateReported(ViewHolder viewHolder, String id) {
        //fetch the string in the session from the reported entry
        String storedHashMapString = viewHolder.sessionManager.getUserDetails().get("listss");
        //now converting String to map
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        Gson gson = new Gson();
        HashMap<String, String> listHashMap = gson.fromJson(storedHashMapString, type);
        if (listHashMap == null) {
            listHashMap = new HashMap<>();
        }
        //lets add id to this list if it does not contain id
        if (!listHashMap.containsKey(id)) {
            listHashMap.put(id, "yes");
        }
        //lets save it back to preferences
        String hashMapString = gson.toJson(listHashMap);
        //update the session
        viewHolder.sessionManager.createUserLoginSession(0, hashMapString);
    }

    /**
     * Public so the down arrow can reach it. It shows the stored text with its backslash-n
     * sequences turned into line breaks, and on save it writes the text back with line breaks as
     * <br />.
     */
    public void editElderex(final ViewHolder viewHolder) {

        LayoutInflater li = LayoutInflater.from(viewHolder.itemView.getContext());
        View dialoglayout = li.inflate(R.layout.dialog_add_elderex, null);

        Fonty.setFonts((ViewGroup) dialoglayout);

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                viewHolder.itemView.getContext());
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        elderexInput = (EditText) dialoglayout.findViewById(R.id.input_name_login);
        // The regex matches a literal backslash followed by n, so the stored "a\nb" appears in the
        // edit box as two lines.
        elderexInput.setText(title.replaceAll("\\\\n", "\n"));
        Button saveButton = (Button) dialoglayout.findViewById(R.id.saveButton);

        TextView categoryText = (TextView) dialoglayout.findViewById(R.id.category);
        categoryText.setText("Category: " + AppData.selectedCategory);
        TextView subCategoryText = (TextView) dialoglayout.findViewById(R.id.subCategory);
        subCategoryText.setText("Sub category: " + AppData.selectedSubCategory);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validate reads elderexInput, which this method has just assigned, so the check
                // applies to this dialog's text.
                if (validate()) {
                    dialog.dismiss();
                    //update the shayaribazar database
                    final DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + AppData.selectedCategory + "/" + AppData.selectedSubCategory + "/" + AppData.verificationMode);
                    // Only the title child is updated. The regex here matches real newline
                    // characters, so "a" and "b" on two lines are saved as "a<br />b".
                    dbRef.child(id).child("title").setValue(elderexInput.getText().toString().replaceAll("\\n", "<br />"));
                    dbRef.keepSynced(true);
                    Toast.makeText(viewHolder.itemView.getContext(), "Elderex edited", Toast.LENGTH_SHORT).show();
                    // The holder shows the raw edited text at once, without waiting for the
                    // database to deliver the change.
                    viewHolder.title.setText(elderexInput.getText().toString());
                    // AppData.editedTitles is created lazily and maps ids to the saved text, so
                    // other screens can find edits made in this session.
                    if (AppData.editedTitles == null) {
                        AppData.editedTitles = new HashMap<>();
                    }
                    AppData.editedTitles.put(id, elderexInput.getText().toString().replaceAll("\\n", "<br />"));
                }
            }
        });
    }

    /**
     * Accepts lengths from 40 to 250 inclusive. Shorter or longer text sets an error on the field
     * and returns false.
     */
    private boolean validate() {
        boolean valid = true;
        if (elderexInput.getText().toString().isEmpty()) {
            elderexInput.setError("Enter a valid elderex");
            valid = false;
        } else if (elderexInput.getText().toString().length() < 40) {
            elderexInput.setError("Enter a valid elderex (atleast 40 characters");
            valid = false;
        } else if (elderexInput.getText().toString().length() > 250) {
            // The count to remove is the length minus 250. For example, 260 characters asks for 10
            // to be removed.
            elderexInput.setError("The length should not exceed 250 characters. Please remove the remaining " + (elderexInput.getText().toString().length() - 250) + " characters");
            valid = false;
        } else if (elderexInput.getText().toString().length() >= 40) {
            // Reached only when the length is between 40 and 250, where any earlier error is
            // cleared.
            elderexInput.setError(null);
        }

        return valid;
    }

    /**
     * Shows the entry id and then fills the approver fields asynchronously from the verified node,
     * whatever the current mode is.
     */
    private void powerMenu(ViewHolder viewHolder) {

        LayoutInflater li = LayoutInflater.from(viewHolder.itemView.getContext());
        View dialoglayout = li.inflate(R.layout.dialog_power_menu, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                viewHolder.itemView.getContext());
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        TextView textView = (TextView) dialoglayout.findViewById(R.id.id);
        final TextView name = (TextView) dialoglayout.findViewById(R.id.profileName);
        final TextView date = (TextView) dialoglayout.findViewById(R.id.date);
        textView.setText(viewHolder.id);
        DatabaseReference postRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + AppData.selectedCategory + "/" + AppData.selectedSubCategory + "/" + "verified/" + viewHolder.id);
        postRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    Object ob = dataSnapshot.getValue();
                    // The empty-string concatenation turns a missing field into the text "null"
                    // instead of throwing.
                    name.setText("" + ((HashMap) ob).get("approvedBy"));
                    date.setText("" + ((HashMap) ob).get("approvedOn"));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Adds or removes one like atomically. Passing i as 0 decrements and any other value
     * increments, and the same call also writes or deletes this user under likedUsers.
     */
    private void onStarClicked(DatabaseReference postRef, final int i, final String uuid) {
        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer p = mutableData.getValue(Integer.class);
                // Firebase may first run the handler with a local null value. Returning it
                // unchanged lets the server value be retried, and a node that really has no value
                // is never created here.
                if (p == null) {
                    return Transaction.success(mutableData);
                }
                //also make changes in the liked users
                final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + AppData.selectedCategory + "/" + AppData.selectedSubCategory + "/" + AppData.verificationMode + "/" + id + "/likedUsers");
                if (i == 0) {
                    p = (p - 1);
                    //lets remove the entry from the liked users
                    databaseReference.child(uuid).removeValue();
                } else {
                    p += 1;
                    //lets add the entry to the liked users
                    databaseReference.child(uuid).setValue("yes");
                }
                // Set value and report transaction success
                mutableData.setValue(p);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // Transaction completed
                Log.d("Trans Star", "postTransaction:onComplete:" + databaseError);
            }
        });
    }
}
