/*
 * Shows one submitted elderex as a FastAdapter row that is neither swipeable nor draggable. What
 * the row says when the entry is missing depends on the session user's role. bindView shows the
 * date and category, then reads the node at the status path once. A found node supplies the title,
 * and for any status but unverified the like count too. When the node is missing, Administrators
 * wait for a read under deleted that chooses between "Rejected" with its title and a removed
 * message. Other roles see the removed message at once, and their deleted read only fills in a
 * hidden title. Every callback first checks that the holder still carries this item's id.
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

public class SubmittedUserItem extends AbstractItem<SubmittedUserItem, SubmittedUserItem.ViewHolder> implements ISwipeable<SubmittedUserItem, IItem>, IDraggable<SubmittedUserItem, IItem> {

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
     * Each with… setter stores one value and returns this for chaining. title is filled from the
     * database read in bindView.
     */
    public SubmittedUserItem withStatus(String status) {
        this.status = status;
        return this;
    }

    public SubmittedUserItem withId(String Id) {
        this.id = Id;
        return this;
    }

    public SubmittedUserItem withDate(String date) {
        this.date = date;
        return this;
    }

    public SubmittedUserItem withCat(String category) {
        this.category = category;
        return this;
    }

    @Override
    public boolean isSwipeable() {
        // Always false, so withIsSwipeable keeps no state and just returns this.
        return false;
    }

    @Override
    public SubmittedUserItem withIsSwipeable(boolean swipeable) {
        return this;
    }

    @Override
    public int getType() {
        return R.id.fastadapter_swipable_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_elderex_user_submited;
    }

    /**
     * status, category and id must be non-null, and so must the holder's role on the missing-node
     * path, because each is used with equals or split.
     */
    @Override
    public void bindView(final ViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);
        viewHolder.id = id;
        viewHolder.dateT.setText("Submitted on: "+date);
        viewHolder.catT.setText("Category: "+category);
        // Only the unverified status is labelled here. Other statuses keep their current label
        // until the read below returns.
        if(status.equals("unverified")) {
            viewHolder.statusT.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorOrange));
            viewHolder.statusT.setText("Status: Unverified");
        }

        // category is "Category, Subcategory"; substring(1) drops the space after the comma
        final String[] cat = category.split(",");
        // Example: category "Love, Sad", status "verified" and id "k1" read AppData.prefix +
        // "/elderex/love/sad/verified/k1". A category with no comma throws at cat[1].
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
                    // Made visible explicitly because an earlier item on this holder may have
                    // hidden the title, and unbindView here does not restore it.
                    viewHolder.title.setVisibility(View.VISIBLE);
                    // For any status except unverified, the like count is shown in green. The node
                    // must hold a likes entry.
                    if(!status.equals("unverified")) {
                        urlLikes = databaseReference.child("likedUsers");
                        viewHolder.statusT.setText("Likes: " + obj.get("likes").toString());
                        viewHolder.statusT.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorGreen));
                    }
                } else {
                    // role comes from the session when the holder was built. Only the exact string
                    // "Administrator" takes this branch.
                    if(viewHolder.role.equals("Administrator")) {
                        // Administrators see deleted elderex as "Rejected" with the title. If the
                        // node is gone from deleted too, the title is hidden and a removed message
                        // is shown.
                        viewHolder.title.setVisibility(View.VISIBLE);
                        viewHolder.statusT.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorPrimary));

                        // Same path with the status segment replaced by deleted. This local
                        // shadows the outer reference and listener.
                        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix+"/elderex/"+cat[0].toLowerCase()+"/"+cat[1].substring(1).toLowerCase()+"/deleted/"+id);
                        ValueEventListener postListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Checked again because this read can finish after the holder
                                // shows another item.
                                if(!id.equals(viewHolder.id)) {
                                    return;
                                }
                                if(dataSnapshot.getValue()!=null) {

                                    String title = ((HashMap) dataSnapshot.getValue()).get("title").toString();
                                    viewHolder.title.setText(title.replace("<br />", "\n"));
                                    viewHolder.title.setVisibility(View.VISIBLE);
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

                    } else {
                        // Non-administrators get the removed message at once, before the deleted
                        // read returns.
                        viewHolder.statusT.setText("This Elderex was reported and removed");
                        viewHolder.title.setVisibility(View.GONE);

                        viewHolder.statusT.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorPrimary));
                        // The deleted node is read for non-administrators too. A found title is
                        // set only on the title view hidden above, and a missing node changes
                        // nothing.
                        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix+"/elderex/"+cat[0].toLowerCase()+"/"+cat[1].substring(1).toLowerCase()+"/deleted/"+id);
                        ValueEventListener postListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if(!id.equals(viewHolder.id)) {
                                    return;
                                }
                                if(dataSnapshot.getValue()!=null) {

                                    String title = ((HashMap)dataSnapshot.getValue()).get("title").toString();
                                    viewHolder.title.setText(title.replace("<br />", "\n"));
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        };
                        databaseReference.addListenerForSingleValueEvent(postListener);
                    }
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
     * Clears the texts only. The title's visibility and the status color carry over, which is why
     * each branch of the read callbacks sets the title's visibility itself.
     */
    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.title.setText(null);
        holder.statusT.setText(null);
        holder.dateT.setText(null);
        holder.catT.setText(null);

    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public SubmittedUserItem withIsDraggable(boolean draggable) {
        return null;
    }

    /**
     * Holds the row's views, the id used to detect recycling, and the role that selects the
     * missing-node branch.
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
            // Reads uuid and role once per holder. The session details map must be non-null.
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
