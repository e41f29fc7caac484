/*
 * Lists reported entries from the /reported path of the Firebase database and lets a moderator
 * swipe each row away. onCreateView reads the session user, sets the empty-state text, hides the
 * action button and attaches a swipe helper that calls back into itemSwiped. It then calls
 * fetchItemsDataById, which loads the list once with the highest key first. A swipe marks the row
 * and schedules its database deletes three seconds later, and until then the row's stored undo
 * action can cancel them. A left swipe removes the reported entry and its report, while a right
 * swipe removes only the report.
 */
package com.elderex.shayaribazar;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.marcinorlowski.fonty.Fonty;
import com.mikepenz.fastadapter.adapters.FooterAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback;
import com.mikepenz.fastadapter_extensions.items.ProgressItem;
import com.mikepenz.fastadapter_extensions.swipe.SimpleSwipeCallback;
import com.mikepenz.fastadapter_extensions.swipe.SimpleSwipeDragCallback;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.AppUtils;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.elderex.shayaribazar.recylers.ReportedSwipeableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */

public class ReportedFragment extends Fragment implements SimpleSwipeCallback.ItemSwipeCallback {
    /**
     * Root of /reported; itemSwiped also uses it to delete the child whose key is the entry id.
     */
    private DatabaseReference databaseReference;
    private RecyclerView recyclerView;
    private RelativeLayout relativeLayout;
    /**
     * Replaced on every fetch, so itemSwiped and its delayed runnable act on whichever adapter is
     * current when they run.
     */
    private FastItemAdapter<ReportedSwipeableItem> fastItemAdapter;
    private FooterAdapter<ProgressItem> footerAdapter;
    private UserSessionManager sessionManager;
    private String name, email;
    /**
     * Keys of the report children from the latest load, rebuilt from scratch each time
     * onDataChange runs.
     */
    private List<String> ids;
    private SimpleDragCallback touchCallback;
    private ItemTouchHelper touchHelper;
    private FloatingActionButton fabButtn;

