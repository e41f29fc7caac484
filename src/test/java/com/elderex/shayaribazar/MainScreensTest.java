/*
 * Robolectric tests for MainActivity's drawers and home lists, and for the Signup and Login
 * screens. Each test seeds data with TestSupport.sampleData, sometimes also creating a session
 * through UserSessionManager, then checks drawer texts, list panels, field errors and the session
 * and user node written after sign-up or log-in. start builds Login or Signup from an intent, and
 * submit fills their fields and returns one error mark per field, so a validation result reads as
 * a short string such as "--E".
 */
package com.elderex.shayaribazar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.google.firebase.auth.FirebaseAuth;

import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A screen 1600dp tall lets long drawers and lists lay out fully, so their visible texts hold
 * every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MainScreensTest {

    @Test
    public void drawersShowRoleItemsAndLanguageSubCategories() throws Exception {
        TestSupport.sampleData(null);
        MainActivity main = TestSupport.startMain();
        List<String> left = drawerTexts(main, Gravity.START);
        assertTrue(left.containsAll(Arrays.asList("New", "Most liked", "English", "Hindi", "Punjabi", "Favorites", "Log in", "Sign up")));
        // A visitor sees neither the moderation items nor the profile item.
        assertFalse(left.contains("Reported") || left.contains("Profile"));
        TestSupport.clickRow(main.getWindow().getDecorView(), "English");
        assertTrue(drawerTexts(main, Gravity.END).containsAll(Arrays.asList("Love", "Friendship", "Life", "Newest", "Likes", "Title")));

        // The session says "user"; MainActivity learns the Administrator role from users/<uid>.
        TestSupport.sampleData("uidAdmin");
        // Creates a session whose stored role is "user".
        session().createUserLoginSession("Anita Sharma", "user", 0);
        left = drawerTexts(TestSupport.startMain(), Gravity.START);
        assertTrue(left.containsAll(Arrays.asList("My submissions", "Profile", "Moderation", "Verified", "Reported", "Activities", "Users", "Moderators")));
        assertFalse(left.contains("Log in") || left.contains("Sign up"));
        // Starting MainActivity replaced the stored role with the Administrator role read from the
        // database.
        assertEquals("Administrator", session().getUserDetails().get("role"));
    }

    @Test
    public void newListShowsEmptyPanelWhenHomeNewIsEmpty() throws Exception {
        TestSupport.sampleData(null);
        MainActivity main = TestSupport.startMain();
        // Cleared after the activity starts but before "New" is opened, so the list load finds the
        // node empty.
        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/home/new").setValue(null);
        TestSupport.clickRow(main.getWindow().getDecorView(), "New");
        assertEquals(View.VISIBLE, main.findViewById(R.id.noItemFound).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.allItems).getVisibility());
        assertTrue(TestSupport.visibleTexts(main.findViewById(R.id.frame_container)).contains("No Elderex found"));
    }

    @Test
    public void mostLikedListShowsMostLikesFirst() throws Exception {
        Map<String, Object> data = TestSupport.sampleData(null);
        Map<String, Object> home = (Map<String, Object>) ((Map<String, Object>) data.get(AppData.prefix)).get("home");
        Map<String, Long> likesByTitle = new HashMap<>();
        // Maps each most-liked title, as plain text after Html.fromHtml, to its like count,
        // because the screen shows titles without HTML tags.
        for (Object o : ((Map<String, Object>) home.get("mostLiked")).values()) {
            Map<String, Object> text = (Map<String, Object>) o;
            likesByTitle.put(Html.fromHtml((String) text.get("title")).toString(), (Long) text.get("likes"));
        }
        MainActivity main = TestSupport.startMain();
        TestSupport.clickRow(main.getWindow().getDecorView(), "Most liked");
        List<Long> shown = new ArrayList<>();
        // Keeps only the visible texts that are titles, so their like counts appear in screen
        // order.
        for (String t : TestSupport.visibleTexts(main.findViewById(R.id.allItems)))
            if (likesByTitle.containsKey(t))
                shown.add(likesByTitle.get(t));
        List<Long> expected = new ArrayList<>(likesByTitle.values());
        Collections.sort(expected, Collections.<Long>reverseOrder());
        assertEquals(expected, shown);
    }

    @Test
    public void signupThenLoginCreateTheSessionAndUserNode() throws Exception {
        TestSupport.sampleData(null);
        MainActivity main = TestSupport.startMain();
        TestSupport.clickRow(main.getWindow().getDecorView(), "Sign up");
        Activity signup = start(shadowOf(main).getNextStartedActivity(), Signup.class);
        // Three dashes mean no field showed an error.
        assertEquals("---", submit(signup, R.id.signupButton, "Nina Rao", "nina@example.com", "secret12"));
        HashMap<String, String> user = session().getUserDetails();
        String uid = user.get("uuid");
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), uid);
        // The session holds the name, the email, role "user", login method "email" and an empty
        // purl.
        assertEquals("Nina Rao|nina@example.com|user|email|", user.get("name") + "|" + user.get("mail") + "|" + user.get("role") + "|" + user.get("lmethod") + "|" + user.get("purl"));
        Map<String, Object> node = (Map<String, Object>) TestSupport.read(AppData.prefix + "/users/" + uid);
        // The user node stores the device's FCM token from FirebaseInstanceId.
        assertEquals("Nina Rao|nina@example.com|user|" + FirebaseInstanceId.getInstance().getToken(),
                node.get("name") + "|" + node.get("email") + "|" + node.get("role") + "|" + node.get("fcm"));
        assertEquals(MainActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());

        // Log out, promote the account, then log in: Login reads name and role from users/<uid>.
        session().logoutUser();
        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + uid + "/role").setValue("Moderator");
        // The role and the name are changed only in the database, so the session created at log-in
        // must take them from there.
        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + uid + "/name").setValue("Nina R.");
        Activity login = start(new Intent(), Login.class);
        assertEquals("--", submit(login, R.id.loginButton, "nina@example.com", "secret12"));
        user = session().getUserDetails();
        assertTrue(session().isUserLoggedIn());
        // The password is not stored among the session values.
        assertFalse(user.containsValue("secret12"));
        assertEquals(uid + "|Nina R.|nina@example.com|Moderator|email", user.get("uuid") + "|" + user.get("name") + "|" + user.get("mail") + "|" + user.get("role") + "|" + user.get("lmethod"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), TestSupport.read(AppData.prefix + "/users/" + uid + "/fcm"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginAndSignupRejectBadFieldsBeforeSending() throws Exception {
        TestSupport.sampleData(null);
        Activity signup = start(new Intent(), Signup.class);
        // A blank name, an address without a domain ending and a five-character password each show
        // an error, and no account is made.
        assertEquals("EEE", submit(signup, R.id.signupButton, "  ", "nina@example", "12345"));
        // The profile screen only takes passwords of 6 to 12 characters, so sign-up keeps to that.
        assertEquals("--E", submit(signup, R.id.signupButton, "Nina Rao", "nina@example.com", "secret1234567"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        Activity login = start(new Intent(), Login.class);
        // Login has only email and password fields, so two marks are returned.
        assertEquals("EE", submit(login, R.id.loginButton, "user1@example", "12345"));
        assertEquals("-E", submit(login, R.id.loginButton, "user1@example.com", "secret1234567"));
        // Field errors stop the request, so no failure dialog has appeared yet.
        assertNull(ShadowDialog.getLatestDialog());
        // Well-formed but unknown: the failure is shown and no session is made.
        assertEquals("--", submit(login, R.id.loginButton, "user1@example.com", "secret1"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(session().isUserLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void visitorPromptOpensLoginAndSignup() throws Exception {
        TestSupport.sampleData(null);
        // A visitor session holding only a language, so the category screen opens without asking
        // for one.
        session().createUserLoginSession("english", 1);
        MainActivity main = TestSupport.startMain();
        TestSupport.clickRow(main.getWindow().getDecorView(), "English");
        String[] expected = {Login.class.getName(), Signup.class.getName()};
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        // The positive button opens Login and the negative button opens Signup, and the prompt
        // closes either way.
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.fab).performClick();
            TestSupport.idle();
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            prompt.getButton(buttons[i]).performClick();
            TestSupport.idle();
            assertEquals(expected[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertFalse(prompt.isShowing());
        }
        assertFalse(session().isUserLoggedIn());
    }

    private static UserSessionManager session() {
        // Each call makes a new manager on the application context, so state is read fresh.
        return new UserSessionManager(RuntimeEnvironment.getApplication());
    }

    private static List<String> drawerTexts(MainActivity main, int gravity) {
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.material_drawer_layout);
        // Opens without animation so the drawer is laid out after one idle().
        layout.openDrawer(gravity, false);
        TestSupport.idle();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // The requested gravity must equal the value in the drawer's layout params; when no
            // child matches, the assertion fails.
            if (((DrawerLayout.LayoutParams) layout.getChildAt(i).getLayoutParams()).gravity == gravity)
                return TestSupport.visibleTexts(layout.getChildAt(i));
        }
        throw new AssertionError("no drawer");
    }

    private static Activity start(Intent intent, Class<? extends Activity> type) {
        // setClass points a captured or blank intent at the screen being built, and setup() takes
        // it through create, start and resume.
        Activity activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        TestSupport.idle();
        return activity;
    }

    // Fills name (Signup only), e-mail and password, presses the button; "E" marks each field showing an error.
    private static String submit(Activity activity, int button, String... values) {
        // Values fill the last values.length ids, so Login's two values go to email and password
        // and skip input_name.
        int[] ids = {R.id.input_name, R.id.input_email, R.id.input_password};
        String errors = "";
        for (int i = 0; i < values.length; i++)
            ((EditText) activity.findViewById(ids[ids.length - values.length + i])).setText(values[i]);
        activity.findViewById(button).performClick();
        TestSupport.idle();
        for (int i = 0; i < values.length; i++)
            errors += ((EditText) activity.findViewById(ids[ids.length - values.length + i])).getError() == null ? "-" : "E";
        return errors;
    }

}
