/*
 * Shows a newest-first feed of activity rows from the Firebase Realtime Database node at
 * AppData.prefix plus "/activities", paging backward by key as the user scrolls. onCreateView
 * finds the views, then calls fetchItemsDataById, which builds the adapters, attaches an
 * endless-scroll listener and loads the newest page. Each scroll trigger runs loadMoreById, which
 * fetches rows at or below the oldestID cursor and appends them. Both loaders share oldestID and
 * count, so fetchItemsDataById must run first to set up the adapters and the cursor. Tapping a row
 * opens UserProfileActivity for that row.
 */
package com.elderex.shayaribazar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.FooterAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter_extensions.items.ProgressItem;
import com.mikepenz.fastadapter_extensions.scroll.EndlessRecyclerOnScrollListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.icons.MaterialDrawerFont;
import com.pkmmte.view.CircularImageView;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.AppUtils;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.elderex.shayaribazar.recylers.ActivitiesItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ActivitiesFragment extends Fragment {
    private RecyclerView recyclerView;
    private FooterAdapter<ProgressItem> footerAdapter;
    private ProgressBar progressBar;
    private Button saveButton;
    private LinearLayout linearLayout;
    private ImageView imageView;
    private ProgressBar progressBar1;
    private UserSessionManager sessionManager;
    private Object userKey;
    private String uId;
    private FloatingActionButton fabButtn;
    private DatabaseReference databaseReference;
    private FastItemAdapter<ActivitiesItem> fastItemAdapter;
    private EndlessRecyclerOnScrollListener scrollListener;
    private RelativeLayout relativeLayout;
    /**
     * Key of the oldest row shown so far, used as the endAt cursor for the next page;
     * fetchItemsDataById resets it before each fresh load.
     */
    private String oldestID = "";
    /**
     * Page size: the first query asks for one more than this, and later pages ask for exactly this
     * many, one of which is the cursor row itself.
     */
    private static final int TOTAL_ITEM_EACH_LOAD = 50;
    /**
     * Rows handled by the current query callback; each loader sets it to zero before it queries.
     */
    private int count = 0;
    private List<String> ids;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View view = inflater.inflate(R.layout.fragment_category, container, false);


        // Reads the signed-in user's details from the session manager and keeps the "uuid" entry
        // in uId.
        sessionManager = new UserSessionManager(getActivity());
        HashMap<String, String> user = sessionManager.getUserDetails();
        uId = user.get("uuid");
        fabButtn = (FloatingActionButton) view.findViewById(R.id.fab);
        fabButtn.setVisibility(View.GONE);
        TextView errorHeader = (TextView) view.findViewById(R.id.errorHeader);
        errorHeader.setText("No activity found");
        TextView errorContent = (TextView) view.findViewById(R.id.errorContent);
        errorContent.setVisibility(View.GONE);
        recyclerView = (RecyclerView) view.findViewById(R.id.allItems);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.noItemFound);

        // Every query in this fragment runs against this node, so it has to be set before
        // fetchItemsDataById runs; that method's callback also uses recyclerView and
        // relativeLayout, which are found above.
        databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix+"/activities");
        fetchItemsDataById();


        return view;
    }


    public void fetchItemsDataById() {

        // Shows the blocking dialog only when none is up, so a repeat call doesn't stack dialogs;
        // both callbacks of the first-page query dismiss it.
        if (!AppUtils.isProgressDialog()) {
            AppUtils.showProgressDialogWithoutInternet(getActivity(), "Updating..");
        }
        // Fresh adapters on every call drop any earlier pages, and wrapping the item adapter in
        // the footer adapter puts the loading row after the last item.
        footerAdapter = new FooterAdapter<>();
        fastItemAdapter = new FastItemAdapter<>();
        fastItemAdapter.withSelectable(true);
        fastItemAdapter.withOnClickListener(new FastAdapter.OnClickListener<ActivitiesItem>() {
            @Override
            public boolean onClick(View v, IAdapter<ActivitiesItem> adapter, ActivitiesItem item, int position) {
                // Passes the text held by the tapped item's uuid field as the "ID" extra;
                // returning true marks the click as handled.
                Intent in = new Intent(getActivity(), UserProfileActivity.class);
                in.putExtra("ID", adapter.getItem(position).uuid.getText().toString());
                startActivity(in);
                return true;
            }
        });


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));

        // The listener watches the footer adapter and calls loadMoreById as scrolling nears the
        // end; paging follows the oldestID cursor rather than currentPage.
        scrollListener = new EndlessRecyclerOnScrollListener(footerAdapter) {
            @Override
            public void onLoadMore(int currentPage) {
                loadMoreById();
            }
        };
        //add the onScrollListener
        recyclerView.addOnScrollListener(scrollListener);
        // These are reset before the query because the callback below reads count and writes
        // oldestID.
        oldestID = "";
        count = 0;

        // Firebase returns the 51 highest keys in ascending key order.
        Query query = databaseReference.orderByKey().limitToLast(TOTAL_ITEM_EACH_LOAD + 1);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                AppUtils.dismissProgressDialog();
                fastItemAdapter.clear();
                if (dataSnapshot.getChildrenCount() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    relativeLayout.setVisibility(View.GONE);
                    fastItemAdapter.clear();
                    List<ActivitiesItem> items = new ArrayList<>();

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Each child must hold name, id, time, uuid and category; calling toString
                        // on a missing one throws a NullPointerException.
                        HashMap<String, Object> value = (HashMap<String, Object>) snapshot.getValue();

                        if (count != TOTAL_ITEM_EACH_LOAD + 1) {
                            oldestID = snapshot.getKey();
                            items.add(new ActivitiesItem()
                                    .withId(snapshot.getKey())
                                    .withName(value.get("name").toString())
                                    .withId(value.get("id").toString())
                                    .withTime(value.get("time").toString())
                                    .withChildId(snapshot.getKey())
                                    .withUuid(value.get("uuid").toString())
                                    .withDescription(value.get("category").toString())
                                    .withIsSwipeable(false));
                        }
                        count++;

                    }
                    // Example: keys k1..k51 arrive ascending and are reversed to k51..k1 for
                    // newest-first display. oldestID becomes k1, replacing the largest key that
                    // the loop left in it.
                    if (items.size() > 0) {
                        Collections.reverse(items);
                        oldestID = items.get(items.size() - 1).childId;
                        fastItemAdapter.add(items);
                    } else {
                        relativeLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                } else {
                    // No children at this node, so the "No activity found" panel is shown instead
                    // of the list.
                    relativeLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {


                // A cancelled read only closes the dialog; the list keeps what it already showed.
                AppUtils.dismissProgressDialog();
            }
        });

        // Asks the Firebase client to keep this node synced in its local cache, so later reads can
        // be served from it.
        databaseReference.keepSynced(true);

    }


    private void loadMoreById() {
        // Reset before the query, because the callback counts only the rows it handles.
        count = 0;
        footerAdapter.clear();
        // A disabled progress row in the footer shows while the next page loads.
        footerAdapter.add(new ProgressItem().withEnabled(false));
        // endAt is inclusive: with oldestID k1, the result holds up to 50 keys at or below k1 in
        // ascending order, with k1 last. The loop skips k1, leaving at most 49 new rows.
        Query query = databaseReference.orderByKey().endAt(oldestID).limitToLast(TOTAL_ITEM_EACH_LOAD);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    // The progress row is removed once a non-empty result arrives.
                    footerAdapter.clear();
                    List<ActivitiesItem> items = new ArrayList<>();

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // the item at oldestID is already shown
                        if (oldestID.equals(snapshot.getKey())) {
                            continue;
                        } else {
                            try {
                                // A row with a missing field or a non-map value throws before
                                // count++, so it is logged, skipped and not counted.
                                HashMap<String, Object> value = (HashMap<String, Object>) snapshot.getValue();

                                if (count != TOTAL_ITEM_EACH_LOAD) {
                                    items.add(new ActivitiesItem()
                                            .withId(snapshot.getKey())
                                            .withName(value.get("name").toString())
                                            .withId(value.get("id").toString())
                                            .withTime(value.get("time").toString())
                                            .withChildId(snapshot.getKey())
                                            .withUuid(value.get("uuid").toString())
                                            .withDescription(value.get("category").toString())
                                            .withIsSwipeable(false));
                                }
                                count++;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    // count > 0 means at least one row was added, so items is non-empty here.
                    // When only the cursor entry came back, oldestID keeps its value.
                    if (count > 0) {
                        // Same reversal as the first page: the smallest new key ends up last and
                        // becomes the cursor for the next scroll.
                        Collections.reverse(items);
                        oldestID = items.get(items.size() - 1).childId;
                        fastItemAdapter.add(items);
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                // A cancelled read removes the progress row and closes any dialog.
                footerAdapter.clear();
                AppUtils.dismissProgressDialog();
            }
        });
    }


    /**
     * Loads an image into the given circular view with Glide, center-cropped and without the fade
     * animation, showing a 100dp person icon until the request ends.
     */
    private void setUserImage(String uuid, final CircularImageView circularImageView) {

        String url="";
        Glide
                .with(getActivity())
                .load(url)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Both outcomes hide progressBar1 and reveal the image view, so the
                        // spinner is gone however the request ends.
                        progressBar1.setVisibility(View.GONE);
                        circularImageView.setVisibility(View.VISIBLE);
                        return false; // important to return false so the error placeholder can be placed
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar1.setVisibility(View.GONE);
                        circularImageView.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .centerCrop()
                .placeholder(new IconicsDrawable(getActivity()).icon(MaterialDrawerFont.Icon.mdf_person).backgroundColorRes(R.color.colorAccent).color(Color.RED).sizeDp(100))
                .dontAnimate()
                .into(circularImageView);
    }

    /**
     * Enables the save button and shows imageView only while the text matches Android's
     * email-address pattern; any other text disables the button and hides imageView, linearLayout
     * and progressBar.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches()) {

                saveButton.setEnabled(true);
                imageView.setVisibility(View.VISIBLE);

            } else {

                saveButton.setEnabled(false);
                imageView.setVisibility(View.GONE);
                linearLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
