/*
 * Shows one reported elderex as a FastAdapter row that can be swiped but never dragged. Callers
 * fill the public fields through the chained with… setters. The adapter then calls bindView, which
 * copies those values onto the holder and shows either the normal content or, once swipedDirection
 * is non-zero, a swipe result panel with an UNDO action. Tapping the down icon opens a dialog that
 * fills itself from two one-time Firebase reads: one for approval details and one for the
 * reporter's email. Each holder reads the session user's uuid and role once, when it is created.
 */
package com.elderex.shayaribazar.recylers;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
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

/**
 * FastAdapter row for a reported elderex. It can be swiped but never dragged. The swipe state
 * lives on the item, and bindView copies it onto whichever holder shows the item.
 */
public class ReportedSwipeableItem extends AbstractItem<ReportedSwipeableItem, ReportedSwipeableItem.ViewHolder> implements ISwipeable<ReportedSwipeableItem, IItem>, IDraggable<ReportedSwipeableItem, IItem> {

    /**
     * Combined with cat and subCat to build the verified path read in powerMenu, and shown with
     * cat in the dialog header.
     */
    public String id;
    public String reportedId;
    public String title;
    public String date;
    public String cat;
    public String subCat;
    /**
     * Appended to AppData.prefix + "/users/" in powerMenu to look up the reporter's email.
     */
    public String reporterUuid;

    /**
     * Returned by isSwipeable and starts true, so a new item can be swiped until
     * withIsSwipeable(false) is called.
     */
    public boolean swipeable = true;

    /**
     * 0 means not swiped. bindView treats ItemTouchHelper.LEFT as Removed and any other non-zero
     * value as Ignored.
     */
    public int swipedDirection;
    /**
     * Handed to the holder on each bind and run when the holder's swiped action text is tapped.
     * unbindView clears only the holder's copy.
     */
    private Runnable swipedAction;


    public ReportedSwipeableItem() {
    }

    /**
     * Each with… setter stores one value and returns this, so the calls can be chained while
     * building an item.
     */
    public ReportedSwipeableItem withReportedId(String Id) {
        this.reportedId = Id;
        return this;
    }
    public ReportedSwipeableItem withReporterUuid(String Id) {
        this.reporterUuid = Id;
        return this;
    }
    public ReportedSwipeableItem withId(String Id) {
        this.id = Id;
        return this;
    }

    public ReportedSwipeableItem withTitle(String Title) {
        this.title = Title;
        return this;
    }

    public ReportedSwipeableItem withDate(String date) {
        this.date = date;
        return this;
    }

    public ReportedSwipeableItem withCat(String cat) {
        this.cat = cat;
        return this;
    }

    public ReportedSwipeableItem withSubCat(String subCat) {
        this.subCat = subCat;
        return this;
    }


    @Override
    public boolean isSwipeable() {
        return swipeable;
    }

