/*
 * Lists the users whose role is "Moderator" and lets the user demote one by tapping it or promote
 * another by searching for their email. onCreateView wires the views and calls fetchItemsDataById,
 * whose live query rebuilds the list and the ids field on every change under the users node. The +
 * button opens a dialog where a matching user not already in ids is shown with a checkbox. Ticking
 * it turns the button from "Search" into "Add", and pressing Add calls mapModerator, which writes
 * the role and then hands a notification URL to sendNotification. The dialog's views are kept in
 * fields so the shared textWatcher can reset them while the user types.
 */
package com.elderex.shayaribazar;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.icons.MaterialDrawerFont;
import com.pkmmte.view.CircularImageView;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.AppUtils;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.elderex.shayaribazar.managers.VolleySingleton;
import com.elderex.shayaribazar.recylers.ModeratorItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModeratorsFragment extends Fragment {

    /**
     * Points at the users node under AppData.prefix; both the moderator query and the per-user
     * role writes use paths below it.
     */
    private DatabaseReference databaseReference;
    private FloatingActionButton fabButtn;
    private FastItemAdapter<ModeratorItem> fastItemAdapter;
    private FooterAdapter<ProgressItem> footerAdapter;
    /**
     * Result row of the add dialog, holding the found email, the photo and the checkbox;
     * reassigned each time the dialog opens.
     */
    private LinearLayout linearLayout;
    private ImageView imageView;
    /**
     * Spinner shown while an email search is running.
     */
    private ProgressBar progressBar;
    /**
     * Spinner over the found user's photo; setUserImage's listener hides it when the load succeeds
     * or fails.
     */
    private ProgressBar progressBar1;
    private Button saveButton;
    private UserSessionManager sessionManager;
    private String uId;
    /**
     * Keys of the users currently listed as moderators, rebuilt on every live update and used by
     * the search to reject users already listed.
     */
    private List<String> ids;
    /**
     * Key of the user found by the most recent search; the Add click reads it, so Add relies on a
     * search having succeeded first.
     */
    private Object userKey;
    private RelativeLayout relativeLayout;

    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_category, container, false
        );

        sessionManager = new UserSessionManager(getActivity());

        HashMap<String, String> user = sessionManager.getUserDetails();

        // Reads the "uuid" entry of the map returned by the session manager.
        uId = user.get("uuid");

        fabButtn = (FloatingActionButton) view.findViewById(R.id.fab);
        fabButtn.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addModeratorDialog ();
            }
        });

        TextView errorHeader = (TextView) view.findViewById(R.id.errorHeader);
        errorHeader.setText("No moderator found");

        TextView errorContent = (TextView) view.findViewById(R.id.errorContent);
        errorContent.setText("Assign one by tapping the + button below");

        recyclerView = (RecyclerView) view.findViewById(R.id.allItems);

        relativeLayout = (RelativeLayout) view.findViewById(R.id.noItemFound);

        databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix+"/users");

        // Attaches the live moderator query, so the list fills in once the first snapshot arrives.
        fetchItemsDataById();

        return view;
    }

    /**
     * Builds new adapters on every call and attaches another live listener, so each call adds one
     * more listener on the same query. The progress dialog is opened only if none is showing, and
     * it is closed by whichever callback fires first.
     */
    public void fetchItemsDataById () {

        if(!AppUtils.isProgressDialog()){
            AppUtils.showProgressDialogWithoutInternet(getActivity(), "Updating..");
        }

        footerAdapter = new FooterAdapter<>();

        fastItemAdapter = new FastItemAdapter<>();

        fastItemAdapter.withSelectable(true);

        fastItemAdapter.withOnClickListener(new FastAdapter.OnClickListener<ModeratorItem>() {
            @Override
            public boolean onClick(View v, IAdapter<ModeratorItem> adapter, final ModeratorItem item, int position) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage("Are you sure you want to remove this user as moderator?");
                alertDialogBuilder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Demotion writes "user" to the role child, so the user no longer
                                // matches the live query and the list refreshes without them.
                                FirebaseDatabase.getInstance().getReference(AppData.prefix+"/users/" + item.id).child("role").setValue("user");
                                dialog.dismiss();
                            }
                        });

                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {

                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                return true;
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The footer adapter wraps the item adapter so one RecyclerView adapter serves both the
        // moderator rows and any footer progress items.
        recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Hides the button while scrolling down and shows it again when scrolling up; a
                // scroll with dy of 0 leaves it unchanged.
                if (dy > 0) {
                    fabButtn.hide();
                } else if (dy < 0) {
                    fabButtn.show();
                }
            }
        });

        // The match is exact, so only the capitalised "Moderator" that mapModerator writes is
        // listed; "moderator" or "user" is not.
        Query query =  databaseReference.orderByChild("role").equalTo("Moderator");

        // The listener stays attached, firing once with the current data and again after every
        // change, such as a role edit made by this screen.
        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                AppUtils.dismissProgressDialog();

                // A fresh list, so a demoted user's key drops out of ids together with their row.
                ids = new ArrayList<>();

                fastItemAdapter.clear();

                if(dataSnapshot.getChildrenCount() > 0){
                    recyclerView.setVisibility(View.VISIBLE);
                    relativeLayout.setVisibility(View.GONE);
                    fastItemAdapter.clear();
                    List<ModeratorItem> items = new ArrayList<>();
                    for (DataSnapshot child: dataSnapshot.getChildren()) {
                        // Each child is expected to be a map holding "name" and "email"; the row's
                        // id is the child key, which the demote dialog uses to build the user's
                        // path.
                        Map<String, Object> obj = (HashMap<String, Object>) child.getValue();
                        ids.add(child.getKey());
                        items.add(new ModeratorItem().withId(child.getKey()).withName(obj.get("name").toString()).withDescription(obj.get("email").toString()).withIsSwipeable(false));
                    }

                    // Matching children arrive ordered by key when their role values are equal, so
                    // reversing shows them in descending key order, e.g. keys a, b, c are shown as
                    // c, b, a.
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

        // Keeps the whole users node cached and synced locally, not just the moderator subset.
        databaseReference.keepSynced(true);
    }

    /**
     * Opens a fresh dialog each time and points the fragment's dialog fields at its new views,
     * which the watcher and the click handlers then share.
     */
    private void addModeratorDialog () {

        View dialoglayout =  LayoutInflater.from(getActivity()).inflate( R.layout.dialog_add_moderator, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        final EditText emailInput = (EditText) dialoglayout.findViewById(R.id.input_email);

        // The watcher resets the result row on each edit and enables the button only for a
        // well-formed address.
        emailInput.addTextChangedListener(textWatcher);

        progressBar = (ProgressBar) dialoglayout.findViewById(R.id.shareBar);
        linearLayout = (LinearLayout) dialoglayout.findViewById(R.id.shareLayout);
        final TextView textView = (TextView) dialoglayout.findViewById(R.id.textEmail);
        final CheckBox checkBox = (CheckBox) dialoglayout.findViewById(R.id.checkbox);

        progressBar1 = (ProgressBar) dialoglayout.findViewById(R.id.progressBar);

        final CircularImageView circularImageView = (CircularImageView) dialoglayout.findViewById(R.id.sharedPhoto);

        // The button's label is the dialog's mode: ticked means "Add", unticked means "Search".
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    saveButton.setText("Add");
                }else {
                    saveButton.setText("Search");
                }
            }
        });

        imageView = (ImageView) dialoglayout.findViewById(R.id.cross);

        // The cross clears the input, returns to search mode and hides the result row and the
        // search spinner.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailInput.setText("");
                saveButton.setText("Search");
                linearLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        });

        saveButton = (Button) dialoglayout.findViewById(R.id.submitShareButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppUtils.isNetwork(getActivity())){

                    // The label decides the action, so the checkbox listener and the watcher
                    // switch between searching and adding only by changing this text.
                    if(saveButton.getText().toString().equals("Search")){
                        progressBar.setVisibility(View.VISIBLE);
                        // An exact, case-sensitive equality match on the stored email.
                        Query query = FirebaseDatabase.getInstance().getReference(AppData.prefix).child("users/").orderByChild("email").equalTo(emailInput.getText().toString());
                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if(dataSnapshot.getValue() != null){

                                    // The query result is a map keyed by user key, and the first
                                    // key is taken; if two users share the email, which one is
                                    // used follows the map's iteration order.
                                    userKey = ((HashMap) dataSnapshot.getValue()).keySet().toArray()[0];

                                    // Rejects users already in the live moderator list, so the
                                    // same user cannot be added twice.
                                    if (!ids.contains(userKey.toString()))
                                    {

                                        linearLayout.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        progressBar1.setVisibility(View.VISIBLE);
                                        textView.setText(emailInput.getText().toString());
                                        checkBox.setVisibility(View.VISIBLE);
                                        setUserImage(userKey.toString(), circularImageView);

                                    } else {
                                        textView.setText("You have already shared it with this user");
                                        linearLayout.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        progressBar1.setVisibility(View.GONE);
                                        circularImageView.setVisibility(View.GONE);
                                        checkBox.setVisibility(View.GONE);
                                    }

                                }
                                else {

                                    textView.setText("No user found");
                                    linearLayout.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    progressBar1.setVisibility(View.GONE);
                                    circularImageView.setVisibility(View.GONE);
                                    checkBox.setVisibility(View.GONE);
                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }else {
                        AppUtils.showProgressDialog(getActivity(), "Sharing..");
                        // Adds the user found by the last search, whose key is kept in userKey.
                        mapModerator(userKey.toString(), dialog);
                    }
                }
            }
        });

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the result text toggles the checkbox, except when it reports that no
                // user was found.
                if(!textView.getText().toString().contains("No user found")){
                    boolean checked = checkBox.isChecked();
                    checkBox.setChecked(checked? false : true);
                }
            }
        });

    }

    /**
     * Writes "Moderator" to the user's role, which the live query picks up, then reads the user
     * once to get their "fcm" value. The progress dialog and the add dialog are closed right after
     * the read is requested, without waiting for the write or the read to finish.
     */
    private void mapModerator (String key, AlertDialog dialog) {

        FirebaseDatabase.getInstance().getReference(AppData.prefix+"/users/" + key).child("role").setValue("Moderator");

        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(AppData.prefix+"/users/" + key);

        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The user record must hold an "fcm" entry; its string form is used as the
                // notification target.
                String fcm = ((HashMap<String, Object>) dataSnapshot.getValue()).get("fcm").toString();

                // Appends the encoded token, then the title and body as query parameters, to
                // AppData.NotiURL, so that base URL is expected to end where the token value goes.
                String url = AppData.NotiURL+Uri.encode(fcm)+"&title="+Uri.encode("You have been added as moderator.")+"&body="+Uri.encode("You can start verifying shayaris now.");

                sendNotification(url, fcm);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        AppUtils.dismissProgressDialog();
        dialog.dismiss();

    }

    private void sendNotification (String url, String fcm) {

        // A token of "out" means no notification is sent; any other value triggers one GET
        // request.
        if(!fcm.equals("out")){

            // The request is fire-and-forget: both the response and error handlers are empty, so
            // the result is never checked.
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

            VolleySingleton.getInstance(getActivity()).addToRequestQueue (stringRequest);

        }

    }

    private void setUserImage (String uuid, final CircularImageView circularImageView) {

        String link = "";

        // Both listener callbacks hide the spinner and show the image view, and returning false
        // lets Glide set the loaded image or fall back to the placeholder itself.
        Glide.with(getActivity()).load(link).listener(new RequestListener<String, GlideDrawable>() {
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
        }).centerCrop().placeholder(new IconicsDrawable(getActivity()).icon(MaterialDrawerFont.Icon.mdf_person).backgroundColorRes(R.color.colorAccent).color(Color.RED).sizeDp(100)).dontAnimate().into(circularImageView);

    }

    /**
     * Attached to the email input of each new dialog, and it reads the fragment's dialog fields,
     * which point at the dialog opened most recently.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

            // An edited address needs a new search: the user found for the old one is no longer offered
            linearLayout.setVisibility(View.GONE);
            ((CheckBox) linearLayout.findViewById(R.id.checkbox)).setChecked(false);

            // A well-formed address enables the button and shows the cross; anything else disables
            // the button and also hides the search spinner.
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

        public void afterTextChanged(Editable s) {

        }
    };

}
