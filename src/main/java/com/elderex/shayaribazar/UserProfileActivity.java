/*
 * Shows one user's profile, chosen by the "ID" intent extra: the name, optionally the email and
 * the keys of the user's likes, a profile picture, and the user's submissions. onCreate reads the
 * viewer's role from the session and points databaseReference at the user's node. It then calls
 * setLikes before setSubs, and that order matters: setSubs repoints the same field at the
 * submissions child, while setLikes has already registered its one-shot listener on the user node.
 * The picture is first drawn from the "pic" extra, then redrawn by updatePic when the user node
 * arrives with a "purl" value. Both database reads are single-shot, so the screen does not follow
 * later changes.
 */
package com.elderex.shayaribazar;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.marcinorlowski.fonty.Fonty;
import com.mikepenz.fastadapter.adapters.FooterAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter_extensions.items.ProgressItem;
import com.pkmmte.view.CircularImageView;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.AppUtils;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.elderex.shayaribazar.recylers.SubmittedUserItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserProfileActivity extends AppCompatActivity {

    TextView name, email;
    private RecyclerView recyclerView;
    private FastItemAdapter<SubmittedUserItem> fastItemAdapter;
    private FooterAdapter<ProgressItem> footerAdapter;
    private DatabaseReference databaseReference;
    private CardView likesCard, subsCard;
    private TextView likesHeader, subsHeader;
    private LinearLayout mailLayout;

    private CircularImageView circularImageView;
    /**
     * Bucket root from which the "storage" picture case resolves profilePics/<id>.png to a
     * download URL.
     */
    private String storageURL = "gs://YOUR_STORAGE_BUCKET";
    String id;
    private String role;
    private UserSessionManager userSessionManager;
    private String LoginName;
    private String LoginMail;
    private String LoginPass;
    private String lMethod;

    private String requestedCamera;
    private String requestedGallery;

    private EditText txtButton;
    private String purl;

    private String uuid;
    private boolean photoUpdated = false;
    /**
     * Last picture string applied to the profile image, set from the "pic" extra in onCreate and
     * from the node's purl in updatePic.
     */
    String pic;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        Fonty.setFonts(this);


        //Sesion manager
        UserSessionManager session = new UserSessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // role decides in setSubs whether every submission or only verified ones are listed; it
        // must be non-null by then, because the listener calls role.equals on it.
        role = user.get("role");
        Intent intent = getIntent();
        if (intent != null) {
            id = intent.getStringExtra("ID");
            // Points at the user's own node, for example prefix/users/abc for ID "abc"; setLikes
            // reads this before setSubs replaces it.
            databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + id);
        }
        name = findViewById(R.id.profileName);
        email = findViewById(R.id.profileEmail);
        recyclerView = findViewById(R.id.allSubs);

        likesCard = findViewById(R.id.likesCard);
        subsCard = findViewById(R.id.subsCard);
        likesHeader = findViewById(R.id.likesHeader);
        subsHeader = findViewById(R.id.subsHeader);
        mailLayout = findViewById(R.id.mailLayout);
        // Only the absence of a ShowLikes extra shows the email and the likes list; any non-null
        // value hides both.
        if (intent.getStringExtra("ShowLikes") == null) {
            setLikes(true);
        } else {
            setLikes(false);
        }

        // Must run after setLikes, because it reassigns databaseReference to the submissions
        // child.
        setSubs();

        circularImageView = findViewById(R.id.circularImageProfileTab);
        try {
            if (intent.getStringExtra("pic") != null) {
                photoUpdated = true;
                pic = intent.getStringExtra("pic");
                // Every "s96" substring becomes "s150", so an extra "a/s96/b" loads "a/s150/b".
                // Only an extra equal to exactly "storage" (which contains no "s96") takes the
                // Firebase Storage branch.
                String largerPic = pic.replace("s96", "s150");
                if (largerPic.equals("storage")) {
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    StorageReference storageReference = storage.getReferenceFromUrl(storageURL);
                    StorageReference pictureRef = storageReference.child("profilePics/" + id + ".png");
                    // The download URL arrives asynchronously, so the image may be set after
                    // onCreate returns; any exception from Glide inside the callback is printed
                    // rather than thrown.
                    pictureRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri downloadUrl) {
                            String pic = downloadUrl.toString().replace("s96", "s150");
                            try {
                                Glide.with(UserProfileActivity.this)
                                        .load(pic)
                                        .override(30, 30)
                                        .placeholder(R.drawable.icon_user_elderex)
                                        .dontAnimate()
                                        .into(circularImageView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else {
                    Glide.with(this)
                            .load(largerPic)
                            .override(150, 150)
                            .placeholder(R.drawable.icon_user_elderex)
                            .dontAnimate()
                            .into(circularImageView);

                }

            } else {
                // With no "pic" extra, the default user icon fills the view until updatePic
                // possibly replaces it.
                Glide.with(this)
                        .load(R.drawable.icon_user)
                        .override(150, 150)
                        .placeholder(R.drawable.icon_user)
                        .dontAnimate()
                        .into(circularImageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the user node once and fills the name, and when showLikes is true also the email and
     * likes list; otherwise it hides the mail row and the likes card. A non-null purl is handed to
     * updatePic, which redraws the picture loaded in onCreate.
     */
    private void setLikes(final boolean showLikes) {
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing user node has zero children, so the whole card is left as laid out.
                if (dataSnapshot.getChildrenCount() > 0) {
                    Map<String, Object> obj = (HashMap<String, Object>) dataSnapshot.getValue();
                    // The node must hold "name"; toString on a missing key would throw inside this
                    // callback.
                    name.setText(obj.get("name").toString());
                    if (showLikes)
                        email.setText(obj.get("email").toString());
                    else mailLayout.setVisibility(View.GONE);
                    // Glide targets the same view as onCreate did, so this newer request replaces
                    // the earlier one.
                    if (obj.get("purl") != null)
                        updatePic(obj.get("purl").toString());
                    if (showLikes && obj.get("likes") != null) {
                        HashMap<String, String> objLikes = (HashMap<String, String>) obj.get("likes");
                        // Only the keys of the likes map are shown; the values are ignored. For
                        // example, {p1: x, p2: y} lists p1 and p2 and sets the header to "2
                        // likes", in the map's iteration order.
                        Object[] objectArray = objLikes.keySet().toArray();
                        String[] values = Arrays.copyOf(objectArray, objectArray.length, String[].class);
                        likesHeader.setText(values.length + " likes");
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                                (UserProfileActivity.this, R.layout.row_likes, values);

                        ListView listView = findViewById(R.id.allLikes);
                        listView.setAdapter(adapter);
                        Fonty.setFonts(listView);
                        // Lets the list scroll inside its scrolling parent; the call exists only
                        // from Lollipop on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            listView.setNestedScrollingEnabled(true);
                        }
                    } else {
                        // Reached both when likes were not requested and when the node has no
                        // likes entry.
                        likesCard.setVisibility(View.GONE);
                    }
                }

            }

            // A cancelled read leaves the card with its layout defaults.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds the submissions list with a footer wrapper and loads the user's submissions once.
     * Administrators see every entry; other roles see only entries whose status is "verified".
     * Each entry must carry id, category, submittedOn and status, or toString on a missing key
     * throws inside the callback.
     */
    public void setSubs() {
        footerAdapter = new FooterAdapter<>();
        fastItemAdapter = new FastItemAdapter<SubmittedUserItem>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));
        // Overwrites the field set in onCreate; from here on, databaseReference refers to the
        // submissions child.
        databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + id + "/submissions");
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Dismisses the shared progress dialog kept by AppUtils, whoever showed it.
                AppUtils.dismissProgressDialog();
                fastItemAdapter.clear();


                if (dataSnapshot.getChildrenCount() > 0) {
                    subsCard.setVisibility(View.VISIBLE);
                    fastItemAdapter.clear();
                    List<SubmittedUserItem> items = new ArrayList<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {


                        Map<String, Object> obj = (HashMap<String, Object>) child.getValue();
                        // Administrators get every submission regardless of status.
                        if (role.equals("Administrator")) {
                            items.add(new SubmittedUserItem()
                                    .withId(obj.get("id").toString())
                                    .withCat(obj.get("category").toString())
                                    .withDate(obj.get("submittedOn").toString())
                                    .withStatus(obj.get("status").toString())
                                    .withIsSwipeable(true));
                        } else {
                            // Non-administrators see only entries whose status equals "verified"
                            // exactly.
                            if (obj.get("status").toString().equals("verified")) {
                                items.add(new SubmittedUserItem()
                                        .withId(obj.get("id").toString())
                                        .withCat(obj.get("category").toString())
                                        .withDate(obj.get("submittedOn").toString())
                                        .withStatus(obj.get("status").toString())
                                        .withIsSwipeable(true));
                            }

                        }

                    }
                    // Children arrive in key order, so reversing puts the highest key first.
                    Collections.reverse(items);
                    fastItemAdapter.add(items);
                    // Counts only the entries that passed the role filter; three submissions with
                    // one verified shows "1 submissions" to a non-administrator, and the card
                    // stays visible even when the count is 0.
                    subsHeader.setText(items.size() + " submissions");
                } else {
                    // Hidden only when the user has no submissions node at all.
                    subsCard.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppUtils.dismissProgressDialog();
            }
        });
        // Asks the Firebase client to keep this path cached locally and synced.
        databaseReference.keepSynced(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the same picture rules as onCreate to a URL taken from the user node: "s96" becomes
     * "s150", exactly "storage" fetches profilePics/<id>.png from the bucket, and any other value
     * loads directly. A null URL falls back to the default icon, though setLikes only calls this
     * with a non-null purl.
     */
    private void updatePic(String photoUrl) {
        try {
            if (photoUrl != null) {
                photoUpdated = true;
                pic = photoUrl;
                String largerPic = pic.replace("s96", "s150");
                if (largerPic.equals("storage")) {
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    StorageReference storageReference = storage.getReferenceFromUrl(storageURL);
                    StorageReference pictureRef = storageReference.child("profilePics/" + id + ".png");
                    pictureRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri downloadUrl) {
                            String pic = downloadUrl.toString().replace("s96", "s150");
                            try {
                                Glide.with(UserProfileActivity.this)
                                        .load(pic)
                                        .override(30, 30)
                                        .placeholder(R.drawable.icon_user_elderex)
                                        .dontAnimate()
                                        .into(circularImageView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else {
                    Glide.with(this)
                            .load(largerPic)
                            .override(150, 150)
                            .placeholder(R.drawable.icon_user_elderex)
                            .dontAnimate()
                            .into(circularImageView);

                }

            } else {
                Glide.with(this)
                        .load(R.drawable.icon_user)
                        .override(150, 150)
                        .placeholder(R.drawable.icon_user)
                        .dontAnimate()
                        .into(circularImageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
