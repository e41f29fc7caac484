/*
 * Builds one swipeable row of a FastAdapter list. The builder methods fill the public fields, and
 * bindView copies them into a recycled ViewHolder and attaches Firebase listeners and click
 * handlers. unbindView then resets the holder and detaches the two persistent listeners that
 * bindView stored on it. A like or unlike first reads the user's per-item like marker once, and
 * only then lets onStarClicked run a transaction on the shared counter, so the counter moves only
 * when the marker changes state. The favorite state lives in a local FavoritesDBHelper keyed by
 * id, while swipedDirection and swipedAction are set from outside and drawn by bindView as an
 * overlay with an undo action.
 */
package com.elderex.shayaribazar.recylers;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.like.LikeButton;
import com.like.OnLikeListener;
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
import com.elderex.shayaribazar.entities.ReportedEntity;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.FavoritesDBHelper;
import com.elderex.shayaribazar.managers.UserSessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * One list row for a elderex. It can be swiped but never dragged. The like counter, the user's
 * like marker and the submitter profile come from Firebase, while the favorite state comes from
 * the local FavoritesDBHelper.
 */
public class NewSwipeableItem extends AbstractItem<NewSwipeableItem, NewSwipeableItem.ViewHolder> implements ISwipeable<NewSwipeableItem, IItem>, IDraggable<NewSwipeableItem, IItem>
{

    /**
     * Builders return this so calls can be chained. The id must be set before binding, because
     * bindView uses it as the key for the local favorites query, as a segment of every Firebase
     * path, and in the holder comparison made by the profile callback.
     */
    public NewSwipeableItem withId(String Id)
    {
        this.id = Id;
        return this;
    }

    /**
     * The title must not be null, since bindView calls replace on it. A stored two-character
     * sequence of backslash and n is turned into a real line break at bind time.
     */
    public NewSwipeableItem withTitle(String Title)
    {
        this.title = Title;
        return this;
    }

    /**
     * cat and subCat become path segments of the counter node and the verified node. bindView also
     * copies them into the holder, where showOptions and powerMenu read them.
     */
    public NewSwipeableItem withCat(String cat)
    {
        this.cat = cat;
        return this;
    }

    public NewSwipeableItem withSubCat(String subCat)
    {
        this.subCat = subCat;
        return this;
    }

    /**
     * When this stays null, bindView leaves the profile image hidden. Otherwise it is the key read
     * under users/ to fetch the submitter's photo URL, name and email.
     */
    public NewSwipeableItem withSubmittedBy(String Id)
    {
        this.submittedBy = Id;
        return this;
    }

    public String id;
    public String title;
    public String cat;
    public String subCat;
    public String submittedBy;

    /**
     * Rows start swipeable, and withIsSwipeable lets the caller switch this off per item.
     */
    public boolean swipeable = true;

    @Override
    public boolean isSwipeable()
    {
        return swipeable;
    }

    @Override
    public NewSwipeableItem withIsSwipeable(boolean swipeable)
    {
        this.swipeable = swipeable;
        return this;
    }

    /**
     * A value of 0 means not swiped. ItemTouchHelper.LEFT is drawn as "Rejected" on red, and any
     * other non-zero value as "Approved" on green. The value is read only in bindView, so a change
     * shows after the row is rebound.
     */
    public int swipedDirection;

    public void setSwipedDirection(int swipedDirection)
    {
        this.swipedDirection = swipedDirection;
    }

    /**
     * Copied into the holder at bind time and run by the holder's click listener on the
     * swiped-action text. Replacing it therefore needs a rebind to take effect.
     */
    private Runnable swipedAction;

    public void setSwipedAction(Runnable action)
    {
        swipedAction = action;
    }

    /**
     * Every NewSwipeableItem reports the same type id, so all rows of this kind share one view
     * pool and recycle each other's holders.
     */
    @Override
    public int getType()
    {
        return R.id.fastadapter_swipable_item_id;
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.row_elderex;
    }

