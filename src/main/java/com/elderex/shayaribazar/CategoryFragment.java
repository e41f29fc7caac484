/*
 * Shows the entries stored under one category and subcategory in Firebase Realtime Database and
 * lets users add and moderate them. The data path comes from the static selections in AppData
 * (prefix, category, subcategory and verification mode). onCreateView must run first: it wires the
 * views, the swipe helper, the submit button and the banner ad. updateFragment then rebuilds the
 * query and picks one of three fetchers (by key, by likes or by title). Each fetcher resets the
 * adapters and the paging cursors that its matching loadMore method reads when the list scrolls
 * near its end. Submissions go to the unverified branch under a key from a transactional counter.
 * A right swipe approves an item into the verified branch and a left swipe moves it to the deleted
 * branch, each after a three-second undo window. Both update user submission records, an activity
 * log, a ten-slot "home/new" list, and push notifications sent as Volley GET requests.
 */
package com.elderex.shayaribazar;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.marcinorlowski.fonty.Fonty;
import com.mikepenz.fastadapter.adapters.FooterAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback;
import com.mikepenz.fastadapter_extensions.items.ProgressItem;
import com.mikepenz.fastadapter_extensions.scroll.EndlessRecyclerOnScrollListener;
import com.mikepenz.fastadapter_extensions.swipe.SimpleSwipeCallback;
import com.mikepenz.fastadapter_extensions.swipe.SimpleSwipeDragCallback;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderex.shayaribazar.entities.NewestEntity;
import com.elderex.shayaribazar.entities.ElderexEntity;
import com.elderex.shayaribazar.entities.SubmittedElderexEntity;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.AppUtils;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.elderex.shayaribazar.managers.VolleySingleton;
import com.elderex.shayaribazar.recylers.CategorySwipeableItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ItemSwipeCallback so that the SimpleSwipeDragCallback built in onCreateView, which is
 * given this fragment, reports finished swipes to itemSwiped.
 */
public class CategoryFragment extends Fragment implements SimpleSwipeCallback.ItemSwipeCallback {
    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every fetch, so itemSwiped and the loadMore methods always
     * work on the list currently shown.
     */
    private FastItemAdapter<CategorySwipeableItem> fastItemAdapter;
    private SimpleDragCallback touchCallback;
    private ItemTouchHelper touchHelper;
    /**
     * Points at the list node for the current selection. updateFragment rebuilds it, every query
     * reads from it, and itemSwiped deletes moderated children from it.
     */
    private DatabaseReference databaseReference;
    private EditText elderexInput;
    /**
     * Wraps fastItemAdapter inside the RecyclerView and only ever holds the progress spinner shown
     * while another page loads.
     */
    private FooterAdapter<ProgressItem> footerAdapter;
    private FloatingActionButton fabButtn;
    private UserSessionManager sessionManager;
    /**
     * The user fields come from the session in onCreateView. lastTitle is the paging cursor for
     * title order, and lastMaxLike with lastMaxLikeId is the (likes, key) cursor for likes order.
     */
    private String role, name, email, prefLang, uuid, lastTitle, lastMaxLike, lastMaxLikeId;
    private RelativeLayout relativeLayout;
    /**
     * Keys shown on the last page in likes or title order. The next page's query includes its
     * starting cursor, so these keys are used to drop repeats.
     */
    private List<String> ids;
    /**
     * Per-response child counter. Every fetch and load-more resets it to 0 before its query runs.
     */
    private int count = 0;
    /**
     * Key cursor for key order: the smallest key displayed so far, which becomes the inclusive
     * upper bound of the next loadMoreById query.
     */
    private String oldestID = "";
    private EndlessRecyclerOnScrollListener scrollListener;
    /**
     * Page size for all three sort orders.
     */
    private final static int TOTAL_ITEM_EACH_LOAD = 20;
    /**
     * loadMoreByLikes does nothing until fetchItemsDataByLikes sets loadMore to true. isSwipeable
     * is set in updateFragment and copied into every item built afterwards.
     */
    private boolean loadMore = false, isSwipeable = true;

