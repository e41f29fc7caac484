/*
 * Runs a one-time prefix search over the users node and shows the matches as a tappable list.
 * onCreate reads the search term and the "method" extra, finds the list and empty-state views and
 * builds the database reference, and only then calls fetchItemsDataById, which depends on all of
 * them. That method rebuilds the adapters, picks name or email ordering, and on the single result
 * either fills the list or shows the "No user found" panel. Tapping a row opens
 * UserProfileActivity for that user's key.
 */
package com.elderex.shayaribazar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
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
import com.marcinorlowski.fonty.Fonty;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.FooterAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter_extensions.items.ProgressItem;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.icons.MaterialDrawerFont;
import com.pkmmte.view.CircularImageView;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.AppUtils;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.elderex.shayaribazar.recylers.UsersItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists up to 20 users from the "users" node whose name or email starts with the search term given
 * in the intent.
 */
public class UsersSearchActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private LinearLayout linearLayout;
    private ProgressBar progressBar,progressBar1;
    private FooterAdapter<ProgressItem> footerAdapter;
    private FastItemAdapter<UsersItem> fastItemAdapter;
    private FloatingActionButton fabButtn;
    /**
     * method selects the child the query orders by: "m1" means name, and any other value means
     * email. The empty default only holds until onCreate copies the extra.
     */
    private String uId,method="";
    private ImageView imageView;
    private List<String> ids;
    private UserSessionManager sessionManager;
    private RelativeLayout relativeLayout;
    private DatabaseReference databaseReference;
    private Button saveButton;
    private Object userKey;
    private String searchTerm="";

    //Enables saving only when a valid email address is typed
    private TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches()) {
                saveButton.setEnabled(true);
                imageView.setVisibility(View.VISIBLE);
            }else{
                saveButton.setEnabled(false);
                imageView.setVisibility(View.GONE);
                linearLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared fragment_category layout supplies the list, the fab and the empty-state
        // views, so the fab is hidden and the empty message rewritten for this screen.
        setContentView(R.layout.fragment_category);
        Fonty.setFonts(this);

        fabButtn=(FloatingActionButton)findViewById(R.id.fab);
        fabButtn.setVisibility(View.GONE);

        TextView errorTxt=(TextView)findViewById(R.id.errorHeader);
        errorTxt.setText("No user found");

        TextView errorTxtSub=(TextView)findViewById(R.id.errorContent);
        errorTxtSub.setVisibility(View.GONE);

        // Both extras are read here and must be set before fetchItemsDataById runs, since it
        // builds the query from them.
        Intent intent = getIntent();
        if(intent!=null) {
            searchTerm = intent.getStringExtra("item");
            method = intent.getStringExtra("method");
        }

        recyclerView=(RecyclerView) findViewById(R.id.allItems);
        relativeLayout=(RelativeLayout) findViewById(R.id.noItemFound);

        // With prefix "debug" this points at "debug/users", and the query below orders that node's
        // children.
        databaseReference= FirebaseDatabase.getInstance().getReference(AppData.prefix+"/users");
        fetchItemsDataById();
    }

    /**
     * Shows the progress dialog unless one is already up, builds fresh adapters and starts the
     * query; the dialog is dismissed in either callback. Calling it again replaces the adapters,
     * so earlier results are not kept.
     */
    public void fetchItemsDataById() {

        //Show progress dialog
        if(!AppUtils.isProgressDialog())
            AppUtils.showProgressDialogWithoutInternet(this,"Updating..");

        //Intilize Adapters
        footerAdapter=new FooterAdapter<>();
        fastItemAdapter=new FastItemAdapter<>();
        fastItemAdapter.withSelectable(true);

        // The row is read through adapter.getItem(position) rather than the item argument, and
        // returning true marks the click as handled.
        fastItemAdapter.withOnClickListener(new FastAdapter.OnClickListener<UsersItem>() {
            @Override
            public boolean onClick(View v, IAdapter<UsersItem> adapter, UsersItem item, int position) {
                Intent in=new Intent(UsersSearchActivity.this,UserProfileActivity.class);
                in.putExtra("ID",adapter.getItem(position).id);
                // The pic extra is only added when the item has a pic, and it carries that view's
                // text rather than the view itself.
                if(adapter.getItem(position).pic != null)in.putExtra("pic",adapter.getItem(position).pic.getText().toString());
                startActivity(in);
                return true;
            }
        });

        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);

        recyclerView.setLayoutManager(linearLayoutManager);
        // wrap places the footer adapter after the user rows in the same RecyclerView.
        recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));

        Query query;
        // "\uf8ff" sorts after every other character, so only values starting with the term match.
        if(method.equals("m1")) {
            query=databaseReference.orderByChild("name").startAt(searchTerm).endAt(searchTerm+"\uf8ff").limitToFirst(20);
        }else {
            query=databaseReference.orderByChild("email").startAt(searchTerm).endAt(searchTerm+"\uf8ff").limitToFirst(20);
        }

        // A single-value listener reads once and then detaches, so later changes to users do not
        // refresh the list.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        //User search
                        AppUtils.dismissProgressDialog();
                        fastItemAdapter.clear();

                        // Zero children means nothing starts with the term; the else branch below
                        // then shows the empty panel.
                        if(dataSnapshot.getChildrenCount()>0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            relativeLayout.setVisibility(View.GONE);

                            fastItemAdapter.clear();
                            List<UsersItem> items = new ArrayList<>();
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                // A user without "name" or "email" is skipped and logged, as in
                                // the users list.
                                try {
                                // A child whose value is not a map also fails this cast and falls
                                // into the catch below.
                                HashMap<String,Object> obj= (HashMap<String, Object>)postSnapshot.getValue();

                                // purl is optional; without it the item is built with no picture.
                                if(obj.get("purl")!=null) {
                                    items.add(new UsersItem().withId(postSnapshot.getKey())
                                            .withName(obj.get("name").toString())
                                            .withId(postSnapshot.getKey())
                                            .withDescription(obj.get("email").toString()).withPic(obj.get("purl").toString()).withIsSwipeable(false));
                                }else{
                                    items.add(new UsersItem().withId(postSnapshot.getKey())
                                            .withName(obj.get("name").toString())
                                            .withId(postSnapshot.getKey())
                                            .withDescription(obj.get("email").toString()).withIsSwipeable(false));
                                }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // items can be empty even when children came back, if every one was
                            // skipped, and that case shows the same empty panel.
                            if(items.size()>0) {
                                fastItemAdapter.add(items);
                            }else{
                                relativeLayout.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        }else{
                            relativeLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On a failed or refused read only the dialog is dismissed; the list and
                        // empty panel stay in whatever state they had.
                        AppUtils.dismissProgressDialog();
                    }
                });
        // keepSynced keeps the local copy of the whole users node updated, not only the queried
        // range.
        databaseReference.keepSynced(true);
    }

    /**
     * Loads into circularImageView with a 100dp red person icon on the accent colour as
     * placeholder. Both callbacks hide progressBar1 and show the image view, and return false so
     * Glide still puts the result or error on the target itself. dontAnimate swaps images without
     * a fade.
     */
    private void setUserImage(String uuid, final CircularImageView circularImageView) {

        Glide.with(UsersSearchActivity.this)
                .load("").listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                progressBar1.setVisibility(View.GONE);
                circularImageView.setVisibility(View.VISIBLE);
                return false;
            }
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progressBar1.setVisibility(View.GONE);
                circularImageView.setVisibility(View.VISIBLE);
                return false;
            }
        }).centerCrop().placeholder(new IconicsDrawable(UsersSearchActivity.this)
                .icon(MaterialDrawerFont.Icon.mdf_person)
                .backgroundColorRes(R.color.colorAccent)
                .color(Color.RED)
                .sizeDp(100))
                .dontAnimate()
                .into(circularImageView);
    }
}
