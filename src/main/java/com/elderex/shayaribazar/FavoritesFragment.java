/*
 * Lists the favorites stored in the local database as a plain, non-swipeable list, or shows an
 * empty-state panel when there are none. onCreateView does all the work once. It reads every row
 * through FavoritesDBHelper, fills the error texts of the shared fragment_category layout and
 * hides its floating button. It then loads one item per row into a FastItemAdapter.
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

import com.marcinorlowski.fonty.Fonty;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.elderex.shayaribazar.entities.FavoritesEntity;
import com.elderex.shayaribazar.managers.FavoritesDBHelper;
import com.elderex.shayaribazar.recylers.FavoriteSwipeableItem;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment {
    private FavoritesDBHelper mDbHelper;
    private FastItemAdapter<FavoriteSwipeableItem> fastItemAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_category, container, false);
        // Applies the Fonty fonts to every view in the inflated tree.
        Fonty.setFonts((ViewGroup) view);
        mDbHelper = new FavoritesDBHelper(getActivity());
        // Favorites are read once, when the view is created, with null passed for both arguments.
        List<FavoritesEntity> favorites = mDbHelper.readFromDatabase(null, null);
        TextView errorHeader = (TextView) view.findViewById(R.id.errorHeader);
        errorHeader.setText("No favorites found");

        TextView errorContent = (TextView) view.findViewById(R.id.errorContent);
        errorContent.setText("Add some by tapping the star button on Elderex");
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.noItemFound);
        FloatingActionButton floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);
        floatingActionButton.setVisibility(View.GONE);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.allItems);
        fastItemAdapter = new FastItemAdapter<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(fastItemAdapter);
        List<FavoriteSwipeableItem> items = new ArrayList<>();
        if (favorites.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.GONE);

            for (int i = 0; i < favorites.size(); i++) {
                FavoritesEntity favoritesEntity = favorites.get(i);
                // Titles go through Html.fromHtml and toString, so any markup is dropped and each
                // row shows plain text.
                items.add(new FavoriteSwipeableItem()
                        .withId(favoritesEntity.getID())
                        .withTitle(Html.fromHtml(favoritesEntity.getTitle()).toString())
                        .withIsSwipeable(false));

            }
            fastItemAdapter.add(items);
            // Selection is enabled after the items are added; no click listener is attached here.
            fastItemAdapter.withSelectable(true);

        } else {
            // With no rows, the empty panel shows the favorites-specific header and hint set
            // above.
            relativeLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        }

        return view;
    }

}
