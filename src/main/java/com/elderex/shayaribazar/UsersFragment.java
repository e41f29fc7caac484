/*
 * Pages through the users under prefix/users, highest key first, with a search dialog and a
 * tap-through to UserProfileActivity. onCreateView reads the session's uuid, wires the search
 * button and calls fetchItemsDataById. That method builds the adapters, shows a progress dialog
 * and loads the last 51 keys. As the list nears its end, EndlessRecyclerOnScrollListener calls
 * loadMoreById, which fetches keys up to oldestID and appends them, so oldestID and count are the
 * state the two loaders share. The empty-state layout replaces the list when the first page yields
 * no users.
 */
package com.elderex.shayaribazar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.elderex.shayaribazar.recylers.UsersItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsersFragment extends Fragment {

    private RecyclerView recyclerView;
    private RelativeLayout relativeLayout;

    private FastItemAdapter<UsersItem> fastItemAdapter;
    private FooterAdapter<ProgressItem> footerAdapter;

    private DatabaseReference databaseReference;
    private FloatingActionButton fabButtn;

    /**
     * Page size: the first query asks for 51 keys, and later queries ask for 50, one of which
     * repeats the previous boundary.
     */
    private static final int TOTAL_ITEM_EACH_LOAD = 50;
    /**
     * Lowest key shown so far; loadMoreById uses it as the inclusive upper bound of the next page.
     */
    private String oldestID = "";
    /**
     * Children counted on the current page; both loaders reset it before querying.
     */
    private int count = 0;
    private EndlessRecyclerOnScrollListener scrollListener;

    private List<String> ids;
    private ImageView imageView;
    private ProgressBar progressBar, progressBar1;
    private Button saveButton;
    private LinearLayout linearLayout;
    private Object userKey;
    private UserSessionManager sessionManager;
    private String uId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_category, container, false);

        sessionManager = new UserSessionManager(getActivity());
        HashMap<String, String> user = sessionManager.getUserDetails();
        uId = user.get("uuid");


        fabButtn = v.findViewById(R.id.fab);
        fabButtn.setImageResource(R.drawable.icon_search);
        // Opens a dialog whose two buttons start UsersSearchActivity with the typed text and
        // different "method" extras.
        fabButtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View searchDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_search, null);
                final AlertDialog searchDialog = new AlertDialog.Builder(getActivity()).create();
                searchDialog.setView(searchDialogView);
                final EditText searchInput = searchDialogView.findViewById(R.id.input_search);
                final Button nameSearchButton = searchDialogView.findViewById(R.id.searchButton);
                final Button emailSearchButton = searchDialogView.findViewById(R.id.searchButton2);

                nameSearchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty input does nothing, and the dialog stays open.
                        if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                            Intent in = new Intent(getActivity(), UsersSearchActivity.class);
                            in.putExtra("item", searchInput.getText().toString());
                            // The searchButton button sends method "m1"; searchButton2 below sends
                            // "m2".
                            in.putExtra("method", "m1");
                            startActivity(in);
                            searchDialog.dismiss();
                        }
                    }
                });
                emailSearchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                            Intent in = new Intent(getActivity(), UsersSearchActivity.class);
                            in.putExtra("item", searchInput.getText().toString());
                            in.putExtra("method", "m2");
                            startActivity(in);
                            searchDialog.dismiss();
                        }
                    }
                });
                searchDialog.show();
            }
        });


        // Reuses the category layout's empty-state view with user-specific text and no detail
        // line.
        TextView errorHeader = v.findViewById(R.id.errorHeader);
        errorHeader.setText("No user found");
        TextView errorContent = v.findViewById(R.id.errorContent);
        errorContent.setVisibility(View.GONE);

        recyclerView = v.findViewById(R.id.allItems);
        relativeLayout = v.findViewById(R.id.noItemFound);


        databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users");
        fetchItemsDataById();


        return v;
    }

    /**
     * Rebuilds the adapters and scroll listeners, resets the paging state, and loads the first
     * page. Tapping a row opens that user's profile.
     */
    public void fetchItemsDataById() {
        // Shows the dialog only if none is already up; both callbacks dismiss it.
        if (!AppUtils.isProgressDialog())
            AppUtils.showProgressDialogWithoutInternet(getActivity(), "Updating..");

        footerAdapter = new FooterAdapter<>();
        fastItemAdapter = new FastItemAdapter<UsersItem>();
        fastItemAdapter.withSelectable(true);
        fastItemAdapter.withOnClickListener(new FastAdapter.OnClickListener<UsersItem>() {
            @Override
            public boolean onClick(View v, IAdapter<UsersItem> adapter, UsersItem item, int position) {
                Intent in = new Intent(getActivity(), UserProfileActivity.class);
                in.putExtra("ID", adapter.getItem(position).id);
                // The "pic" extra is the text of the item's pic field and is sent only when that
                // field is non-null; UserProfileActivity falls back to its default icon without
                // it.
                if (adapter.getItem(position).pic != null)
                    in.putExtra("pic", adapter.getItem(position).pic.getText().toString());
                startActivity(in);
                return true;
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));

        // Hides the search button while scrolling down and shows it while scrolling up.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) { // scrolling down
                    fabButtn.hide();
                } else if (dy < 0) { // scrolling up
                    fabButtn.show();

                }
            }
        });

        // The endless listener watches the footer adapter and triggers the next page near the end
        // of the list.
        scrollListener = new EndlessRecyclerOnScrollListener(footerAdapter) {
            @Override
            public void onLoadMore(int i) {
                loadMoreById();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // Cleared so a repeated call starts paging from the newest keys again.
        oldestID = "";
        count = 0;

        // Takes the 51 highest keys. With keys k01 to k60, this returns k10 to k60 in ascending
        // order.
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
                    List<UsersItem> items = new ArrayList<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {

                        // A malformed user node, such as one without "name" or "email", is skipped
                        // and logged, as on later pages.
                        try {
                        Map<String, Object> obj = (HashMap<String, Object>) child.getValue();
                        // With at most 51 children, count never equals 51 during this check, so
                        // every well-formed child is added.
                        if (count != TOTAL_ITEM_EACH_LOAD + 1) {
                            // Provisional value; it is overwritten after the loop from the
                            // reversed list.
                            oldestID = child.getKey();
                            // purl is optional, and only rows that have one get a picture URL.
                            if (obj.get("purl") != null) {
                                items.add(new UsersItem()
                                        .withId(child.getKey())
                                        .withName(obj.get("name").toString())
                                        .withId(child.getKey())
                                        .withDescription(obj.get("email").toString())
                                        .withPic(obj.get("purl").toString())
                                        .withIsSwipeable(false));
                            } else
                                items.add(new UsersItem()
                                        .withId(child.getKey())
                                        .withName(obj.get("name").toString())
                                        .withId(child.getKey())
                                        .withDescription(obj.get("email").toString())
                                        .withIsSwipeable(false));


                        }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Counted even when parsing failed, since this line sits outside the try.
                        count++;
                    }
                    if (items.size() > 0) {
                        // After reversing, the last item holds the lowest key. In the k10 to k60
                        // example, the list starts at k60 and oldestID becomes k10.
                        Collections.reverse(items);
                        oldestID = items.get(items.size() - 1).id;
                        fastItemAdapter.add(items);
                    } else {
                        // Reached when every child failed to parse, so the empty-state view is
                        // shown.
                        relativeLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }

                } else {
                    relativeLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppUtils.dismissProgressDialog();
            }
        });
        // Keeps the whole users node cached locally and synced.
        databaseReference.keepSynced(true);
    }


    /**
     * Enables saveButton and shows imageView only while the text matches Patterns.EMAIL_ADDRESS;
     * any other text also hides linearLayout and progressBar.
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


    /**
     * Loads the next, older page of up to 50 keys ending at oldestID, skips the boundary key
     * already on screen, and appends the rest in descending order.
     */
    private void loadMoreById() {

        count = 0;
        footerAdapter.clear();
        // A single disabled progress row marks the loading state at the end of the list.
        footerAdapter.add(new ProgressItem().withEnabled(false));
        // endAt is inclusive. With oldestID k10 and keys k01 to k60, this returns k01 to k10; k10
        // is skipped, and k09 down to k01 are appended.
        Query query = databaseReference.orderByKey().endAt(oldestID).limitToLast(TOTAL_ITEM_EACH_LOAD);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    // The progress row is removed only when the query returns children.
                    footerAdapter.clear();
                    List<UsersItem> items = new ArrayList<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        // Skips the boundary key, which is already the last row shown.
                        if (oldestID.equals(child.getKey()))
                            continue;
                        try {

                            Map<String, Object> obj = (HashMap<String, Object>) child.getValue();
                            // At most 49 children remain after the skip, so this check passes for
                            // each of them.
                            if (count != TOTAL_ITEM_EACH_LOAD) {
                                if (obj.get("purl") != null) {
                                    items.add(new UsersItem()
                                            .withId(child.getKey())
                                            .withName(obj.get("name").toString())
                                            .withId(child.getKey())
                                            .withDescription(obj.get("email").toString())
                                            .withPic(obj.get("purl").toString())
                                            .withIsSwipeable(false));
                                } else
                                    items.add(new UsersItem()
                                            .withId(child.getKey())
                                            .withName(obj.get("name").toString())
                                            .withId(child.getKey())
                                            .withDescription(obj.get("email").toString())
                                            .withIsSwipeable(false));


                            }
                            // Incremented only after a successful add, so count > 0 means items is
                            // non-empty, which keeps items.get below in range.
                            count++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // When only the boundary key came back, nothing is appended and oldestID stays
                    // the same.
                    if (count > 0) {
                        Collections.reverse(items);
                        oldestID = items.get(items.size() - 1).id;
                        fastItemAdapter.add(items);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Dismisses the shared progress dialog if the read is cancelled.
                AppUtils.dismissProgressDialog();
            }
        });
    }


    /**
     * Loads into userImage with a 100dp person icon as the placeholder. On both success and
     * failure, the listener hides progressBar1 and shows the image; returning false lets Glide set
     * the resource or error drawable itself.
     */
    private void setUserImage(String uuid, final CircularImageView userImage) {
        Glide.with(getActivity())
                .load("")
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        progressBar1.setVisibility(View.GONE);
                        userImage.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar1.setVisibility(View.GONE);
                        userImage.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .centerCrop()
                .placeholder(new IconicsDrawable(getActivity()).icon(MaterialDrawerFont.Icon.mdf_person)
                        .backgroundColorRes(R.color.colorAccent).color(Color.RED).sizeDp(100))
                .dontAnimate()
                .into(userImage);
    }
}