    @Override
    public ReportedSwipeableItem withIsSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
        return this;
    }

    /**
     * sets the direction the item was swiped to
     *
     * @param swipedDirection
     */
    public void setSwipedDirection(int swipedDirection) {
        this.swipedDirection = swipedDirection;
    }

    /**
     * sets the action run when the swiped action text is tapped
     *
     * @param action
     */
    public void setSwipedAction(Runnable action) {
        this.swipedAction = action;
    }

    @Override
    public int getType() {
        // View type id that FastAdapter passes to RecyclerView for this row.
        return R.id.fastadapter_swipable_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_elderex_reported;
    }

    /**
     * Sets both panels and both swipe texts in every case, because a recycled holder would
     * otherwise keep the previous item's state.
     */
    @Override
    public void bindView(final ViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);

        // title must be non-null. Literal backslash-n pairs in the stored text become real line
        // breaks, so a stored a\nb shows on two lines.
        viewHolder.title.setText(title.replace("\\n", "\n"));

        viewHolder.date.setText(date);

        // Copied onto the holder because powerMenu reads these keys from the holder, not from the
        // item.
        viewHolder.id = id;
        viewHolder.reportedId = reportedId;
        viewHolder.reporterUuid = reporterUuid;
        viewHolder.cat = cat;
        viewHolder.subCat = subCat;
        // Only one panel is visible at a time: direction 0 shows itemContent, and any other value
        // shows swipeResultContent.
        viewHolder.swipeResultContent.setVisibility(swipedDirection != 0 ? View.VISIBLE : View.GONE);
        viewHolder.itemContent.setVisibility(swipedDirection == 0 ? View.VISIBLE : View.GONE);

        // Stays null for an unswiped row, so the texts below are cleared to empty instead of
        // keeping a recycled row's labels.
        CharSequence swipedAction = null;
        CharSequence swipedText = null;
        if (swipedDirection != 0) {
            swipedAction = "UNDO";
            // Example: ItemTouchHelper.LEFT gives "Removed" on md_red_900, and any other non-zero
            // direction gives "Ignored" on md_yellow_900.
            swipedText = swipedDirection == ItemTouchHelper.LEFT ? "Removed" : "Ignored";
            viewHolder.swipeResultContent.setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.getContext(), swipedDirection == ItemTouchHelper.LEFT ? R.color.md_red_900 : R.color.md_yellow_900));
        }
        viewHolder.swipedAction.setText(swipedAction != null ? swipedAction : "");
        viewHolder.swipedText.setText(swipedText != null ? swipedText : "");
        // The holder's click listener is set once in its constructor, so it runs whatever is
        // stored here at click time. When no action was set this is null, and the listener skips
        // it.
        viewHolder.swipedActionRunnable = this.swipedAction;

        // A new listener replaces the previous one on each bind, so the dialog always uses this
        // holder's current keys.
        viewHolder.down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                powerMenu(viewHolder);
            }
        });

    }

    /**
     * Shows the dialog first, then starts two independent reads whose callbacks fill its text
     * views later. The reads may finish in either order. If a node is missing or a read is
     * cancelled, its fields keep their inflated text.
     */
    private void powerMenu(final ViewHolder viewHolder) {
        LayoutInflater li = LayoutInflater.from(viewHolder.itemView.getContext());
        View dialoglayout = li.inflate(R.layout.dialog_power_reported_menu, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(viewHolder.itemView.getContext());
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        TextView textView = (TextView) dialoglayout.findViewById(R.id.id);
        final TextView name = (TextView) dialoglayout.findViewById(R.id.profileName);
        final TextView date = (TextView) dialoglayout.findViewById(R.id.date);
        final TextView reportedBy = (TextView) dialoglayout.findViewById(R.id.profileName2);

        // Example: id "k1" and cat "love" show "k1 (love)". A null cat shows "k1 (null)".
        textView.setText(viewHolder.id + " (" + viewHolder.cat + ")");
        DatabaseReference postRef;
        // Example: with cat "love", subCat "sad" and id "k1", this reads AppData.prefix +
        // "/elderex/love/sad/verified/k1".
        postRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + viewHolder.cat + "/" + viewHolder.subCat + "/verified/" + viewHolder.id);
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node gives a null value and leaves the approval lines as they are.
                // Otherwise the value is read as a map with approvedBy and approvedOn entries.
                if (dataSnapshot.getValue() != null) {
                    Object ob = dataSnapshot.getValue();
                    name.setText("Approved by: "+((HashMap) ob).get("approvedBy"));
                    date.setText("Approved on: "+((HashMap) ob).get("approvedOn"));
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        postRef.addListenerForSingleValueEvent(postListener);

        // Reuses postRef for the second read. The first listener is already attached, so
        // reassigning the variable does not affect that read.
        postRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + viewHolder.reporterUuid);
        ValueEventListener postListener2 = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    Object ob = dataSnapshot.getValue();
                    // Only the email entry is shown. A user map without it shows "Reported by:
                    // null".
                    reportedBy.setText("Reported by: "+((HashMap) ob).get("email"));
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        postRef.addListenerForSingleValueEvent(postListener2);

    }

    /**
     * Clears the texts and the runnable so a recycled holder cannot show this item's labels or run
     * its action before its next bind.
     */
    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.title.setText(null);
        holder.date.setText(null);
        holder.swipedAction.setText(null);
        holder.swipedText.setText(null);
        holder.swipedActionRunnable = null;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public ReportedSwipeableItem withIsDraggable(boolean draggable) {
        return null;
    }

    /**
     * Holds the row's views and copies of the item's keys, which powerMenu reads when the dialog
     * opens.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView date;
        ImageView down;
        View swipeResultContent;
        View itemContent;
        TextView swipedText;
        TextView swipedAction;

        String id;
        String reportedId;
        String cat;
        String reporterUuid;

        /**
         * Field initializers run after super(view), so itemView is already set when the session
         * manager is built.
         */
        UserSessionManager sessionManager = new UserSessionManager(itemView.getContext());
        String uuid,role,subCat;

        public Runnable swipedActionRunnable;

        public ViewHolder(View view) {
            super(view);
            // Reads uuid and role once per holder. getUserDetails must return a non-null map or
            // construction fails.
            HashMap<String, String> user = sessionManager.getUserDetails();
            uuid = user.get("uuid");
            role = user.get("role");
            title = (TextView) itemView.findViewById(R.id.title);
            date = (TextView) itemView.findViewById(R.id.date);
            down = (ImageView) itemView.findViewById(R.id.down);
            swipeResultContent = view.findViewById(R.id.swipe_result_content);
            itemContent = view.findViewById(R.id.item_content);
            swipedText = (TextView) view.findViewById(R.id.swiped_text);
            swipedAction = (TextView) view.findViewById(R.id.swiped_action);
            // Attached once per holder. It reads swipedActionRunnable at click time, so it runs
            // whatever the latest bind stored.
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
}