    @Override
    public void bindView(final ViewHolder viewHolder, List<Object> payloads)
    {
        super.bindView(viewHolder, payloads);

        // Example: a stored title whose text is a, backslash, n, b is shown on two lines, a then
        // b.
        viewHolder.title.setText(title.replace("\\n", "\n"));
        // The counter starts at "0" and stays there if the likes node is absent, because the
        // listener below ignores null snapshots.
        viewHolder.counter.setText("0");
        viewHolder.id = this.id;
        viewHolder.cat = this.cat;
        viewHolder.subCat = this.subCat;

        // A favorite is shown only when the first row returned has exactly this id. The bind only
        // ever switches the button on, and unbindView switches it back off.
        List<FavoritesEntity> items = viewHolder.mDbHelper.readFromDatabase("id", id);
        if (items.size() > 0 && items.get(0).getID().equals(id))
        {
            viewHolder.favButton.setLiked(true);
        }

        // This is the shared counter node under prefix/elderex/cat/subCat/verified/id/likes. The
        // like handlers below pass this same reference to onStarClicked. The holder keeps this
        // listener and the one below, and unbindView removes them.
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + viewHolder.cat + "/" + viewHolder.subCat + "/verified/" + id + "/likes");
        viewHolder.likesRef = databaseReference;
        // The value listener fires once with the current value and again on every later change, so
        // the counter follows likes made from other devices while the row is bound.
        viewHolder.likesListener = databaseReference.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                if (viewHolder.counter != null && dataSnapshot.getValue() != null)
                {
                    viewHolder.counter.setText(dataSnapshot.getValue().toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        });
        // keepSynced(true) makes the Firebase client keep this node's local copy up to date even
        // when no listener is attached.
        databaseReference.keepSynced(true);

