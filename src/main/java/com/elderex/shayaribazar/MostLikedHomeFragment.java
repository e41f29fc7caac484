/*
 * Shows the entries stored under home/mostLiked below AppData.prefix as a read-only list with the
 * most liked first. onCreateView applies fonts, hides the add button, sets the empty-state texts
 * and calls fetchItemsDataById. That method builds fresh adapters and reads the node once, ordered
 * by likes. No listener stays attached, so new data appears only when fetchItemsDataById is called
 * again.
 */
package com.elderex.shayaribazar;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.marcinorlowski.fonty.Fonty;
import com.mikepenz.fastadapter.adapters.FooterAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter_extensions.items.ProgressItem;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.AppUtils;
import com.elderex.shayaribazar.managers.FavoritesDBHelper;
import com.elderex.shayaribazar.recylers.NewSwipeableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MostLikedHomeFragment extends Fragment {

    private DatabaseReference databaseReference;
    private FastItemAdapter<NewSwipeableItem> fastItemAdapter;
    private FooterAdapter<ProgressItem> footerAdapter;
    private FavoritesDBHelper mDbHelper;
    private RelativeLayout relativeLayout;

    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_category, container, false
        );

        // Applies the app's fonts to every view in the inflated layout, so it must run before the
        // texts are set.
        Fonty.setFonts((ViewGroup) view);

        TextView errorHeader = (TextView) view.findViewById(R.id.errorHeader);
        errorHeader.setText("No Elderex found");

        TextView errorContent = (TextView) view.findViewById(R.id.errorContent);
        errorContent.setText("");

        relativeLayout = (RelativeLayout) view.findViewById(R.id.noItemFound);

        FloatingActionButton fabButtn = (FloatingActionButton) view.findViewById(R.id.fab);
        // This list has no add action, so the shared layout's button is hidden.
        fabButtn.setVisibility(View.GONE);

        recyclerView = (RecyclerView) view.findViewById(R.id.allItems);

        databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix+"/home/mostLiked/");

        fetchItemsDataById();

        return view;
    }

    /**
     * Opens the progress dialog only if none is showing; either callback closes it.
     */
    public void fetchItemsDataById () {

        if(!AppUtils.isProgressDialog()){
            AppUtils.showProgressDialogWithoutInternet(getActivity(), "Updating..");
        }

        footerAdapter = new FooterAdapter<>();

        fastItemAdapter = new FastItemAdapter<>();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));

        // Children come back in ascending order of their likes value, which the reverse below
        // turns around.
        Query query =  databaseReference.orderByChild("likes");

        // A single read, so later changes to the node do not refresh the list.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                AppUtils.dismissProgressDialog();

                fastItemAdapter.clear();

                if(dataSnapshot.getChildrenCount() > 0){
                    recyclerView.setVisibility(View.VISIBLE);
                    relativeLayout.setVisibility(View.GONE);
                    fastItemAdapter.clear();
                    List<NewSwipeableItem> items = new ArrayList<>();
                    for (DataSnapshot child: dataSnapshot.getChildren()) {
                        Map<String, Object> obj = (HashMap<String, Object>) child.getValue();

                        // "submittedBy" is optional, and rows without it are built without a
                        // submitter; "id", "title", "category" and "subCategory" are expected on
                        // every entry.
                        if(obj.get("submittedBy") != null){
                            // Html.fromHtml turns the stored title's markup into plain text before
                            // it is shown.
                            items.add(new NewSwipeableItem().withId(obj.get("id").toString()).withTitle(Html.fromHtml(obj.get("title").toString()).toString()).withCat(obj.get("category").toString()).withSubCat(obj.get("subCategory").toString()).withSubmittedBy(obj.get("submittedBy").toString()).withIsSwipeable(false));
                        } else {
                            items.add(new NewSwipeableItem().withId(obj.get("id").toString()).withTitle(Html.fromHtml(obj.get("title").toString()).toString()).withCat(obj.get("category").toString()).withSubCat(obj.get("subCategory").toString()).withIsSwipeable(false));
                        }

                    }

                    // Reversal puts the most liked first, e.g. likes 3, 10 and 25 arrive in that
                    // order and are shown as 25, 10, 3.
                    Collections.reverse(items);

                    fastItemAdapter.add(items);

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

        // Keeps this node cached and synced locally, so a later call can be answered from the
        // local copy.
        databaseReference.keepSynced(true);
    }

}
