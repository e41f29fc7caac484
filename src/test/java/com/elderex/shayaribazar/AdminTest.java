/*
 * Robolectric tests for the administrator screens: the activity log, the user list and user
 * search, moderator management and the user profile. Each test first seeds the database through
 * TestSupport.sampleData with the viewer's uid, then starts MainActivity and opens a drawer item
 * by its visible text. It then checks the RecyclerView rows, the intents MainActivity starts, and
 * values read back under AppData.prefix. Intents are only recorded, so screens such as
 * UsersSearchActivity and UserProfileActivity are built by hand from the captured intent.
 */
package com.elderex.shayaribazar;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.recylers.ActivitiesItem;
import com.elderex.shayaribazar.recylers.SubmittedUserItem;
import com.elderex.shayaribazar.recylers.UsersItem;

import com.google.firebase.database.FirebaseDatabase;

import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    /**
     * Seeds the data before startMain so the activity's first load already sees the
     * administrator's data, then opens the named drawer item.
     */
    private static MainActivity openAsAdmin(String drawerItem) throws Exception {
        TestSupport.sampleData("uidAdmin");
        MainActivity main = TestSupport.startMain();
        TestSupport.clickRow(main.getWindow().getDecorView(), drawerItem);
        return main;
    }

    /**
     * Paths are relative to the app's root, so read("users/uidModerator/role") reads
     * AppData.prefix + "/users/uidModerator/role".
     */
    private static Object read(String path) {
        return TestSupport.read(AppData.prefix + "/" + path);
    }

    /**
     * Reads items by position from the FastAdapter rather than from laid-out views, so rows
     * scrolled out of sight are counted too; a list whose adapter is not an AbstractAdapter fails
     * the cast.
     */
    private static List<IItem> rows(RecyclerView list) {
        List<IItem> rows = new ArrayList<>();
        FastAdapter adapter = ((AbstractAdapter) list.getAdapter()).getFastAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            rows.add(adapter.getItem(i));
        return rows;
    }

    /**
     * A profile is opened by an explicit intent to UserProfileActivity carrying the user's uid in
     * the "ID" extra.
     */
    private static void assertOpensProfile(Intent started, String uid) {
        assertEquals(UserProfileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(uid, started.getStringExtra("ID"));
    }

    @Test
    public void activitiesShowNewestFirstAndOpenTheProfile() throws Exception {
        // The log shows six entries with the newest report first, and an approval row opens the
        // profile of the moderator who approved, not the author's.
        MainActivity main = openAsAdmin("Activities");
        RecyclerView list = main.findViewById(R.id.allItems);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Sara Singh reported a Elderex", TestSupport.visibleTexts(list).get(0));
        TestSupport.clickRow(list, "Meera Gill approved a Elderex");
        assertOpensProfile(shadowOf(main).getNextStartedActivity(), "uidModerator");
    }

    @Test
    public void activitiesAndUsersPageOnScrollFromTheOldestKeyShownWithoutGapsOrRepeats() throws Exception {
        // Seeds the sample data and then enlarges it before MainActivity starts, so the first load
        // already sees every key.
        TestSupport.sampleData("uidAdmin");
        Map<String, Object> activities = (Map<String, Object>) read("activities");
        Map<String, Object> users = (Map<String, Object>) read("users");
        for (int i = 0; i < 110; i++) {
            // Keys "-Nz000" to "-Nz109" reuse one existing entry's value, so rows differ only by
            // key and the expected order follows from sorting the keys alone.
            activities.put(String.format("-Nz%03d", i), activities.get("-NpAc6wXz1Ne7Jf3dL03"));
            users.put(String.format("-Nz%03d", i), users.get("uidUser2"));
        }
        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/activities").setValue(activities);
        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users").setValue(users);
        MainActivity main = TestSupport.startMain();
        for (String item : new String[]{"Activities", "Users"}) {
            TestSupport.clickRow(main.getWindow().getDecorView(), item);
            RecyclerView list = main.findViewById(R.id.allItems);
            // The first load holds 51 rows, well short of the 110 added entries, so the remaining
            // rows can only arrive through scrolling.
            assertEquals(51, rows(list).size());
            // Each large scroll reaches the end of the list, and idle() lets that page's query
            // finish before the next scroll asks for more.
            for (int i = 0; i < 5; i++) {
                list.scrollBy(0, 100000);
                TestSupport.idle();
            }
            List<String> shown = new ArrayList<>();
            // Activity rows are identified by childId and user rows by id; a row of any other type
            // fails the cast.
            for (IItem row : rows(list))
                shown.add(row instanceof ActivitiesItem ? ((ActivitiesItem) row).childId : ((UsersItem) row).id);
            // Every key in reverse string order is expected exactly once, so a page that skips or
            // repeats entries at its boundary key changes the list; the item name labels which
            // list failed.
            List<String> expected = new ArrayList<>((item.equals("Users") ? users : activities).keySet());
            Collections.sort(expected, Collections.reverseOrder());
            assertEquals(item, expected, shown);
        }
    }

    /**
     * Opens the search dialog from the fab, types the term, presses the given button and returns
     * the intent that MainActivity then started; the dialog must close on either button.
     */
    private static Intent search(MainActivity main, String text, int button) {
        main.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_search)).setText(text);
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Builds the results screen from the captured intent, because Robolectric only records started
     * activities; idle() lets the search query deliver its rows.
     */
    private static UsersSearchActivity searchActivity(Intent intent) {
        UsersSearchActivity activity = Robolectric.buildActivity(UsersSearchActivity.class, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    @Test
    public void usersListAndSearchResultsOpenTheProfile() throws Exception {
        TestSupport.sampleData("uidAdmin");
        // A user node without a name is left out of the list and the search
        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/uidNoName/email").setValue("noname@example.com");
        MainActivity main = TestSupport.startMain();
        TestSupport.clickRow(main.getWindow().getDecorView(), "Users");
        RecyclerView list = main.findViewById(R.id.allItems);
        // Four named users are listed; the node that has only an email is not.
        assertEquals(4, list.getAdapter().getItemCount());
        TestSupport.clickRow(list, "Ravi Kumar");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertOpensProfile(started, "uidUser1");
        // The profile intent also carries a "pic" extra, here "storage" for uidUser1's sample
        // entry.
        assertEquals("storage", started.getStringExtra("pic"));

        Intent byName = search(main, "Sara", R.id.searchButton);
        assertEquals(UsersSearchActivity.class.getName(), byName.getComponent().getClassName());
        UsersSearchActivity results = searchActivity(byName);
        TestSupport.clickRow(results.findViewById(R.id.allItems), "Sara Singh");
        assertOpensProfile(shadowOf(results).getNextStartedActivity(), "uidUser2");
        // The nameless node is not found even by an email search that matches its stored address.
        assertEquals(Arrays.asList("No user found"), searchResults(main, "noname@example.com", R.id.searchButton2));
    }

    /**
     * Returns either the empty panel's texts, after checking that the list is hidden, or the names
     * in the result rows, so each search result is checked with a single equality.
     */
    private static List<String> searchResults(MainActivity main, String term, int button) {
        UsersSearchActivity activity = searchActivity(search(main, term, button));
        if (activity.findViewById(R.id.noItemFound).getVisibility() == View.VISIBLE) {
            assertEquals(View.GONE, activity.findViewById(R.id.allItems).getVisibility());
            return TestSupport.visibleTexts(activity.findViewById(R.id.noItemFound));
        }
        List<String> names = new ArrayList<>();
        for (IItem row : rows((RecyclerView) activity.findViewById(R.id.allItems)))
            names.add(((UsersItem) row).name.getText().toString());
        return names;
    }

    @Test
    public void searchByNameOrByEmailFindsTheUserOrShowsTheEmptyPanel() throws Exception {
        // searchButton matches names and searchButton2 matches emails: a first name or a full
        // address finds one user, while an email typed into the name search, a last name alone or
        // a bare domain all show the empty panel.
        MainActivity main = openAsAdmin("Users");
        assertEquals(Arrays.asList("Meera Gill"), searchResults(main, "Meera", R.id.searchButton));
        assertEquals(Arrays.asList("Ravi Kumar"), searchResults(main, "user1@example.com", R.id.searchButton2));
        assertEquals(Arrays.asList("No user found"), searchResults(main, "user1@example.com", R.id.searchButton));
        assertEquals(Arrays.asList("No user found"), searchResults(main, "Kumar", R.id.searchButton));
        assertEquals(Arrays.asList("No user found"), searchResults(main, "example.com", R.id.searchButton2));
    }

    @Test
    public void moderatorsAreListedRemovedAndAddedByEmailWithANotification() throws Exception {
        // The recorded notification requests are fetched before the activity starts, so every
        // request sent during the test is caught.
        List<String> requests = TestSupport.notificationRequests();
        MainActivity main = openAsAdmin("Moderators");
        RecyclerView list = main.findViewById(R.id.allItems);
        // Only one moderator exists in the sample data.
        assertEquals(1, list.getAdapter().getItemCount());
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        main.getWindow().getDecorView().draw(new Canvas(bitmap));
        // Tapping the moderator asks for confirmation; the positive button demotes them to "user"
        // and leaves the list empty.
        TestSupport.clickRow(list, "Meera Gill");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("user", read("users/uidModerator/role"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.noItemFound).getVisibility());

        main.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A user found and ticked is dropped once the address is edited: the button searches again
        ((EditText) dialog.findViewById(R.id.input_email)).setText("user2@example.com");
        // Pressing submit first looks the address up; tapping textEmail then ticks the user that
        // was found.
        dialog.findViewById(R.id.submitShareButton).performClick();
        TestSupport.idle();
        dialog.findViewById(R.id.textEmail).performClick();
        ((EditText) dialog.findViewById(R.id.input_email)).setText("user1@example.com");
        dialog.findViewById(R.id.submitShareButton).performClick();
        TestSupport.idle();
        // uidUser2 was ticked before the address changed, yet its role is still "user".
        assertEquals("user", read("users/uidUser2/role"));
        // The second lookup replaced the found user, so textEmail now shows uidUser1's address.
        assertEquals("user1@example.com", ((TextView) dialog.findViewById(R.id.textEmail)).getText().toString());
        dialog.findViewById(R.id.textEmail).performClick();
        dialog.findViewById(R.id.submitShareButton).performClick();
        // The second submit with a ticked user promotes them and sends one notification;
        // awaitRequests waits until that request arrives.
        TestSupport.awaitRequests(requests, 1);
        assertFalse(dialog.isShowing());
        assertEquals("Moderator", read("users/uidUser1/role"));
        // The promoted user's row shows their name and email.
        assertEquals(Arrays.asList("Ravi Kumar", "user1@example.com"), TestSupport.visibleTexts(list));
        assertEquals(1, requests.size());
        // The single request is addressed to uidUser1's FCM token.
        assertTrue(requests.get(0), requests.get(0).startsWith("to=fcm-token-user1&title=You"));
    }

    /**
     * Opens a profile straight from an intent holding only the "ID" extra, as the list rows send
     * it.
     */
    private static UserProfileActivity profile(String uid) {
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class, new Intent().putExtra("ID", uid)).setup().get();
        TestSupport.idle();
        return activity;
    }

    @Test
    public void profileShowsNameEmailLikesAndSubmissions() throws Exception {
        TestSupport.sampleData("uidAdmin");
        UserProfileActivity activity = profile("uidUser2");
        RecyclerView subs = activity.findViewById(R.id.allSubs);
        List<String> texts = TestSupport.visibleTexts(activity.getWindow().getDecorView());
        // The header shows uidUser2's name, email, a likes count of 3, a submissions count of 2
        // and the account status.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sara Singh", "user2@example.com", "3 likes", "2 submissions", "Status: Unverified")));
        // Scrolls to the second submission so its row is laid out before its visible texts are
        // read.
        subs.scrollToPosition(1);
        TestSupport.idle();
        assertTrue(TestSupport.visibleTexts(subs).containsAll(Arrays.asList("Category: Hindi, Pyaar", "Likes: 1")));
        ListAdapter likes = ((ListView) activity.findViewById(R.id.allLikes)).getAdapter();
        assertEquals(3, likes.getCount());
        // Any of the three liked keys may come first, because the test does not fix their order.
        assertTrue(Arrays.asList("love_000001", "love_000002", "ishq_000001").contains(likes.getItem(0)));
    }

    @Test
    public void othersUnverifiedSubmissionsShowOnlyForAnAdministrator() throws Exception {
        // Reseeds for each viewer and opens the same profile of uidUser1.
        for (String viewer : new String[]{"uidAdmin", "uidModerator", "uidUser2"}) {
            TestSupport.sampleData(viewer);
            UserProfileActivity activity = profile("uidUser1");
            List<String> statuses = new ArrayList<>();
            for (IItem row : rows((RecyclerView) activity.findViewById(R.id.allSubs)))
                statuses.add(((SubmittedUserItem) row).status);
            boolean admin = viewer.equals("uidAdmin");
            // An administrator sees all four submissions, unverified ones included; any other
            // viewer sees only the two that are not unverified, and the header count always equals
            // the rows shown.
            assertEquals(viewer, admin ? 4 : 2, statuses.size());
            assertEquals(viewer, admin, statuses.contains("unverified"));
            assertEquals(statuses.size() + " submissions", ((TextView) activity.findViewById(R.id.subsHeader)).getText().toString());
        }
    }
}