        // This is the per-user like marker under users/uuid/likes/id. The uuid comes from the
        // session details that the holder constructor read.
        final DatabaseReference databaseReferenceL = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + viewHolder.uuid + "/likes/" + id);
        viewHolder.likedRef = databaseReferenceL;
        viewHolder.likedListener = databaseReferenceL.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // A present marker turns the star on, but an absent one does not turn it off. The
                // reset to off happens in unbindView.
                if (dataSnapshot.getValue() != null)
                {
                    viewHolder.likeButton.setLiked(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        });
        databaseReferenceL.keepSynced(true);

        viewHolder.likeButton.setOnLikeListener(new OnLikeListener()
        {
            @Override
            public void liked(LikeButton likeButton)
            {
                // By the time this callback runs, the LikeButton has already switched itself on,
                // so a guest's tap is reverted here before the login prompt is shown. Login is the
                // positive button and Sign up is the negative one.
                if (!viewHolder.sessionManager.isUserLoggedIn())
                {
                    viewHolder.likeButton.setLiked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(viewHolder.itemContent.getContext());
                    builder.setTitle("You are not logged in!");
                    builder.setMessage("To use all the features like collaborating, liking elderex etc, you need to login.");
                    builder.setPositiveButton("Login", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            Intent intent = new Intent(viewHolder.itemContent.getContext(), Login.class);
                            viewHolder.itemContent.getContext().startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("Sign up", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            Intent intent = new Intent(viewHolder.itemContent.getContext(), Signup.class);
                            viewHolder.itemContent.getContext().startActivity(intent);

                        }
                    });
                    builder.show();

                } else
                {
                    // Reads the marker once. Only a missing marker leads to the increment and the
                    // write of "yes", so a like while the marker already exists leaves the counter
                    // unchanged.
                    final DatabaseReference databaseReferenceLiked = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + viewHolder.uuid + "/likes/" + id);
                    databaseReferenceLiked.addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            if (dataSnapshot.getValue() == null)
                            {
                                onStarClicked(databaseReference, 1);
                                // Writes the child id under the likes parent, which is the same
                                // node that was just read.
                                final DatabaseReference databaseReferenceLiked = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + viewHolder.uuid + "/likes/");
                                databaseReferenceLiked.child(id).setValue("yes");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError)
                        {
                        }
                    });

                }
            }

            @Override
            public void unLiked(LikeButton likeButton)
            {
                // Unliking does not check the login state. The counter is decremented and the
                // marker removed only when the marker exists, which mirrors the check in liked.
                final DatabaseReference databaseReferenceLiked = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + viewHolder.uuid + "/likes/" + id);
                databaseReferenceLiked.addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        if (dataSnapshot.getValue() != null)
                        {
                            onStarClicked(databaseReference, 0);
                            databaseReferenceLiked.removeValue();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                    }
                });
            }
        });

        viewHolder.favButton.setOnLikeListener(new OnLikeListener()
        {
            @Override
            public void liked(LikeButton likeButton)
            {
                // The local favorite record stores the id and the raw title, before any newline
                // replacement.
                FavoritesEntity favorite = new FavoritesEntity(id, title);
                viewHolder.mDbHelper.writeToDatabase(favorite);
                Toast.makeText(viewHolder.itemView.getContext(), "Added to favorites", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void unLiked(LikeButton likeButton)
            {
                // Removes the local favorite by id, the same key the bind-time query uses.
                viewHolder.mDbHelper.deleteId(id);
                Toast.makeText(viewHolder.itemView.getContext(), "Removed from favorites", Toast.LENGTH_SHORT).show();
            }
        });

        // The profile image is hidden by the holder constructor and by unbindView, and it is shown
        // again only for items that have a submitter.
        if (this.submittedBy != null)
        {
            viewHolder.profile.setVisibility(View.VISIBLE);
            final DatabaseReference databaseReference1 = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + this.submittedBy);
            databaseReference1.addListenerForSingleValueEvent(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    // A holder recycled for another item meanwhile is left alone.
                    if (!id.equals(viewHolder.id))
                    {
                        return;
                    }
                    if (dataSnapshot.getValue() != null)
                    {
                        Object ob = dataSnapshot.getValue();
                        // The profile photo URL is optional. The replace rewrites every occurrence
                        // of the substring s96 as s150, for example .../s96-c/p.jpg becomes
                        // .../s150-c/p.jpg.
                        if (((HashMap<?, ?>) ob).get("purl") != null)
                        {
                            viewHolder.submitterPURL = ((HashMap<?, ?>) ob).get("purl").toString();
                            viewHolder.submitterPURL = viewHolder.submitterPURL.replace("s96", "s150");
                            // Glide draws the image at a 30 by 30 override size, shows the header
                            // drawable until loading finishes, and skips the fade animation.
                            Glide
                                    .with(viewHolder.itemView.getContext())
                                    .load(viewHolder.submitterPURL)
                                    .override(30, 30)
                                    .placeholder(R.drawable.header)
                                    .dontAnimate()
                                    .into(viewHolder.profile);
                        }
                        // The name is what the profile click passes on to MainActivity.
                        viewHolder.submitterName = ((HashMap<?, ?>) ob).get("name").toString();
                        viewHolder.submitterEmail = ((HashMap<?, ?>) ob).get("email").toString();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError)
                {
                }
            });

            viewHolder.profile.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The s150 in the URL is rewritten to s240 for the details view. The URL is
                    // passed as null when the item had no purl or the read has not finished yet.
                    // The cast requires the row to live inside a MainActivity.
                    String photoUrl = viewHolder.submitterPURL == null ? null : viewHolder.submitterPURL.replace("s150", "s240");
                    ((MainActivity) viewHolder.itemView.getContext()).viewSubmitterDetails(photoUrl, viewHolder.submitterName);

                }
            });

        }

        // Shares the title exactly as displayed, after the newline replacement, as plain text
        // through the system chooser.
        viewHolder.share.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, viewHolder.title.getText().toString());
                sendIntent.setType("text/plain");
                viewHolder.itemView.getContext().startActivity(Intent.createChooser(sendIntent, "Share using"));
            }
        });

        // The options arrow depends on the login state at bind time, so logging in or out shows up
        // only after rows are rebound.
        if (viewHolder.sessionManager.isUserLoggedIn())
        {
            viewHolder.down.setVisibility(View.VISIBLE);
            viewHolder.down.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showOptions(viewHolder);
                }
            });
        } else
        {
            viewHolder.down.setVisibility(View.GONE);
        }

        // The swipe overlay and the normal content are shown as exact opposites, so at most one of
        // them is visible at a time.
        viewHolder.swipeResultContent.setVisibility(swipedDirection != 0 ? View.VISIBLE : View.GONE);
        viewHolder.itemContent.setVisibility(swipedDirection != 0 ? View.GONE : View.VISIBLE);

        // This local CharSequence shadows the Runnable field of the same name. The field is
        // therefore read below as this.swipedAction.
        CharSequence swipedAction = null;
        CharSequence swipedText = null;
        if (swipedDirection != 0)
        {
            swipedAction = "UNDO";
            swipedText = swipedDirection == ItemTouchHelper.LEFT ? "Rejected" : "Approved";
            viewHolder.swipeResultContent.setBackgroundColor(
                    ContextCompat.getColor(
                            viewHolder.itemView.getContext(),
                            swipedDirection == ItemTouchHelper.LEFT ? R.color.md_red_900 : R.color.md_green_900
                    ));
        }

        // When the row is not swiped, both texts are set to empty strings, so the overlay has no
        // leftover text when it is shown again.
        viewHolder.swipedAction.setText(swipedAction == null ? "" : swipedAction);
        viewHolder.swipedText.setText(swipedText == null ? "" : swipedText);
        viewHolder.swipedActionRunnable = this.swipedAction;
    }

    /**
     * The dialog is created and shown first, and its list is filled afterwards. Items are
     * dispatched by their text, not by position.
     */
    private void showOptions(final ViewHolder viewHolder)
    {
        //Inflate the dialog as custom view
        View dialoglayout = LayoutInflater.from(viewHolder.itemView.getContext()).inflate(R.layout.dialog_elderex_options, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(viewHolder.itemView.getContext());
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        String[] values;
        // Only the exact role string "Administrator" adds the "Approver details" entry. The role
        // is read once when the holder is created.
        if (viewHolder.role.equals("Administrator"))
        {
            values = new String[]{"Report", "Approver details"};
        } else
        {
            values = new String[]{"Report"};
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(viewHolder.itemView.getContext(), android.R.layout.simple_list_item_1, values);
        final ListView listView = (ListView) dialoglayout.findViewById(R.id.options_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                dialog.dismiss();
                // Any entry other than "Report" is handled as "Approver details", which is the
                // only other value the list can contain.
                if (((String) listView.getItemAtPosition(i)).equals("Report"))
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(viewHolder.itemView.getContext());
                    alertDialogBuilder
                            .setMessage("Are you sure you want to report this Elderex?");
                    alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // The date is formatted as two-digit day, short month name and
                            // four-digit year, in the device's default locale and time zone.
                            Calendar c = Calendar.getInstance();
                            SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
                            String formattedDate = df.format(c.getTime());

                            // The report records the item id, its raw title, its category path and
                            // date, and the reporter's uuid.
                            ReportedEntity reportedEntity = new ReportedEntity(id, title, viewHolder.cat, viewHolder.subCat, formattedDate, viewHolder.uuid);
                            // push() creates a new unique key for every report, so repeated
                            // reports of the same elderex are stored as separate entries.
                            FirebaseDatabase.getInstance().getReference(AppData.prefix + "/reported/").push().setValue(reportedEntity);
                            dialogInterface.dismiss();
                            Toast.makeText(viewHolder.itemView.getContext(), "Elderex reported", Toast.LENGTH_SHORT).show();

                        }
                    });
                    alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                } else
                {
                    powerMenu(viewHolder);
                }

            }
        });
    }

    /**
     * Shows the id of the bound elderex, then fills in who approved it and when, read once from
     * its verified node.
     */
    private void powerMenu(ViewHolder viewHolder)
    {
        //Inflate the dialog as custom view
        View dialoglayout = LayoutInflater.from(viewHolder.itemView.getContext()).inflate(R.layout.dialog_power_menu, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(viewHolder.itemView.getContext());
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        TextView textView = (TextView) dialoglayout.findViewById(R.id.id);
        final TextView name = (TextView) dialoglayout.findViewById(R.id.profileName);
        final TextView date = (TextView) dialoglayout.findViewById(R.id.date);
        textView.setText(viewHolder.id);

        // Reads the item's verified node once. The concatenation with "" turns a missing
        // approvedBy or approvedOn into the text "null" instead of failing.
        DatabaseReference postRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + viewHolder.cat + "/" + viewHolder.subCat + "/verified/" + id);
        postRef.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                if (dataSnapshot.getValue() != null)
                {
                    Object ob = dataSnapshot.getValue();
                    name.setText(((HashMap<?, ?>) ob).get("approvedBy") + "");
                    date.setText(((HashMap<?, ?>) ob).get("approvedOn") + "");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {

            }
        });
    }

    // direction 0 decrements the like counter, anything else increments it
    private void onStarClicked(DatabaseReference postRef, final int direction)
    {
        // Firebase may call doTransaction more than once, the first time possibly with a null
        // cached value. Returning success unchanged on null lets the client retry with the server
        // value. Example: with 5 stored, direction 1 writes 6 and direction 0 writes 4. Nothing
        // here clamps the result at zero.
        postRef.runTransaction(new Transaction.Handler()
        {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData)
            {
                Integer p = mutableData.getValue(Integer.class);
                if (p == null)
                {
                    return Transaction.success(mutableData);
                }

                if (direction == 0)
                {
                    p -= 1;
                } else
                {
                    p += 1;
                }

                mutableData.setValue(p);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot)
            {
                // The outcome is only logged; the error is null on success.
                Log.d("Trans Star", "postTransaction:onComplete:" + databaseError);
            }
        });
    }

    @Override
    public void unbindView(ViewHolder holder)
    {
        super.unbindView(holder);
        // The bind code only ever switches the star and favorite buttons on and only ever shows
        // the profile image. Everything is reset here so a recycled holder starts from the
        // defaults, and the listeners of the bind are removed.
        holder.title.setText(null);
        // Every view the bind changes is put back to its default. The listener removal needs
        // likesRef and likedRef to be set, so bindView must have run on this holder first.
        holder.counter.setText(null);
        holder.likeButton.setLiked(false);
        holder.favButton.setLiked(false);
        holder.swipedAction.setText(null);
        holder.swipedText.setText(null);
        holder.swipedActionRunnable = null;
        holder.profile.setVisibility(View.GONE);
        holder.likesRef.removeEventListener(holder.likesListener);
        holder.likedRef.removeEventListener(holder.likedListener);
    }

    /**
     * Rows are never draggable, whatever is passed to withIsDraggable.
     */
    @Override
    public boolean isDraggable()
    {
        return false;
    }

    @Override
    public NewSwipeableItem withIsDraggable(boolean draggable)
    {
        // The argument is ignored, so draggability stays fixed by isDraggable.
        return null;
    }

    //The viewHolder used for this item, reused by the RecyclerView
    protected static class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * id, cat and subCat hold the last bound item's values. The profile callback compares its
         * captured id with this id to detect that the holder was recycled.
         */
        String id;
        String cat;
        String subCat;
        TextView title;
        TextSwitcher counter;
        public Runnable swipedActionRunnable;
        View swipeResultContent;
        View itemContent;
        TextView swipedText;
        TextView swipedAction;
        LikeButton likeButton;
        LikeButton favButton;
        ImageView share;
        ImageView down;
        String uuid;
        String role;
        LinearLayout bottomLayout;
        FavoritesDBHelper mDbHelper;
        /**
         * Field initializers run after super(view) has set itemView, so the session manager
         * already exists when the constructor body reads the user details.
         */
        UserSessionManager sessionManager = new UserSessionManager(itemView.getContext());
        CircularImageView profile;
        String submitterName;
        String submitterEmail;
        String submitterPURL;
        DatabaseReference likesRef;
        DatabaseReference likedRef;
        ValueEventListener likesListener;
        ValueEventListener likedListener;

        public ViewHolder(View view)
        {
            super(view);

            // uuid and role are read once per holder. A later login or logout reaches the like
            // paths and the options menu only through newly created holders.
            HashMap<String, String> userDetails = sessionManager.getUserDetails();
            uuid = userDetails.get("uuid");
            role = userDetails.get("role");

            // Each holder opens its own FavoritesDBHelper on the row's context.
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
            // A TextSwitcher needs two child views to alternate between, and each setText animates
            // the swap between them.
            counter.addView(new TextView(itemView.getContext()));
            counter.addView(new TextView(itemView.getContext()));

            bottomLayout.setVisibility(View.VISIBLE);
            swipeResultContent = view.findViewById(R.id.swipe_result_content);
            itemContent = view.findViewById(R.id.item_content);
            swipedText = (TextView) view.findViewById(R.id.swiped_text);
            swipedAction = (TextView) view.findViewById(R.id.swiped_action);

            // The listener is attached once here but runs whichever runnable the most recent bind
            // copied in. After unbindView that runnable is null, so a tap then does nothing.
            swipedAction.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (swipedActionRunnable != null)
                    {
                        swipedActionRunnable.run();
                    }
                }
            });
        }
    }

    @Override
    public ViewHolder getViewHolder(View v)
    {
        // A new holder, with its own session read and database helper, is created only when the
        // adapter inflates a fresh row view.
        return new ViewHolder(v);
    }
}
