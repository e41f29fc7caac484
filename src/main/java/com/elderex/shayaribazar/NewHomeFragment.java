/*
 * Shows the entries stored under the home/new path of the Firebase database as a plain list whose
 * rows cannot be swiped. onCreateView inflates the layout it shares with the reported and
 * submissions screens, fills in the empty-state text, hides the action button and builds the
 * database reference, then calls fetchItemsDataById. That call must come after recyclerView and
 * databaseReference are assigned, because it uses both. It installs a fresh adapter, reads the
 * path once, and then either fills the list or shows the empty-state panel in its place.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class NewHomeFragment extends Fragment {
    /**
     * Points at AppData.prefix + "/home/new/"; assigned in onCreateView before the first fetch
     * reads it.
     */
    private DatabaseReference databaseReference;
    private RecyclerView recyclerView;
    /**
     * Empty-state panel; after a successful load it and recyclerView always have opposite
     * visibility.
     */
    private RelativeLayout relativeLayout;
    private FastItemAdapter<NewSwipeableItem> fastItemAdapter;
    /**
     * Wraps fastItemAdapter, and the wrapped result is the adapter the RecyclerView actually uses.
     */
    private FooterAdapter<ProgressItem> footerAdapter;
    private FavoritesDBHelper mDbHelper;

    public NewHomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category,container,false);
        Fonty.setFonts((ViewGroup) view);

        mDbHelper = new FavoritesDBHelper(getActivity());
        mDbHelper.readFromDatabase(null,null);

        TextView title = (TextView) view.findViewById(R.id.errorHeader);
        title.setText("No Elderex found");
        TextView content = (TextView) view.findViewById(R.id.errorContent);
        // Cleared so the panel shows only the header line.
        content.setText("");
        relativeLayout = (RelativeLayout) view.findViewById(R.id.noItemFound);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // The same fragment_category layout is inflated by the reported and submissions screens,
        // and all three hide this button.
        fab.setVisibility(View.GONE);

        recyclerView = (RecyclerView) view.findViewById(R.id.allItems);

        databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/home/new/");

        // Must follow the assignments above, since the fetch reads recyclerView and
        // databaseReference.
        fetchItemsDataById();
        return view;
    }

    public void fetchItemsDataById(){
        // Dismissed in both onDataChange and onCancelled, so the dialog closes whether the read
        // succeeds or fails.
        AppUtils.showProgressDialogWithoutInternet(getActivity(),"Updating..");

        // Each call builds new adapters and swaps them into the RecyclerView, so a repeat fetch
        // starts from an empty list instead of appending to the old one.
        footerAdapter = new FooterAdapter<>();
        fastItemAdapter = new FastItemAdapter<>();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));

        // Reads the path once; later server changes do not reach the list until this method runs
        // again.
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange (DataSnapshot dataSnapshot) {
                AppUtils.dismissProgressDialog();
                fastItemAdapter.clear();
                // Zero children swaps the list for the "No Elderex found" panel.
                if (dataSnapshot.getChildrenCount() > 0){
                    recyclerView.setVisibility(View.VISIBLE);
                    relativeLayout.setVisibility(View.GONE);
                    fastItemAdapter.clear();
                    List<NewSwipeableItem> items = new ArrayList<>();
                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                        // Each child must hold named fields, because a plain value fails this
                        // cast. id, title, category and subCategory must all be present, since
                        // toString on a missing one throws and ends the loop.
                        Map<String, Object> map = (HashMap<String, Object>) d.getValue();
                        // submittedBy is optional. When it is present the item records the
                        // submitter, and when it is absent that builder step is skipped. In both
                        // branches the title passes through Html.fromHtml, so a stored "<b>Hi</b>"
                        // is shown as "Hi".
                        if(map.get("submittedBy") != null) {
                            items.add(new NewSwipeableItem().withId(map.get("id").toString()).withTitle(Html.fromHtml(map.get("title").toString()).toString()).withCat(map.get("category").toString()).withSubCat(map.get("subCategory").toString()).withSubmittedBy(map.get("submittedBy").toString()).withIsSwipeable(false));
                        }else{
                            items.add(new NewSwipeableItem().withId(map.get("id").toString()).withTitle(Html.fromHtml(map.get("title").toString()).toString()).withCat(map.get("category").toString()).withSubCat(map.get("subCategory").toString()).withIsSwipeable(false));
                        }
                    }
                    // Kept in the order Firebase returns children, ascending by key; the other two
                    // list screens reverse this order and this one does not.
                    fastItemAdapter.add(items);
                }else{
                    relativeLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled (DatabaseError databaseError) {
                // On a failed or denied read only the dialog closes, and list and panel visibility
                // stay as the layout set them.
                AppUtils.dismissProgressDialog();
            }
        });
        // Keeps the device cache of this path synced, so a later read can be answered locally.
        databaseReference.keepSynced(true);
    }
}
