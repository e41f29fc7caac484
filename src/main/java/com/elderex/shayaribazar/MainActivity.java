/*
 * Builds the whole navigation shell in onCreate: the session is read once, then the account
 * header, the left menu and the right drawer are built, and a first fragment is chosen.
 * Left-drawer clicks go through onLeftItemClick to showFragment, which swaps the frame container
 * and locks or unlocks the right drawer. Right-drawer clicks and the moderator switch write static
 * AppData fields and then ask the shown CategoryFragment to reload. CategoryFragment calls
 * updateRightDrawer back with its sub-categories. A one-time read of the user's node refreshes the
 * stored name and role and rebuilds the left menu. Public methods update the header profile,
 * handle the storage permission and show the submitter dialog.
 */
package com.elderex.shayaribazar;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.marcinorlowski.fonty.Fonty;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.icons.MaterialDrawerFont;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.pkmmte.view.CircularImageView;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.UserSessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the app's fragments under a toolbar, with the main menu in a left drawer and the
 * sub-categories and sort orders of the shown language in a right drawer.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Identifiers of the left-drawer items. ID_LANGUAGE+0 to +2 cover the three LANGUAGES entries
     * (3, 4 and 5), which is why ID_FAVORITES starts at 6.
     */
    private static final int ID_NEW = 1, ID_MOST_LIKED = 2, ID_LANGUAGE = 3, ID_FAVORITES = 6,
            ID_SUBMISSIONS = 7, ID_PROFILE = 8, ID_LOGIN = 9, ID_SIGNUP = 10, ID_VERIFIED = 11,
            ID_REPORTED = 12, ID_ACTIVITIES = 13, ID_USERS = 14, ID_MODERATORS = 15;
    // Right drawer: the sorts use their AppData.selectedSortMethod value, sub-categories start here.
    private static final int ID_SUB_CATEGORY = 100;
    /**
     * The position of a language maps to ID_LANGUAGE plus that index. Its lowercase name is both
     * the AppData category value and the value compared with the session's selectedLanguage.
     */
    private static final String[] LANGUAGES = {"English", "Hindi", "Punjabi"};
    /**
     * The request code sent with the storage permission request.
     */
    private static final int REQUEST_STORAGE = 1;

    private UserSessionManager sessionManager;
    private Drawer leftDrawer, rightDrawer;
    private AccountHeader headerResult;
    private ProfileDrawerItem profile;
    /**
     * Index i corresponds to right-drawer identifier ID_SUB_CATEGORY+i. It stays empty until
     * updateRightDrawer, so the right drawer at first holds only the sections and sort items.
     */
    private List<String> subCategories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Fonty.setFonts(this);
        sessionManager = new UserSessionManager(this);
        HashMap<String, String> user = sessionManager.getUserDetails();

        // Registers one app-wide loader. Glide then fetches any image URI the drawer is given
        // through withIcon, including the header photo.
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder, String tag) {
                Glide.with(imageView.getContext()).load(uri).placeholder(placeholder).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                Glide.clear(imageView);
            }
        }).withHandleAllUris(true); // a stored photo's address may be a file, not only http

        profile = new ProfileDrawerItem().withName(user.get("name")).withEmail(user.get("mail"));
        setProfileIcon(user.get("purl"));
        // withSavedInstance lets the header restore its state after the activity is recreated.
        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.header)
                .withSelectionListEnabledForSingleProfile(false)
                .addProfiles(profile)
                .withSavedInstance(savedInstanceState)
                .build();

        leftDrawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult)
                .withDrawerItems(leftItems())
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Returning false lets the library close the drawer after the click as
                        // usual.
                        onLeftItemClick((int) drawerItem.getIdentifier());
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();

        // Built after leftDrawer because append attaches this end-side drawer to the left drawer's
        // layout instead of creating a second one.
        rightDrawer = new DrawerBuilder()
                .withActivity(this)
                .withDrawerGravity(Gravity.END)
                .withDrawerItems(rightItems())
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        int id = (int) drawerItem.getIdentifier();
                        // Identifiers of 100 and up are sub-categories. For example, id 102
                        // selects subCategories.get(2). Lower identifiers are the sort items 1 to
                        // 3, stored as "1" to "3".
                        if (id >= ID_SUB_CATEGORY) {
                            AppData.selectedSubCategory = subCategories.get(id - ID_SUB_CATEGORY).toLowerCase();
                        } else {
                            AppData.selectedSortMethod = String.valueOf(id);
                        }
                        updateCategoryFragment();
                        return false;
                    }
                })
                .append(leftDrawer);

        // On recreation the fragment manager restores the shown fragment, so a fragment is chosen
        // only on a fresh start.
        if (savedInstanceState == null) {
            if (AppData.openSubmissions) {
                // A one-shot flag: it is cleared before use so the next fresh start opens New
                // again.
                AppData.openSubmissions = false;
                onLeftItemClick(ID_SUBMISSIONS);
                // Passing false selects the item without firing the click listener, which would
                // otherwise call onLeftItemClick a second time.
                leftDrawer.setSelection(ID_SUBMISSIONS, false);
            } else {
                onLeftItemClick(ID_NEW);
                leftDrawer.setSelection(ID_NEW, false);
            }
        }

        if (sessionManager.isUserLoggedIn()) {
            // Runs only for a logged-in user. The read fetches the latest name and role so that a
            // role change on the server shows up in the menu.
            FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + user.get("uuid"))
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // With no node, the stored session and the menu stay as they are.
                            if (dataSnapshot.getValue() == null)
                                return;
                            Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                            sessionManager.createUserLoginSession((String) map.get("name"), (String) map.get("role"), 0);
                            updateName((String) map.get("name"));
                            // setItems drops the selection, so the current identifier is saved and
                            // reapplied with false to avoid reloading the fragment.
                            long selected = leftDrawer.getCurrentSelection();
                            leftDrawer.setItems(leftItems());
                            leftDrawer.setSelection(selected, false);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }
    }

    // The menu for the session's role; the preferred language is listed first.
    private List<IDrawerItem> leftItems() {
        // Re-reads the session on every call, so a rebuild after the refresh in onCreate uses the
        // new role.
        HashMap<String, String> user = sessionManager.getUserDetails();
        String role = user.get("role");
        List<IDrawerItem> items = new ArrayList<>();
        items.add(new PrimaryDrawerItem().withIdentifier(ID_NEW).withName("New").withIcon(FontAwesome.Icon.faw_clock_o));
        items.add(new PrimaryDrawerItem().withIdentifier(ID_MOST_LIKED).withName("Most liked").withIcon(FontAwesome.Icon.faw_thumbs_up));
        items.add(new SectionDrawerItem().withName("Languages"));
        // Moves the preferred language to the front. For example, with selectedLanguage "hindi":
        // English gives [0], Hindi is inserted at 0 giving [1,0], and Punjabi gives [1,0,2].
        // Identifiers stay ID_LANGUAGE+i whatever the position.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].toLowerCase().equals(user.get("selectedLanguage")))
                order.add(0, i);
            else
                order.add(i);
        }
        for (int i : order) {
            items.add(new PrimaryDrawerItem().withIdentifier(ID_LANGUAGE + i).withName(LANGUAGES[i]).withIcon(FontAwesome.Icon.faw_language));
        }
        items.add(new PrimaryDrawerItem().withIdentifier(ID_FAVORITES).withName("Favorites").withIcon(FontAwesome.Icon.faw_heart));
        items.add(new SectionDrawerItem().withName("Account"));
        if (sessionManager.isUserLoggedIn()) {
            items.add(new PrimaryDrawerItem().withIdentifier(ID_SUBMISSIONS).withName("My submissions").withIcon(FontAwesome.Icon.faw_upload));
            items.add(new PrimaryDrawerItem().withIdentifier(ID_PROFILE).withName("Profile").withIcon(FontAwesome.Icon.faw_user));
        } else {
            // Not selectable because these open other activities and leave the shown fragment and
            // the highlight unchanged.
            items.add(new PrimaryDrawerItem().withIdentifier(ID_LOGIN).withName("Log in").withIcon(FontAwesome.Icon.faw_sign_in).withSelectable(false));
            items.add(new PrimaryDrawerItem().withIdentifier(ID_SIGNUP).withName("Sign up").withIcon(FontAwesome.Icon.faw_user_plus).withSelectable(false));
        }
        // Role names are compared exactly and case-sensitively, so "moderator" gets no moderation
        // items.
        if ("Moderator".equals(role) || "Administrator".equals(role)) {
            items.add(new SectionDrawerItem().withName("Moderation"));
            // The switch has no case in onLeftItemClick. Only its checked state matters: it flips
            // AppData.verificationMode and reloads the shown language list.
            items.add(new SwitchDrawerItem().withIdentifier(ID_VERIFIED).withName("Verified").withIcon(FontAwesome.Icon.faw_check_circle)
                    .withSelectable(false).withChecked(AppData.verificationMode.equals("verified"))
                    .withOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
                            AppData.verificationMode = isChecked ? "verified" : "unverified";
                            updateCategoryFragment();
                        }
                    }));
            items.add(new PrimaryDrawerItem().withIdentifier(ID_REPORTED).withName("Reported").withIcon(FontAwesome.Icon.faw_flag));
        }
        if ("Administrator".equals(role)) {
            items.add(new PrimaryDrawerItem().withIdentifier(ID_ACTIVITIES).withName("Activities").withIcon(FontAwesome.Icon.faw_history));
            items.add(new PrimaryDrawerItem().withIdentifier(ID_USERS).withName("Users").withIcon(FontAwesome.Icon.faw_users));
            items.add(new PrimaryDrawerItem().withIdentifier(ID_MODERATORS).withName("Moderators").withIcon(FontAwesome.Icon.faw_shield));
        }
        return items;
    }

    /**
     * Rebuilt from subCategories on each call, so the identifiers always match the current list.
     */
    private List<IDrawerItem> rightItems() {
        List<IDrawerItem> items = new ArrayList<>();
        items.add(new SectionDrawerItem().withName("Categories").withDivider(false));
        for (int i = 0; i < subCategories.size(); i++) {
            items.add(new PrimaryDrawerItem().withIdentifier(ID_SUB_CATEGORY + i).withName(subCategories.get(i)).withIcon(FontAwesome.Icon.faw_tag));
        }
        items.add(new SectionDrawerItem().withName("Sort by"));
        // Not selectable, so the highlight stays on the chosen sub-category while the sort
        // changes.
        items.add(new PrimaryDrawerItem().withIdentifier(1).withName("Newest").withIcon(FontAwesome.Icon.faw_calendar).withSelectable(false));
        items.add(new PrimaryDrawerItem().withIdentifier(2).withName("Likes").withIcon(FontAwesome.Icon.faw_thumbs_up).withSelectable(false));
        items.add(new PrimaryDrawerItem().withIdentifier(3).withName("Title").withIcon(FontAwesome.Icon.faw_sort_alpha_asc).withSelectable(false));
        return items;
    }

    private void onLeftItemClick(int id) {
        // Identifiers with no case, such as ID_VERIFIED, do nothing here.
        switch (id) {
            case ID_NEW:
                showFragment(new NewHomeFragment(), "New");
                break;
            case ID_MOST_LIKED:
                showFragment(new MostLikedHomeFragment(), "Most liked");
                break;
            case ID_LANGUAGE:
            case ID_LANGUAGE + 1:
            case ID_LANGUAGE + 2:
                // For example, id 4 gives LANGUAGES[1], "Hindi", with category "hindi" and title
                // "Hindi".
                AppData.selectedCategory = LANGUAGES[id - ID_LANGUAGE].toLowerCase();
                showFragment(new CategoryFragment(), LANGUAGES[id - ID_LANGUAGE]);
                break;
            case ID_FAVORITES:
                showFragment(new FavoritesFragment(), "Favorites");
                break;
            case ID_SUBMISSIONS:
                showFragment(new SubmissionsFragment(), "My submissions");
                break;
            case ID_PROFILE:
                showFragment(new ProfileFragment(), "Profile");
                break;
            case ID_LOGIN:
                // Opening these activities leaves the fragment, the title and the drawer lock
                // unchanged.
                startActivity(new Intent(this, Login.class));
                break;
            case ID_SIGNUP:
                startActivity(new Intent(this, Signup.class));
                break;
            case ID_REPORTED:
                showFragment(new ReportedFragment(), "Reported");
                break;
            case ID_ACTIVITIES:
                showFragment(new ActivitiesFragment(), "Activities");
                break;
            case ID_USERS:
                showFragment(new UsersFragment(), "Users");
                break;
            case ID_MODERATORS:
                showFragment(new ModeratorsFragment(), "Moderators");
                break;
        }
    }

    private void showFragment(Fragment fragment, String title) {
        getSupportActionBar().setTitle(title);
        // The right drawer only applies to a language's list.
        rightDrawer.getDrawerLayout().setDrawerLockMode(fragment instanceof CategoryFragment
                ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        // No back stack entry is added, so after the drawers are closed, Back leaves the activity.
        // commit is asynchronous, so shownFragment called right after can still return the
        // previous fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    private Fragment shownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void updateCategoryFragment() {
        // Does nothing unless a language list is shown, so the switch and the right drawer have no
        // effect on other screens.
        if (shownFragment() instanceof CategoryFragment)
            ((CategoryFragment) shownFragment()).updateFragment();
    }

    /**
     * Called by CategoryFragment with the language's sub-categories; lists them and loads the
     * first one.
     */
    public void updateRightDrawer(List<String> subCategories) {
        // The list must not be empty, because get(0) below would throw IndexOutOfBoundsException.
        this.subCategories = subCategories;
        rightDrawer.setItems(rightItems());
        // Highlights identifier 100, the first sub-category, matching the value set next.
        rightDrawer.setSelection(ID_SUB_CATEGORY, false);
        AppData.selectedSubCategory = subCategories.get(0).toLowerCase();
        updateCategoryFragment();
    }

    private void setProfileIcon(String purl) {
        // Anything that does not start with "http" gets the placeholder person icon first,
        // including null, "" and "storage".
        if (purl != null && purl.startsWith("http"))
            profile.withIcon(purl);
        else
            profile.withIcon(new IconicsDrawable(this).icon(MaterialDrawerFont.Icon.mdf_person)
                    .backgroundColorRes(R.color.colorAccent).color(Color.WHITE).sizeDp(56));
        // A picture uploaded from the profile screen is stored as "storage": fetched as that screen does.
        if ("storage".equals(purl))
            FirebaseStorage.getInstance().getReferenceFromUrl(ProfileFragment.storageURL)
                    .child("profilePics/" + sessionManager.getUserDetails().get("uuid") + ".png")
                    .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri url) {
                    // The download URL arrives later, so the header has to be refreshed again
                    // here.
                    profile.withIcon(url);
                    headerResult.updateProfile(profile);
                }
            });
    }

    /**
     * Reads purl from the session each time, so it shows whatever value was stored last.
     */
    public void updateIcon() {
        setProfileIcon(sessionManager.getUserDetails().get("purl"));
        headerResult.updateProfile(profile);
    }

    public void updateName(String name) {
        profile.withName(name);
        headerResult.updateProfile(profile);
    }

    public int checkExternalStoragePermission() {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void getSimpleExternalStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    // Asked before: ask again while Android still shows the request, otherwise send to settings.
    public void getExternalStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            getSimpleExternalStoragePermission();
            return;
        }
        // The rationale check is also false before the first request, so reaching this dialog then
        // sends the user to the settings screen at once.
        new AlertDialog.Builder(this)
                .setTitle("Permission needed")
                .setMessage("To choose a profile picture, allow access to storage in the app's settings.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // No cropping library is used; the picked picture goes to the profile screen as it is.
    public void cropImage(Uri uri) {
        // When the profile screen is not shown, the picked picture is dropped.
        if (shownFragment() instanceof ProfileFragment)
            ((ProfileFragment) shownFragment()).displayCroppedPic(uri);
    }

    public void viewSubmitterDetails(String photoUrl, String name) {
        // 120dp in pixels. At a density of 2.0 this is 240px, which gives a top padding of 40px
        // (size/6) and a text padding of 30px (size/8).
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(0, size / 6, 0, 0);
        CircularImageView photo = new CircularImageView(this);
        layout.addView(photo, new LinearLayout.LayoutParams(size, size));
        TextView text = new TextView(this);
        text.setText(name);
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setPadding(0, size / 8, 0, 0);
        layout.addView(text);
        // The placeholder is shown while the photo loads.
        Glide.with(this).load(photoUrl).placeholder(R.drawable.icon_user_elderex).dontAnimate().into(photo);
        new AlertDialog.Builder(this)
                .setTitle("Submitted by")
                .setView(layout)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, checking the left drawer before the right, and only
        // then goes through the default handling.
        if (leftDrawer.isDrawerOpen())
            leftDrawer.closeDrawer();
        else if (rightDrawer.isDrawerOpen())
            rightDrawer.closeDrawer();
        else
            super.onBackPressed();
    }
}