    /**
     * adView and mAdView are both looked up with R.id.adView, so they refer to the same banner
     * view.
     */
    private AdView adView;
    private AdView mAdView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fonty replaces the fonts on every text view in the inflated tree. This must happen
        // before the views are used.
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        Fonty.setFonts((ViewGroup) view);
        sessionManager = new UserSessionManager(getActivity());
        // The session map supplies name, email, role, uuid and language. Any of them may be null,
        // for example when nobody is logged in.
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        name = userDetails.get("name");
        email = userDetails.get("mail");
        role = userDetails.get("role");
        uuid = userDetails.get("uuid");
        prefLang = userDetails.get("selectedLanguage");
        // With no saved language the chooser dialog opens. Because it can be dismissed without a
        // choice, it will show again the next time this view is created.
        if (prefLang == null)
            showLangDialog();
        TextView textView = view.findViewById(R.id.errorHeader);
        textView.setText("No elderex found");
        relativeLayout = view.findViewById(R.id.noItemFound);
        // Builds the path prefix/elderex/<category>/<subcategory>/<mode>. keepSynced keeps a local
        // copy of that node current, which the offline reads in this class rely on.
        databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + AppData.selectedCategory + "/" + AppData.selectedSubCategory + "/" + AppData.verificationMode);
        databaseReference.keepSynced(true);
        fabButtn = (FloatingActionButton) view.findViewById(R.id.fab);
        fabButtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guests get a dialog offering the Login or Signup activity. Logged-in users go
                // straight to the submission dialog.
                if (!sessionManager.isUserLoggedIn()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("You are not logged in!");
                    builder.setMessage("To use all the features like collaborating, liking elderex etc, you need to login.");
                    builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(getActivity(), Login.class);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("Sign up", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(getActivity(), Signup.class);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                } else {
                    submitElderex();
                }
            }
        });
        // This local databaseReference hides the field and points at the category's subcategory
        // list. Because addValueEventListener stays attached, every change to that list runs this
        // callback again.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + AppData.selectedCategory + "/subcategories");
        databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    // Assumes the node holds an array of strings. Each update refreshes the host's
                    // right drawer and resets the selected subcategory to the first entry in lower
                    // case, so the host must be a MainActivity.
                    List<String> subCategories = (ArrayList<String>) dataSnapshot.getValue();
                    ((MainActivity) getActivity()).updateRightDrawer(subCategories);
                    AppData.selectedSubCategory = subCategories.get(0).toLowerCase();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Applies to the subcategories reference, not to the list field.
        databaseReference.keepSynced(true);
        recyclerView = view.findViewById(R.id.allItems);
        // Leave-behind icons: a cross on dark red for a left swipe (reject) and a check on dark
        // green for a right swipe (approve).
        Drawable leaveBehindDrawableLeft = new IconicsDrawable(getActivity()).icon(FontAwesome.Icon.faw_times).color(Color.WHITE).sizeDp(24);
        Drawable leaveBehindDrawableRight = new IconicsDrawable(getActivity()).icon(FontAwesome.Icon.faw_check).color(Color.WHITE).sizeDp(24);
        // The fragment is the swipe callback and the first argument is null. Left-swipe colour and
        // icon are set in the constructor; the right-swipe ones are set through the with methods.
        touchCallback = new SimpleSwipeDragCallback(
                null,
                this,
                leaveBehindDrawableLeft,
                ItemTouchHelper.LEFT,
                ContextCompat.getColor(getActivity(), R.color.md_red_900))
                .withBackgroundSwipeRight(ContextCompat.getColor(getActivity(), R.color.md_green_900))
                .withLeaveBehindSwipeRight(leaveBehindDrawableRight);
        touchHelper = new ItemTouchHelper(touchCallback); // Create ItemTouchHelper and pass with parameter the SimpleDragCallback
        touchHelper.attachToRecyclerView(recyclerView); // Attach ItemTouchHelper to RecyclerView

        adView = view.findViewById(R.id.adView);

        // Reads the showAds flag once. The banner loads only when the flag is "yes" and the role
        // is not null and not "Administrator"; in every other case it is hidden.
        DatabaseReference postRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/home/showAds");
        postRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot ) {
                if (dataSnapshot.getValue().toString().equals("yes")) {
                    if (role != null && !role.equals("Administrator")) {
                        // MobileAds is initialised only on the branch that loads an ad. The
                        // request is built with a test device added.
                        MobileAds.initialize(getActivity(),
                                "YOUR_AD_UNIT_ID");
                        adView.setAdSize(AdSize.BANNER);

                        mAdView = view.findViewById(R.id.adView);

                        AdRequest adRequest = new AdRequest.Builder()
                                .addTestDevice("YOUR_TEST_DEVICE_ID")
                                .build();
                        mAdView.loadAd(adRequest);
                    }
                    else {
                        adView.setVisibility(View.GONE);
                    }
                }
                else {
                    adView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        return view;
    }

    /**
     * Shows the language chooser. Picking a radio button saves "english", "hindi" or "punjabi"
     * through createUserLoginSession with a second argument of 1, then closes the dialog.
     */
    private void showLangDialog() {
        LayoutInflater li = getLayoutInflater();
        View dialoglayout = li.inflate(R.layout.dialog_lang_pref, null);
        Fonty.setFonts((ViewGroup) dialoglayout);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        RadioGroup radioGroup = dialoglayout.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                if (i == R.id.radioButton)
                    sessionManager.createUserLoginSession("english", 1);
                else if (i == R.id.radioButton2)
                    sessionManager.createUserLoginSession("hindi", 1);
                else if (i == R.id.radioButton3)
                    sessionManager.createUserLoginSession("punjabi", 1);
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the submission dialog, which shows the current category and subcategory. elderexInput
     * is stored in the field because validate and the commit callback read it from there.
     */
    public void submitElderex() {
        LayoutInflater li = getActivity().getLayoutInflater();
        View dialoglayout = li.inflate(R.layout.dialog_add_elderex, null);
        Fonty.setFonts((ViewGroup) dialoglayout);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        elderexInput = (EditText) dialoglayout.findViewById(R.id.input_name_login);
        Button saveButton = (Button) dialoglayout.findViewById(R.id.saveButton);
        TextView categoryText = dialoglayout.findViewById(R.id.category);
        categoryText.setText("Category: " + AppData.selectedCategory);
        TextView subCategoryText = dialoglayout.findViewById(R.id.subCategory);
        subCategoryText.setText("Sub category: " + AppData.selectedSubCategory);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens, and no message is shown, when validation fails or AppUtils
                // reports no internet.
                if (validate()) {
                    if (AppUtils.isInternetAvailable()) {
                        // A one-element array lets the anonymous transaction handler pass the
                        // padded number on to its onComplete.
                        final String[] paddedCounter = new String[1];
                        DatabaseReference postRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + AppData.selectedCategory + "/" + AppData.selectedSubCategory + "/unverified/counter");
                        postRef.runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                // Firebase may run doTransaction several times, including once
                                // with a null or stale cached value. Every run recomputes
                                // paddedCounter from the value it is given, so the last run
                                // decides the key.
                                paddedCounter[0] = mutableData.getValue(String.class);
                                if (paddedCounter[0] == null) {
                                    paddedCounter[0] = "0";
                                }
                                // The counter is stored as a decimal string, and a missing counter
                                // is treated as "0". Example: a stored "41" gives num 42.
                                int num = Integer.parseInt(paddedCounter[0]);
                                num = num + 1;
                                // Left-pads to six digits based on the digit count. Example: 42
                                // has 2 digits, giving "000042". Numbers of seven or more digits
                                // are used unpadded.
                                switch (("" + num).length()) {
                                    case 1:
                                        paddedCounter[0] = "00000" + num;
                                        break;
                                    case 2:
                                        paddedCounter[0] = "0000" + num;
                                        break;
                                    case 3:
                                        paddedCounter[0] = "000" + num;
                                        break;
                                    case 4:
                                        paddedCounter[0] = "00" + num;
                                        break;
                                    case 5:
                                        paddedCounter[0] = "0" + num;
                                        break;
                                    default:
                                        paddedCounter[0] = "" + num;
                                }
                                // Set value and report transaction success
                                mutableData.setValue("" + num);
                                // The counter node receives the unpadded number ("42"), while the
                                // entry key uses the padded form ("000042").
                                return Transaction.success(mutableData);
                            }

                            @Override
                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                Log.d("Trans Star", "postTransaction:onComplete:" + databaseError);
                                // Only runs when no error is reported. The dialog closes first,
                                // then the entry is written.
                                if (databaseError == null) {
                                    dialog.dismiss();
                                    DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + AppData.selectedCategory + "/" + AppData.selectedSubCategory + "/unverified");
                                    // The key is "<subcategory>_000042". Newlines become <br /> so
                                    // that Html.fromHtml in the fetchers turns them back into line
                                    // breaks.
                                    dbRef.child(AppData.selectedSubCategory + "_" + paddedCounter[0]).child("title").setValue(elderexInput.getText().toString().replaceAll("\\n", "<br />"));
                                    // For everyone but administrators, this block records the
                                    // submitter's uuid on the entry, adds a submission record to
                                    // the user's profile, and logs a "submitted" activity.
                                    if (!role.equals("Administrator")) {
                                        dbRef.child(AppData.selectedSubCategory + "_" + paddedCounter[0]).child("submittedBy").setValue(uuid);
                                        Calendar c = Calendar.getInstance();
                                        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
                                        String formattedDate = df.format(c.getTime());
                                        // The record holds the new key, status "unverified",
                                        // today's date as dd-MMM-yyyy, and a label with the first
                                        // letter of category and subcategory upper-cased. Example:
                                        // "poems" and "sad" give "Poems, Sad".
                                        SubmittedElderexEntity entity = new SubmittedElderexEntity(AppData.selectedSubCategory + "_" + paddedCounter[0], "unverified", formattedDate, AppData.selectedCategory.substring(0, 1).toUpperCase() + AppData.selectedCategory.substring(1) + ", " + AppData.selectedSubCategory.substring(0, 1).toUpperCase() + AppData.selectedSubCategory.substring(1));
                                        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + uuid).child("submissions").push().setValue(entity);
                                        DateFormat df1 = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
                                        String date = df1.format(Calendar.getInstance().getTime());
                                        DatabaseReference databaseReferenceActivity = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/activities");
                                        // push().getKey() only creates a unique key. The five
                                        // setValue calls that follow each write one field under
                                        // it.
                                        String key = databaseReferenceActivity.push().getKey();
                                        databaseReferenceActivity.child(key).child("uuid").setValue(uuid);
                                        databaseReferenceActivity.child(key).child("category").setValue("submitted");
                                        databaseReferenceActivity.child(key).child("time").setValue(date);
                                        databaseReferenceActivity.child(key).child("name").setValue(name);
                                        databaseReferenceActivity.child(key).child("id").setValue(AppData.selectedSubCategory + "_" + paddedCounter[0]);
                                    }
                                    // Only non-administrator submissions alert the admins. The
                                    // confirmation dialog shows for every role.
                                    if (!role.equals("Administrator"))
                                        notifyAdmins();
                                    AppUtils.showDialog(getActivity(), "Elderex submitted", "We will notify you once verified.");
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reads the admins node as a list of user ids. For each id it reads that user's fcm token and,
     * unless the token is missing or "out", calls sendNotification with a URL carrying the
     * submitter's name and the category.
     */
    private void notifyAdmins() {
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/admins/");
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    // The cast expects admins to be stored as an array, so the list index order
                    // follows the stored order.
                    final ArrayList<Object> admins = (ArrayList<Object>) dataSnapshot.getValue();
                    for (int i = 0; i < admins.size(); i++) {
                        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + admins.get(i) + "/fcm");
                        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null && !dataSnapshot.getValue().toString().equals("out")) {
                                    // Title and body are passed through Uri.encode so that spaces
                                    // and commas survive in the query string. The token is
                                    // appended to AppData.NotiURL as it is.
                                    String url = AppData.NotiURL + dataSnapshot.getValue().toString() + "&title=" + Uri.encode(name + " has submitted a new Elderex") + "&body=" + Uri.encode("Category " + AppData.selectedCategory + ", " + AppData.selectedSubCategory);
                                    sendNotification(url);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                        // Marks each admin's token node to be kept in sync locally.
                        dbRef.keepSynced(true);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        dbRef.keepSynced(true);
    }

    /**
     * Queues a GET on the shared Volley queue and ignores both the response and any error, so a
     * failed notification never affects the caller.
     */
    private void sendNotification(String url) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Accepts 40 to 250 characters inclusive and shows the reason on the field. Example: 260
     * characters gives "remove the remaining 10 characters". setError(null) clears any earlier
     * message.
     */
    private boolean validate() {
        boolean valid = true;
        if (elderexInput.getText().toString().isEmpty()) {
            elderexInput.setError("Enter a valid elderex");
            valid = false;
        } else if (elderexInput.getText().toString().length() < 40) {
            elderexInput.setError("Enter a valid elderex (atleast 40 characters");
            valid = false;
        } else if (elderexInput.getText().toString().length() > 250) {
            elderexInput.setError("The length should not exceed 250 characters. Please remove the remaining " + (elderexInput.getText().toString().length() - 250) + " characters");
            valid = false;
        } else {
            elderexInput.setError(null);
        }
        return valid;
    }

    /**
     * Entry point after the category, subcategory, mode or sort changes. It rebuilds the list
     * reference, enables swiping only for the "unverified" mode, and calls the fetcher for sort
     * method "1" (key), "2" (likes) or anything else (title).
     */
    public void updateFragment() {
        AppUtils.dismissProgressDialog();
        databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + AppData.selectedCategory + "/" + AppData.selectedSubCategory + "/" + AppData.verificationMode);
        databaseReference.keepSynced(true);
        // Removes the previous FAB and endless-scroll listeners. Each fetcher adds fresh ones, so
        // without this the old loaders would keep firing against stale cursors.
        recyclerView.clearOnScrollListeners();
        if (AppData.verificationMode.equals("unverified"))
            isSwipeable = true;
        else
            isSwipeable = false;
        if (AppData.selectedSortMethod.equals("1")) {
            fetchItemsDataById();
        } else if (AppData.selectedSortMethod.equals("2")) {
            fetchItemsDataByLikes();
        } else {
            fetchItemsDataByTitle();
        }
    }

    public void fetchItemsDataById() {
        // The progress dialog is closed in both callbacks of the query below.
        AppUtils.showProgressDialogWithoutInternet(getActivity(), "Updating..");
        // Fresh adapters throw away the previous list and the old footer spinner.
        footerAdapter = new FooterAdapter<>();
        fastItemAdapter = new FastItemAdapter<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));
        // Hides the FAB while scrolling down and shows it again when scrolling up.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    fabButtn.hide();
                } else if (dy < 0) {
                    fabButtn.show();
                }
            }
        });
        // The endless listener watches footerAdapter and calls onLoadMore as the end of the list
        // nears. That continues this sort order from oldestID.
        scrollListener = new EndlessRecyclerOnScrollListener(footerAdapter) {
            @Override
            public void onLoadMore(int currentPage) {
                loadMoreById();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Resets the key cursor and child counter before the first page is read.
        oldestID = "";
        count = 0;
        // Asks for the last 21 children in key order, which are the highest keys. The snapshot
        // returns them in ascending key order.
        Query query = databaseReference.orderByKey().limitToLast(TOTAL_ITEM_EACH_LOAD + 1);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                AppUtils.dismissProgressDialog();
                if (dataSnapshot.getChildrenCount() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    relativeLayout.setVisibility(View.GONE);
                    List<CategorySwipeableItem> items = new ArrayList();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        try {
                            // Each child must be a map with a string title. A child that is not,
                            // for example one whose title is a number, throws and is skipped by
                            // the catch below.
                            HashMap<String, Object> data = (HashMap<String, Object>) child.getValue();
                            oldestID = child.getKey();
                            if (count != TOTAL_ITEM_EACH_LOAD + 1) {
                                // The four branches differ only in two places: a missing likes
                                // value shows "0", and submittedBy is attached only when present.
                                if (data.get("likes") != null) {
                                    if (data.get("submittedBy") != null) {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).
                                                withTitle(Html.fromHtml((String) data.get("title")).toString())
                                                .withCounter("" + data.get("likes")).withSubmittedBy("" + data.get("submittedBy")).withIsSwipeable(isSwipeable));
                                    } else {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).
                                                withTitle(Html.fromHtml((String) data.get("title")).toString())
                                                .withCounter("" + data.get("likes")).withIsSwipeable(isSwipeable));
                                    }
                                } else {
                                    if (data.get("submittedBy") != null) {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).
                                                withTitle(Html.fromHtml((String) data.get("title")).toString())
                                                .withCounter("0").withSubmittedBy("" + data.get("submittedBy")).withIsSwipeable(isSwipeable));
                                    } else {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).
                                                withTitle(Html.fromHtml((String) data.get("title")).toString())
                                                .withCounter("0").withIsSwipeable(isSwipeable));
                                    }
                                }
                            }
                            count++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (items.size() > 0) {
                        // Reversing puts the highest key on top. The last item then has the
                        // smallest key, which becomes the cursor loadMoreById starts from.
                        Collections.reverse(items);
                        oldestID = items.get(items.size() - 1).id;
                        fastItemAdapter.add(items);
                    } else {
                        // A page with no usable items shows the "No elderex found" panel instead
                        // of the list.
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
        databaseReference.keepSynced(true);
    }

    /**
     * Loads the first likes-ordered page and sets loadMore so that scrolling can fetch more.
     */
    public void fetchItemsDataByLikes() {
        AppUtils.showProgressDialogWithoutInternet(getActivity(), "Updating..");
        footerAdapter = new FooterAdapter<>();
        fastItemAdapter = new FastItemAdapter<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    fabButtn.hide();
                } else if (dy < 0) {
                    fabButtn.show();
                }
            }
        });
        scrollListener = new EndlessRecyclerOnScrollListener(footerAdapter) {
            @Override
            public void onLoadMore(int currentPage) {
                loadMoreByLikes();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        count = 0;
        lastMaxLike = null;
        loadMore = true;
        // limitToLast on likes order returns the 20 most-liked children in ascending likes order.
        // Children without likes sort first, so they only appear once fewer than 20 have likes.
        Query query = databaseReference.limitToLast(TOTAL_ITEM_EACH_LOAD).orderByChild("likes");
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                AppUtils.dismissProgressDialog();
                if (dataSnapshot.getChildrenCount() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    relativeLayout.setVisibility(View.GONE);
                    List<CategorySwipeableItem> items = new ArrayList();
                    // Records this page's keys so loadMoreByLikes can skip them, because its bound
                    // repeats the cursor item.
                    ids = new ArrayList<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        try {
                            HashMap<String, Object> data = (HashMap<String, Object>) child.getValue();
                            count++;
                            if (count <= TOTAL_ITEM_EACH_LOAD) {
                                ids.add(child.getKey());
                                if (data.get("likes") != null) {
                                    if (data.get("submittedBy") != null) {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("" + data.get("likes")).withSubmittedBy("" + data.get("submittedBy")).withIsSwipeable(isSwipeable));
                                    } else {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("" + data.get("likes")).withIsSwipeable(isSwipeable));
                                    }
                                } else {
                                    if (data.get("submittedBy") != null) {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("0").withSubmittedBy("" + data.get("submittedBy")).withIsSwipeable(isSwipeable));
                                    } else {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("0").withIsSwipeable(isSwipeable));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (count > 0) {
                        // After reversing, the list runs from most to fewest likes. The last
                        // item's like count and key form the (likes, key) cursor for the next
                        // page.
                        Collections.reverse(items);
                        lastMaxLike = items.get(items.size() - 1).counter;
                        lastMaxLikeId = items.get(items.size() - 1).id;
                        fastItemAdapter.add(items);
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
        databaseReference.keepSynced(true);
    }

    /**
     * Loads the first title-ordered page. Titles are taken in ascending string order and are not
     * reversed.
     */
    public void fetchItemsDataByTitle() {
        AppUtils.showProgressDialogWithoutInternet(getActivity(), "Updating..");
        footerAdapter = new FooterAdapter<>();
        fastItemAdapter = new FastItemAdapter<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    fabButtn.hide();
                } else if (dy < 0) {
                    fabButtn.show();
                }
            }
        });
        scrollListener = new EndlessRecyclerOnScrollListener(footerAdapter) {
            @Override
            public void onLoadMore(int currentPage) {
                loadMoreByTitle();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        count = 0;
        lastTitle = null;
        // The first 20 children by title. lastTitle is then set from the last of them.
        Query query = databaseReference.limitToFirst(TOTAL_ITEM_EACH_LOAD).orderByChild("title");
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                AppUtils.dismissProgressDialog();
                if (dataSnapshot.getChildrenCount() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    relativeLayout.setVisibility(View.GONE);
                    List<CategorySwipeableItem> items = new ArrayList();
                    ids = new ArrayList<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        try {
                            HashMap<String, Object> data = (HashMap<String, Object>) child.getValue();
                            count++;
                            if (count <= TOTAL_ITEM_EACH_LOAD) {
                                ids.add(child.getKey());
                                if (data.get("likes") != null) {
                                    if (data.get("submittedBy") != null) {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("" + data.get("likes")).withSubmittedBy("" + data.get("submittedBy")).withIsSwipeable(isSwipeable));
                                    } else {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("" + data.get("likes")).withIsSwipeable(isSwipeable));
                                    }
                                } else {
                                    if (data.get("submittedBy") != null) {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("0").withSubmittedBy("" + data.get("submittedBy")).withIsSwipeable(isSwipeable));
                                    } else {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("0").withIsSwipeable(isSwipeable));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (count > 0) {
                        // The cursor is the display title, which has already been through
                        // Html.fromHtml.
                        lastTitle = items.get(items.size() - 1).title;
                        fastItemAdapter.add(items);
                    } else {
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
        databaseReference.keepSynced(true);
    }

    /**
     * Loads the next page in key order. The disabled ProgressItem in the footer shows a spinner
     * until the results arrive.
     */
    private void loadMoreById() {
        count = 0;
        footerAdapter.clear();
        footerAdapter.add(new ProgressItem().withEnabled(false));
        // endAt is inclusive, so the current oldestID comes back as the highest of up to 20 keys.
        // It is skipped in the loop below, leaving at most 19 older keys.
        Query query = databaseReference.orderByKey().endAt(oldestID).limitToLast(TOTAL_ITEM_EACH_LOAD);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    footerAdapter.clear();
                    List<CategorySwipeableItem> items = new ArrayList();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        if (oldestID.equals(child.getKey()))
                            continue;
                        try {
                            HashMap<String, Object> data = (HashMap<String, Object>) child.getValue();
                            count++;
                            if (count != TOTAL_ITEM_EACH_LOAD) {
                                if (data.get("likes") != null) {
                                    if (data.get("submittedBy") != null) {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).
                                                withTitle(Html.fromHtml((String) data.get("title")).toString())
                                                .withCounter("" + data.get("likes")).withSubmittedBy("" + data.get("submittedBy")).withIsSwipeable(isSwipeable));
                                    } else {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).
                                                withTitle(Html.fromHtml((String) data.get("title")).toString())
                                                .withCounter("" + data.get("likes")).withIsSwipeable(isSwipeable));
                                    }
                                } else {
                                    if (data.get("submittedBy") != null) {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).
                                                withTitle(Html.fromHtml((String) data.get("title")).toString())
                                                .withCounter("0").withSubmittedBy("" + data.get("submittedBy")).withIsSwipeable(isSwipeable));
                                    } else {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).
                                                withTitle(Html.fromHtml((String) data.get("title")).toString())
                                                .withCounter("0").withIsSwipeable(isSwipeable));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reversing keeps the order newest first. The last item's key becomes the
                    // cursor for the next call.
                    if (count > 0) {
                        Collections.reverse(items);
                        oldestID = items.get(items.size() - 1).id;
                        fastItemAdapter.add(items);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppUtils.dismissProgressDialog();
            }
        });
    }

    /**
     * Loads the next likes-ordered page below the (lastMaxLike, lastMaxLikeId) cursor.
     */
    private void loadMoreByLikes() {
        if (loadMore) {
            count = 0;
            footerAdapter.clear();
            footerAdapter.add(new ProgressItem().withEnabled(false));
            // Keeps the previous page's keys for duplicate checks and starts a new list for this
            // page.
            List<String> copyIDS = ids;
            ids = new ArrayList<>();
            // endAt with a value and a key includes children with fewer likes, plus those with
            // equal likes whose key is not above the cursor key. Example: cursor (5, k) covers all
            // 4-like items and 5-like items up to k, and limitToLast takes the 20 highest of
            // those.
            Query query = databaseReference.orderByChild("likes").endAt(Long.parseLong(lastMaxLike), lastMaxLikeId).limitToLast(TOTAL_ITEM_EACH_LOAD);
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getChildrenCount() > 0) {
                        footerAdapter.clear();
                        List<CategorySwipeableItem> items = new ArrayList();
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            try {
                                HashMap<String, Object> data = (HashMap<String, Object>) child.getValue();
                                // Likes arrive as a Long, as the database SDK returns whole
                                // numbers. This running value is replaced from the last displayed
                                // item once the loop ends.
                                lastMaxLike = ((Long) data.get("likes")).toString();
                                // Skips items already shown on the previous page. The inclusive
                                // bound always returns at least the cursor item again.
                                if (copyIDS.contains(child.getKey())) {
                                    continue;
                                }
                                count++;
                                if (count <= TOTAL_ITEM_EACH_LOAD) {
                                    ids.add(child.getKey());
                                    if (data.get("likes") != null) {
                                        if (data.get("submittedBy") != null) {
                                            items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("" + data.get("likes")).withSubmittedBy("" + data.get("submittedBy")).withIsSwipeable(isSwipeable));
                                        } else {
                                            items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("" + data.get("likes")).withIsSwipeable(isSwipeable));
                                        }
                                    } else {
                                        if (data.get("submittedBy") != null) {
                                            items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("0").withSubmittedBy("" + data.get("submittedBy")).withIsSwipeable(isSwipeable));
                                        } else {
                                            items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("0").withIsSwipeable(isSwipeable));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (count > 0) {
                            Collections.reverse(items);
                            lastMaxLike = items.get(items.size() - 1).counter;
                            lastMaxLikeId = items.get(items.size() - 1).id;
                            fastItemAdapter.add(items);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    AppUtils.dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Loads the next title-ordered page. It starts at lastTitle inclusive and drops keys already
     * shown on the previous page.
     */
    private void loadMoreByTitle() {
        count = 0;
        footerAdapter.clear();
        footerAdapter.add(new ProgressItem().withEnabled(false));
        List<String> copyIDS = ids;
        ids = new ArrayList<>();
        Query query = databaseReference.orderByChild("title").startAt(lastTitle).limitToFirst(TOTAL_ITEM_EACH_LOAD);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    footerAdapter.clear();
                    List<CategorySwipeableItem> items = new ArrayList();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        try {
                            HashMap<String, Object> data = (HashMap<String, Object>) child.getValue();
                            if (copyIDS.contains(child.getKey()))
                                continue;
                            count++;
                            if (count <= TOTAL_ITEM_EACH_LOAD) {
                                ids.add(child.getKey());
                                if (data.get("likes") != null) {
                                    if (data.get("submittedBy") != null) {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("" + data.get("likes")).withSubmittedBy("" + data.get("submittedBy")).withIsSwipeable(isSwipeable));
                                    } else {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("" + data.get("likes")).withIsSwipeable(isSwipeable));
                                    }
                                } else {
                                    if (data.get("submittedBy") != null) {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("0").withSubmittedBy("" + data.get("submittedBy")).withIsSwipeable(isSwipeable));
                                    } else {
                                        items.add(new CategorySwipeableItem().withId(child.getKey()).withTitle(Html.fromHtml((String) data.get("title")).toString()).withCounter("0").withIsSwipeable(isSwipeable));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (count > 0) {
                        lastTitle = items.get(items.size() - 1).title;
                        fastItemAdapter.add(items);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppUtils.dismissProgressDialog();
            }
        });
    }

    /**
     * Runs when a swipe finishes. Offline, the row is only rebound, which undoes the swipe.
     * Online, the item is marked with its direction and the database change waits three seconds so
     * that the row's undo action can cancel it.
     */
    @Override
    public void itemSwiped(final int position, int direction) {
        // The item is captured now because its position may change during the delay. Both
        // runnables look its position up again.
        final CategorySwipeableItem item = fastItemAdapter.getItem(position);
        boolean isConnected = AppUtils.isNetwork(getActivity());
        if (isConnected) {
            item.setSwipedDirection(direction);
            // Runs after the undo window. It clears the undo action and does nothing if the item
            // has already left the adapter (NO_POSITION).
            final Runnable removeRunnable = new Runnable() {
                @Override
                public void run() {
                    item.setSwipedAction(null);
                    int position = fastItemAdapter.getAdapterPosition(item);
                    if (position != RecyclerView.NO_POSITION) {
                        // Newlines go back to <br /> for storage. A text in AppData.editedTitles
                        // under this item's id takes precedence over the displayed title.
                        String newTitle = fastItemAdapter.getAdapterItem(position).title.replaceAll("\\n", "<br />");
                        if (AppData.editedTitles != null && AppData.editedTitles.containsKey(fastItemAdapter.getAdapterItem(position).id))
                            newTitle = AppData.editedTitles.get(fastItemAdapter.getAdapterItem(position).id);
                        // A right swipe approves: it builds an entry with 0 likes, the moderator's
                        // email and today's date, and passes the original submitter and key to
                        // approveShayri.
                        if (direction == ItemTouchHelper.RIGHT) {
                            try {
                                Toast.makeText(getActivity(), "Approved", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Calendar c = Calendar.getInstance();
                            SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
                            String formattedDate = df.format(c.getTime());
                            ElderexEntity elderexEntity = new ElderexEntity(newTitle, 0, email, formattedDate);
                            String submittedByUser = fastItemAdapter.getAdapterItem(position).submittedBy;
                            String id = fastItemAdapter.getAdapterItem(position).id;
                            approveShayri(elderexEntity, submittedByUser, id);
                        } else {
                            try {
                                Toast.makeText(getActivity(), "Rejected", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A left swipe copies the title into the subcategory's deleted branch
                            // under the same key and logs a "rejected" activity.
                            DatabaseReference postRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + AppData.selectedCategory + "/" + AppData.selectedSubCategory + "/deleted");
                            String id = fastItemAdapter.getAdapterItem(position).id;
                            postRef.child(id).child("title").setValue(newTitle);
                            DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
                            String date = df.format(Calendar.getInstance().getTime());
                            DatabaseReference databaseReferenceActivity = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/activities");
                            String key = databaseReferenceActivity.push().getKey();
                            databaseReferenceActivity.child(key).child("uuid").setValue(uuid);
                            databaseReferenceActivity.child(key).child("category").setValue("rejected");
                            databaseReferenceActivity.child(key).child("time").setValue(date);
                            databaseReferenceActivity.child(key).child("name").setValue(name);
                            databaseReferenceActivity.child(key).child("id").setValue("rejected");
                        }
                        // In both cases the entry is removed from the current list node and from
                        // the adapter. An empty adapter switches to the "No elderex found" panel.
                        databaseReference.child(fastItemAdapter.getAdapterItem(position).id).removeValue();
                        fastItemAdapter.getItemFilter().remove(position);
                        if (fastItemAdapter.getAdapterItems().size() == 0) {
                            relativeLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                }
            };
            // 3000 ms is the undo window before removeRunnable runs.
            recyclerView.postDelayed(removeRunnable, 3000);
            // The undo action cancels the pending removal, clears the swipe direction and rebinds
            // the row so it shows normally again.
            item.setSwipedAction(new Runnable() {
                @Override
                public void run() {
                    recyclerView.removeCallbacks(removeRunnable);
                    item.setSwipedDirection(0);
                    int position = fastItemAdapter.getAdapterPosition(item);
                    if (position != RecyclerView.NO_POSITION) {
                        fastItemAdapter.notifyItemChanged(position);
                    }
                }
            });
            // Rebinds the row so that it shows the swiped state set above.
            fastItemAdapter.notifyItemChanged(position);
        } else {
            fastItemAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Gives the approved entry its next verified number, then writes it and updates the
     * submitter's records and the home list. id is the entry's old unverified key.
     */
    private void approveShayri(final ElderexEntity elderexEntity, final String submittedByUser, final String id) {
        final String[] paddedCounter = new String[1];
        // This counter sits directly under the subcategory, separate from unverified/counter. It
        // stores the padded form, for example "000042" is read as 42 and stored as "000043".
        DatabaseReference postRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + AppData.selectedCategory + "/" + AppData.selectedSubCategory + "/counter");
        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                paddedCounter[0] = mutableData.getValue(String.class);
                if (paddedCounter[0] == null) {
                    paddedCounter[0] = "0";
                }
                int num = Integer.parseInt(paddedCounter[0]);
                num = num + 1;
                switch (("" + num).length()) {
                    case 1:
                        paddedCounter[0] = "00000" + num;
                        break;
                    case 2:
                        paddedCounter[0] = "0000" + num;
                        break;
                    case 3:
                        paddedCounter[0] = "000" + num;
                        break;
                    case 4:
                        paddedCounter[0] = "00" + num;
                        break;
                    case 5:
                        paddedCounter[0] = "0" + num;
                        break;
                    default:
                        paddedCounter[0] = "" + num;
                }
                mutableData.setValue(paddedCounter[0]);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                Log.d("Trans Star", "postTransaction:onComplete:" + databaseError);
                if (databaseError == null) {
                    DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/" + AppData.selectedCategory + "/" + AppData.selectedSubCategory + "/verified");
                    // The entry is written whole under "<subcategory>_<padded>" in the verified
                    // branch. submittedBy is added afterwards as a separate child.
                    dbRef.child(AppData.selectedSubCategory + "_" + paddedCounter[0]).setValue(elderexEntity);
                    // Entries with a known submitter also notify that user and update the matching
                    // submission record.
                    if (submittedByUser != null) {
                        dbRef.child(AppData.selectedSubCategory + "_" + paddedCounter[0]).child("submittedBy").setValue(submittedByUser);
                        notifyUser(submittedByUser);
                        final DatabaseReference submissionsRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + submittedByUser + "/submissions");
                        // Finds the user's submission record whose id equals the old unverified
                        // key. Only the first match is rewritten with the new verified key and
                        // status "verified".
                        Query query = submissionsRef.orderByChild("id").equalTo(id);
                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    Map<String, Object> obj = (HashMap<String, Object>) dataSnapshot.getValue();
                                    submissionsRef.child(obj.keySet().toArray()[0].toString()).child("id").setValue(AppData.selectedSubCategory + "_" + paddedCounter[0]);
                                    submissionsRef.child(obj.keySet().toArray()[0].toString()).child("status").setValue("verified");
                                    DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
                                    String date = df.format(Calendar.getInstance().getTime());
                                    DatabaseReference databaseReferenceActivity = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/activities");
                                    String key = databaseReferenceActivity.push().getKey();
                                    // The "approved" activity entry is written only when a
                                    // matching submission record was found.
                                    databaseReferenceActivity.child(key).child("uuid").setValue(uuid);
                                    databaseReferenceActivity.child(key).child("category").setValue("approved");
                                    databaseReferenceActivity.child(key).child("time").setValue(date);
                                    databaseReferenceActivity.child(key).child("name").setValue(name);
                                    databaseReferenceActivity.child(key).child("id").setValue(AppData.selectedSubCategory + "_" + paddedCounter[0]);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }
                    // Keeps home/new at about ten entries. With no node or fewer than 10 children,
                    // a new child is pushed. Otherwise replaceNew overwrites one existing slot.
                    final DatabaseReference newRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/home/new/");
                    newRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                if (dataSnapshot.getChildrenCount() < 10) {
                                    NewestEntity newestEntity = new NewestEntity(AppData.selectedSubCategory + "_" + paddedCounter[0], elderexEntity.title, AppData.selectedCategory, AppData.selectedSubCategory);
                                    String key = newRef.push().getKey();
                                    newRef.child(key).setValue(newestEntity);
                                    if (submittedByUser != null)
                                        newRef.child(key).child("submittedBy").setValue(submittedByUser);
                                } else {
                                    replaceNew(dataSnapshot, elderexEntity.title, paddedCounter[0], submittedByUser);
                                }
                            } else {
                                NewestEntity newestEntity = new NewestEntity(AppData.selectedSubCategory + "_" + paddedCounter[0], elderexEntity.title, AppData.selectedCategory, AppData.selectedSubCategory);
                                String key = newRef.push().getKey();
                                newRef.child(key).setValue(newestEntity);
                                if (submittedByUser != null)
                                    newRef.child(key).child("submittedBy").setValue(submittedByUser);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                }
            }
        });
    }

    /**
     * Sends the fixed "approved" message to the submitter's fcm token, unless that token is
     * missing or "out".
     */
    private void notifyUser(String submittedByUser) {
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + submittedByUser + "/fcm");
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null && !dataSnapshot.getValue().toString().equals("out")) {
                    String url = AppData.NotiURL + dataSnapshot.getValue().toString() + "&title=Your elderex has been approved&body=Tap to view";
                    sendNotification(url);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        dbRef.keepSynced(true);
    }

    /**
     * Overwrites one home/new entry in round-robin order. The transaction on home/replacedNew
     * returns the slot to use and stores the next one, wrapping at 10. Example: a stored 9 uses
     * slot 9 and stores 0, and a missing value uses slot 0 and stores 1.
     */
    private void replaceNew(final DataSnapshot newsSnapshot, final String title, final String paddedCounter, final String submittedByUser) {
        final int[] newIndex = new int[1];
        final int[] oldIndex = new int[1];
        DatabaseReference postRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/home/replacedNew");
        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer stored = mutableData.getValue(Integer.class);
                newIndex[0] = stored != null ? stored : 0;
                oldIndex[0] = newIndex[0];
                newIndex[0] = newIndex[0] + 1;
                if (newIndex[0] == 10)
                    newIndex[0] = 0;
                mutableData.setValue(newIndex[0]);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError == null) {
                    int count = 0;
                    // Walks the snapshot read before the transaction, in key order, to the child
                    // at oldIndex and replaces it, keeping its key. If the snapshot has more than
                    // 10 children, only the first ten are ever replaced.
                    for (DataSnapshot child : newsSnapshot.getChildren()) {
                        if (count == oldIndex[0]) {
                            String childKey = child.getKey();
                            NewestEntity newestEntity = new NewestEntity(AppData.selectedSubCategory + "_" + paddedCounter, title, AppData.selectedCategory, AppData.selectedSubCategory);
                            DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/home/new/");
                            dbRef.child(childKey).setValue(newestEntity);
                            if (submittedByUser != null)
                                dbRef.child(childKey).child("submittedBy").setValue(submittedByUser);
                            break;
                        }
                        count++;
                    }
                }
            }
        });

    }

    @Override
    public void onPause() {
        // The banner is paused before the fragment pauses and resumed after it resumes, keeping it
        // in step with the fragment's lifecycle.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }
}
