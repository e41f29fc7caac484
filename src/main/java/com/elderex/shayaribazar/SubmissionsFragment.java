/*
 * Shows the signed-in user's own submissions from /users/<uuid>/submissions and lets the user
 * watch a rewarded video to see who liked a verified one. onCreateView reads the session, sets the
 * empty-state text, initialises the ad SDK, registers the ad listener and starts loading the first
 * ad, then loads the list once. Tapping a verified row opens a dialog, and confirming it shows the
 * loaded ad. The listener sets rewarded when the reward is granted. When the ad closes, the
 * listener logs an activity record and opens LikedUsers. The click handler and the listener share
 * the ad instance and the rewarded flag.
 */
package com.elderex.shayaribazar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.marcinorlowski.fonty.Fonty;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.FooterAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback;
import com.mikepenz.fastadapter_extensions.items.ProgressItem;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.AppUtils;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.elderex.shayaribazar.recylers.SubmittedItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class SubmissionsFragment extends Fragment{
    private DatabaseReference databaseReference;
    private SimpleDragCallback touchCallback;
    private ItemTouchHelper touchHelper;
    private FloatingActionButton fabButtn;
    private UserSessionManager sessionManager;
    private String name;
    private String email;
    /**
     * Keys of the submission children from the latest load, rebuilt each time onDataChange runs.
     */
    private List<String> ids;
    private FastItemAdapter<SubmittedItem> fastItemAdapter;
    private FooterAdapter<ProgressItem> footerAdapter;
    private RecyclerView recyclerView;
    private RelativeLayout relativeLayout;
    /**
     * A single instance for the fragment; every close triggers a reload, so the next View Ad tap
     * has an ad to check.
     */
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Session user id, used in the submissions path, in the activity record and as the LikedUsers
     * extra.
     */
    private String uuid;
    /**
     * Set only by onRewarded and cleared only in onRewardedVideoAdClosed, so an ad closed without
     * a granted reward opens nothing.
     */
    private boolean rewarded = false;

    public SubmissionsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category,container,false);
        Fonty.setFonts((ViewGroup) view);

        sessionManager=new UserSessionManager(getActivity());
        HashMap<String, String> user = sessionManager.getUserDetails();
        name=user.get("name");
        email=user.get("mail");
        uuid=user.get("uuid");

        TextView title = (TextView) view.findViewById(R.id.errorHeader);
        title.setText("No elderex found");
        TextView content = (TextView) view.findViewById(R.id.errorContent);
        content.setText("Submit one, by pressing the + button the elderex page");
        relativeLayout = (RelativeLayout) view.findViewById(R.id.noItemFound);

        // uuid must already be read above; if it is null, string concatenation puts "null" into
        // the path.
        databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + uuid + "/submissions");

        fabButtn = (FloatingActionButton) view.findViewById(R.id.fab);
        fabButtn.setVisibility(View.GONE);

        recyclerView = (RecyclerView) view.findViewById(R.id.allItems);

        // Initialised before the ad instance is fetched on the next line.
        MobileAds.initialize(getActivity(),"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded () {
            }

            @Override
            public void onRewardedVideoAdOpened () {
            }

            @Override
            public void onRewardedVideoStarted () {
            }

            @Override
            public void onRewardedVideoAdClosed () {
                // Reloads on every close, rewarded or not, so that isLoaded can be true again when
                // the user next confirms the dialog.
                loadRewardedVideoAd();
                if(rewarded){
                    // Cleared before the writes, so one granted reward logs one record and opens
                    // LikedUsers once.
                    rewarded=false;
                    // Formats the time in the default locale as weekday, day, month name, year and
                    // 24-hour time, and stores it as display text rather than a timestamp.
                    DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
                    String date = df.format(Calendar.getInstance().getTime());
                    final DatabaseReference databaseReferenceActivity = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/activities");
                    // push generates a unique key on the device, so the five separate setValue
                    // calls below all land under one new activity record.
                    final String key = databaseReferenceActivity.push().getKey();
                    databaseReferenceActivity.child(key).child("uuid").setValue(uuid);
                    databaseReferenceActivity.child(key).child("category").setValue("completed Rewarded Ad");
                    databaseReferenceActivity.child(key).child("time").setValue(date);
                    databaseReferenceActivity.child(key).child("name").setValue(name);
                    databaseReferenceActivity.child(key).child("id").setValue("");

                    // LikedUsers receives the user's uuid under the key ID, while the tapped
                    // item's urlLikes was placed in AppData.urlLikes before the ad was shown.
                    Intent in = new Intent(getActivity(), LikedUsers.class);
                    in.putExtra("ID",uuid);
                    startActivity(in);
                }
            }

            @Override
            public void onRewarded (RewardItem rewardItem) {
                // Only records the reward; the follow-up waits for the close callback.
                rewarded = true;
            }

            @Override
            public void onRewardedVideoAdLeftApplication () {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad (int i) {
                // No retry happens here. After a failed load, the next attempt comes only when an
                // ad closes or the view is created again.
                Toast.makeText(getActivity(),"Unable to load ad, please try after some time",Toast.LENGTH_SHORT).show();
            }
        });
        loadRewardedVideoAd();

        fetchItemsDataById();
        return view;
    }

    private void loadRewardedVideoAd () {
        // The outcome arrives through the listener registered in onCreateView, not as a return
        // value.
        mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
    }


    public void fetchItemsDataById(){
        // show is called only when AppUtils.isProgressDialog reports false, and the dialog is
        // dismissed in both read callbacks.
        if(!AppUtils.isProgressDialog()){
            AppUtils.showProgressDialogWithoutInternet(getActivity(),"Updating..");
        }

        // New adapters on every call replace the old ones, along with the click listener attached
        // below.
        footerAdapter = new FooterAdapter<>();
        fastItemAdapter = new FastItemAdapter<>();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));

        fastItemAdapter.withSelectable(true);
        fastItemAdapter.withOnClickListener(new FastAdapter.OnClickListener<SubmittedItem>() {
            @Override
            public boolean onClick (View v, IAdapter<SubmittedItem> adapter, final SubmittedItem item, int position) {
                // Only rows whose status is "verified" and whose title is set open the dialog. For
                // any other row the click does nothing but is still consumed by returning true.
                if (adapter.getAdapterItem(position).status.equals("verified") && item.title!=null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Want to know who liked your Elderex?");
                    builder.setPositiveButton("View Ad", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            // Stored before the ad is shown, so it is already set when the close
                            // handler starts LikedUsers.
                            AppData.urlLikes = item.urlLikes;
                            // If the ad has not finished loading, the user sees a toast and the
                            // dialog still closes.
                            if(mRewardedVideoAd.isLoaded()){
                                mRewardedVideoAd.show();
                            }else{
                                Toast.makeText(getActivity(),"Unable to load ad, please try again",Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                return true;
            }
        });

        // Single read; new submissions appear only after another fetch.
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
                    List<SubmittedItem> items = new ArrayList<>();
                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                        String key = d.getKey();
                        Map<String, Object> map = (HashMap<String, Object>) d.getValue();
                        ids.add(key);
                        // id, category, submittedOn and status must all be present on each child,
                        // because toString on a missing one throws and ends the loop.
                        items.add(new SubmittedItem().withId(map.get("id").toString()).withCat(map.get("category").toString()).withDate(map.get("submittedOn").toString()).withStatus(map.get("status").toString()).withIsSwipeable(true));
                    }
                    // Children arrive in ascending key order, so reversing puts the highest key on
                    // top: keys a, b, c are listed c, b, a.
                    Collections.reverse(items);
                    fastItemAdapter.add(items);
                }else{
                    relativeLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled (DatabaseError databaseError) {
                // Only the dialog is closed, and list and panel visibility stay as they were.
                AppUtils.dismissProgressDialog();
            }
        });
        // Keeps the device cache of this user's submissions synced for later reads.
        databaseReference.keepSynced(true);
    }
}