    public ReportedFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category,container,false);
        Fonty.setFonts((ViewGroup) view);
        sessionManager=new UserSessionManager(getActivity());

        HashMap<String, String> user = sessionManager.getUserDetails();
        name=user.get("name");
        email=user.get("mail");

        TextView title = (TextView) view.findViewById(R.id.errorHeader);
        title.setText("No reported content found");
        TextView content = (TextView) view.findViewById(R.id.errorContent);
        content.setText("Everything is OK :)");
        relativeLayout = (RelativeLayout) view.findViewById(R.id.noItemFound);
        databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/reported/");
        fabButtn = (FloatingActionButton) view.findViewById(R.id.fab);
        fabButtn.setVisibility(View.GONE);

        recyclerView = (RecyclerView) view.findViewById(R.id.allItems);
        // Left-swipe leave-behind: a white times icon on dark red, matching the full removal done
        // in itemSwiped.
        Drawable leaveBehindDrawableLeft = new IconicsDrawable(getActivity())
                .icon(FontAwesome.Icon.faw_times)
                .color(Color.WHITE)
                .sizeDp(24);
        // Right-swipe leave-behind: a white ban icon on dark yellow, matching the report-only
        // delete.
        Drawable leaveBehindDrawableRight = new IconicsDrawable(getActivity())
                .icon(FontAwesome.Icon.faw_ban)
                .color(Color.WHITE)
                .sizeDp(24);

        // No drag callback is passed, and this fragment is the swipe callback, so a completed
        // swipe arrives at itemSwiped with its adapter position and direction.
        touchCallback = new SimpleSwipeDragCallback(null,this, leaveBehindDrawableLeft, ItemTouchHelper.LEFT, ContextCompat.getColor(getActivity(), R.color.md_red_900)).withBackgroundSwipeRight(ContextCompat.getColor(getActivity(), R.color.md_yellow_900)).withLeaveBehindSwipeRight(leaveBehindDrawableRight);
        touchHelper = new ItemTouchHelper(touchCallback);
        // Attached once per view; later fetches replace only the adapter, not this helper.
        touchHelper.attachToRecyclerView(recyclerView);
        fetchItemsDataById();
        return view;
    }

    public void fetchItemsDataById(){
        // show is called only when AppUtils.isProgressDialog reports false, so a refetch while the
        // dialog is up does not show it again.
        if(!AppUtils.isProgressDialog()){
            AppUtils.showProgressDialogWithoutInternet(getActivity(),"Updating..");
        }

        footerAdapter = new FooterAdapter<>();
        fastItemAdapter = new FastItemAdapter<>();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));

        // Single read, so reports added on the server later appear only after another fetch.
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange (DataSnapshot dataSnapshot) {
                AppUtils.dismissProgressDialog();
                ids = new ArrayList<>();
                fastItemAdapter.clear();
                if (dataSnapshot.getChildrenCount() > 0){
                    recyclerView.setVisibility(View.VISIBLE);
                    relativeLayout.setVisibility(View.GONE);
                    fastItemAdapter.clear();
                    List<ReportedSwipeableItem> items = new ArrayList<>();
                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                        String key = d.getKey();
                        // Each report must hold named fields, because a plain value fails the
                        // cast.
                        Map<String, Object> map = (HashMap<String, Object>) d.getValue();
                        ids.add(key);
                        // reportedId is the report's own key, and id is the reported elderex's id.
                        // Both are needed for the deletes in itemSwiped. reportedBy and reportedOn
                        // must be present, or toString throws.
                        items.add(new ReportedSwipeableItem().withId(map.get("id").toString()).withReportedId(d.getKey()).withTitle(Html.fromHtml(map.get("title").toString()).toString()).withCat(map.get("category").toString()).withSubCat(map.get("subCategory").toString()).withReporterUuid(map.get("reportedBy").toString()).withDate(map.get("reportedOn").toString()).withIsSwipeable(true));
                    }
                    // Children arrive in ascending key order, and reversing puts the highest key
                    // on top; keys a, b, c are listed c, b, a. ids keeps the ascending order.
                    Collections.reverse(items);
                    fastItemAdapter.add(items);
                }else{
                    relativeLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled (DatabaseError databaseError) {
                // Only the dialog is closed, and list and panel visibility are left unchanged.
                AppUtils.dismissProgressDialog();
            }
        });
        // Keeps the device cache of /reported synced for later reads.
        databaseReference.keepSynced(true);
    }

    @Override
    public void itemSwiped (final int position, final int direction) {
        // position is the row's place at the moment of the swipe; the delayed runnable looks the
        // item up again because rows can move during the wait.
        final ReportedSwipeableItem item = fastItemAdapter.getItem(position);
        // Without a network connection the swipe is not acted on: no direction is set, no
        // delete is scheduled and the row is drawn back in place.
        if(AppUtils.isNetwork(getActivity())){
            // Records the swipe direction on the item before the rebind at the end of this branch.
            item.setSwipedDirection(direction);
            // Runs on the main thread after three seconds, unless the undo action below removes it
            // from the RecyclerView's queue first.
            final Runnable removeRunnable = new Runnable() {
                @Override
                public void run(){
                    // Cleared first, so once the deletes begin the row can no longer be restored.
                    item.setSwipedAction(null);
                    // Recomputed rather than reusing the swipe position, because another removal
                    // or a refetch during the delay can shift the row or drop it. NO_POSITION then
                    // skips every delete and the local removal.
                    int position = fastItemAdapter.getAdapterPosition(item);
                    if (position != RecyclerView.NO_POSITION) {
                        // A right swipe deletes only the report and leaves the elderex in place.
                        if(direction == ItemTouchHelper.RIGHT) {
                            // The toast is wrapped so that an exception, for example from a null
                            // activity after the fragment detaches during the delay, still lets
                            // the delete below run.
                            try{
                                Toast.makeText(getActivity(),"Ignored",Toast.LENGTH_SHORT).show();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            // Only the report entry keyed by reportedId is removed, and the
                            // reported entry stays.
                            DatabaseReference postRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/reported/" + item.reportedId);
                            postRef.removeValue();
                        }
                        else{
                            // Wrapped for the same reason as the right-swipe toast, so the deletes
                            // below still run.
                            try{
                                Toast.makeText(getActivity(),"Removed", Toast.LENGTH_SHORT).show();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            // A left swipe deletes the verified elderex at its category and
                            // sub-category path, then deletes the report.
                            DatabaseReference postRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + item.cat + "/" + item.subCat + "/verified/" + item.id);
                            // The path is built from cat, subCat and id exactly as stored on the
                            // item. removeValue on a path with no data changes nothing, so a
                            // mismatch leaves the entry where it is.
                            postRef.removeValue();

                            FirebaseDatabase.getInstance().getReference(AppData.prefix + "/reported/" + item.reportedId).removeValue();
                        }
                        // Also removes the /reported child whose key is the elderex id, in
                        // addition to the reportedId entry.
                        databaseReference.child(fastItemAdapter.getAdapterItem(position).id).removeValue();
                        // Removes the row locally at once, without waiting for the server deletes
                        // above to complete.
                        fastItemAdapter.getItemFilter().remove(position);
                        // Removing the last row switches to the empty-state panel, the same state
                        // a load with no children produces.
                        if (fastItemAdapter.getAdapterItems().size() == 0) {
                            relativeLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                }
            };
            // 3000 ms is the undo window between the swipe and the deletes.
            recyclerView.postDelayed(removeRunnable, 3000);
            // The item keeps this undo action. Running it cancels the pending delete, resets the
            // direction to 0 and, if the item is still in the adapter, rebinds its row.
            item.setSwipedAction(new Runnable() {
                @Override
                public void run(){
                    recyclerView.removeCallbacks(removeRunnable);
                    item.setSwipedDirection(0);
                    int position = fastItemAdapter.getAdapterPosition(item);
                    if (position != RecyclerView.NO_POSITION) {
                        fastItemAdapter.notifyItemChanged(position);
                    }
                }
            });
            // Rebinds the swiped row so it redraws with its recorded direction instead of staying
            // slid out.
            fastItemAdapter.notifyItemChanged(position);
        } else {
            fastItemAdapter.notifyItemChanged(position);
        }
    }
}
