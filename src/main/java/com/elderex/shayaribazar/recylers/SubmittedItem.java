/*
 * Shows one submitted elderex as a FastAdapter row that is neither swipeable nor draggable.
 * bindView fills the date and category at once, then builds a database path from the "Category,
 * Subcategory" string, the status and the id, and reads it once. If the node exists, its title is
 * shown, and for any status but unverified the like count is shown too. If the node is missing, a
 * second read under deleted chooses between "Rejected" with the title and a removed message. Each
 * callback first checks that the holder still carries this item's id.
 */
package com.elderex.shayaribazar.recylers;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mikepenz.fastadapter.IDraggable;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.ISwipeable;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.elderex.shayaribazar.R;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.UserSessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubmittedItem extends AbstractItem<SubmittedItem, SubmittedItem.ViewHolder> implements ISwipeable<SubmittedItem, IItem>, IDraggable<SubmittedItem, IItem> {

    public String id;
    public String title;
    public String date;
    public String status;
    public String category;
    /**
     * Set to the likedUsers child of the item's node once a read succeeds for a non-unverified
     * status, and null until then.
     */
    public DatabaseReference urlLikes;
    /**
     * Each with… setter stores one value and returns this for chaining. title has no setter and is
     * filled from the database read in bindView.
     */
    public SubmittedItem withStatus(String status) {
        this.status = status;
        return this;
    }

    public SubmittedItem withId(String Id) {
        this.id = Id;
        return this;
    }

    public SubmittedItem withDate(String date) {
        this.date = date;
        return this;
    }

    public SubmittedItem withCat(String category) {
        this.category = category;
        return this;
    }

    @Override
    public boolean isSwipeable() {
        // Always false, so withIsSwipeable keeps no state and just returns this.
        return false;
    }

    @Override
    public SubmittedItem withIsSwipeable(boolean swipeable) {
        return this;
    }

    @Override
    public int getType() {
        return R.id.fastadapter_swipable_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_elderex_submited;
    }

    /**
     * status, category and id must be non-null, because status and id are compared with equals and
     * category is split.
     */
    @Override
    public void bindView(final ViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);
        viewHolder.id = id;
        viewHolder.dateT.setText("Submitted on: "+date);
        viewHolder.catT.setText("Category: "+category);
        // Only the unverified status is labelled here. For any other status, the label waits for
        // the read below and keeps its current text until then.
        if(status.equals("unverified")) {
            viewHolder.statusT.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorOrange));
            viewHolder.statusT.setText("Status: Unverified");
        }

        // category is "Category, Subcategory"; substring(1) drops the space after the comma
        final String[] cat = category.split(",");

        // A category with no comma makes cat[1] throw. Example: "Love, Sad" with status "verified"
        // and id "k1" reads AppData.prefix + "/elderex/love/sad/verified/k1".
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix+"/elderex/"+cat[0].toLowerCase()+"/"+cat[1].substring(1).toLowerCase()+"/"+status+"/"+id);
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // the holder may show another item by now
                if(!id.equals(viewHolder.id)) {
                    return;
                }
                if(dataSnapshot.getValue()!=null) {
                    final Map<String,Object> obj = (HashMap<String, Object>) dataSnapshot.getValue();
                    // Also overwrites the item's own title field. <br /> tags become line breaks,
                    // so "a<br />b" shows on two lines.
                    title = obj.get("title").toString();
                    viewHolder.title.setText(title.replace("<br />", "\n"));
                    // For any status except unverified, the like count is shown in green. The node
                    // must hold a likes entry.
                    if(!status.equals("unverified")) {
                        urlLikes = databaseReference.child("likedUsers");
                        viewHolder.statusT.setText("Likes: " + obj.get("likes").toString() + ", Tap here to view");
                        viewHolder.statusT.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorGreen));
                    }
                } else {
                    // No node was found under this status, so the status line takes the primary
                    // color and the deleted read decides the wording.
                    viewHolder.statusT.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorPrimary));

                    // Same path with the status segment replaced by deleted. For example, "Love,
                    // Sad" and id "k1" give AppData.prefix + "/elderex/love/sad/deleted/k1". This
                    // local shadows the outer reference.
                    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix+"/elderex/"+cat[0].toLowerCase()+"/"+cat[1].substring(1).toLowerCase()+"/deleted/"+id);
                    ValueEventListener postListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Checked again because this second read can also finish after the
                            // holder has been rebound.
                            if(!id.equals(viewHolder.id)) {
                                return;
                            }
                            // If the node is found under deleted, its title and "Rejected" are
                            // shown. If it is absent there too, the title is hidden and the
                            // removed message is shown.
                            if(dataSnapshot.getValue()!=null) {

                                String title = ((HashMap)dataSnapshot.getValue()).get("title").toString();
                                viewHolder.title.setText(title.replace("<br />", "\n"));
                                viewHolder.statusT.setText("Rejected");
                            } else {
                                viewHolder.title.setVisibility(View.GONE);
                                viewHolder.statusT.setText("This Elderex was reported and removed");
                            }
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    };
                    databaseReference.addListenerForSingleValueEvent(postListener);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // A single-value read fires once and then detaches, so no listener stays attached to the
        // holder.
        databaseReference.addListenerForSingleValueEvent(postListener);

    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    /**
     * Makes the title visible again because the deleted branch may have hidden it for the previous
     * item.
     */
    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.title.setText(null);
        holder.title.setVisibility(View.VISIBLE);
        holder.statusT.setText(null);
        holder.dateT.setText(null);
        holder.catT.setText(null);

    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public SubmittedItem withIsDraggable(boolean draggable) {
        return null;
    }

    /**
     * Holds the row's views and the id that bindView's callbacks compare against to detect that
     * the holder was recycled.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView dateT;
        TextView catT;
        String id;
        String cat;

        TextView statusT;
        /**
         * Field initializers run after super(view), so itemView is already set here.
         */
        UserSessionManager sessionManager = new UserSessionManager(itemView.getContext());
        String uuid,role;

        public Runnable swipedActionRunnable;

        public ViewHolder(View view) {
            super(view);
            // Reads uuid and role once per holder from the session details map, which must be
            // non-null.
            HashMap<String, String> user = sessionManager.getUserDetails();
            uuid = user.get("uuid");
            role = user.get("role");
            title = (TextView) itemView.findViewById(R.id.title);
            dateT = (TextView) itemView.findViewById(R.id.date);
            catT = (TextView) itemView.findViewById(R.id.category);
            statusT = (TextView) itemView.findViewById(R.id.status);
        }
    }
}
