/*
 * Drives MainActivity's list rows through Robolectric and checks what each row control writes to
 * the database and what it shows. Each test calls TestSupport.sampleData to reset shared AppData
 * settings, reload the sample database and log a user in (or nobody). openList then opens a
 * language and a subcategory, and the private helpers find a row by the start of its text, click a
 * control and drain the main looper so database callbacks have landed. Assertions read values back
 * through TestSupport.read. The dialog helpers always act on the latest dialog Robolectric
 * recorded, so each must run straight after the click that opened that dialog.
 */
package com.elderex.shayaribazar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.elderex.shayaribazar.managers.AppData;

import com.google.firebase.database.FirebaseDatabase;

import com.like.LikeButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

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
 * The fixed screen qualifiers give stable pixel positions, which the centring check in
 * shownSubmitter measures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = RowActionsTest.RealViewAnimator.class)
public class RowActionsTest {
    /** Robolectric's ViewAnimator shadow keeps its own shown child, which TextSwitcher.setText never sees; run the real one. */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    /**
     * Database paths of verified texts, ending in a slash so an id and field can be appended, e.g.
     * FRIENDSHIP + "friendship_000002/likes".
     */
    private static final String LOVE = "debug/elderex/english/love/verified/";
    private static final String FRIENDSHIP = "debug/elderex/english/friendship/verified/";
    /**
     * A map keyed by push ids whose entries hold at least id and likes; hasChild searches it by
     * field values.
     */
    private static final String MOST_LIKED = "debug/home/mostLiked";

    @Test
    public void likeThenUnlikeUpdatesCounterMarkersActivityAndNotifiesSubmitter() throws Exception {
        // uidUser2 is the user who likes, so the notification goes to the text's submitter and not
        // to the liker.
        TestSupport.sampleData("uidUser2");
        View root = openList("English", "Friendship");
        // Clears the shared request list and returns it; the app's notification call lands in this
        // list from the server thread.
        List<String> requests = TestSupport.notificationRequests();
        click(root, "Friends are like", R.id.star_button);
        // The notification travels over HTTP off the main looper, so the test waits for it instead
        // of relying on idle alone.
        TestSupport.awaitRequests(requests, 1);
        assertEquals(1L, TestSupport.read(FRIENDSHIP + "friendship_000002/likes"));
        assertEquals("yes", TestSupport.read(FRIENDSHIP + "friendship_000002/likedUsers/uidUser2"));
        assertEquals("yes", TestSupport.read("debug/users/uidUser2/likes/friendship_000002"));
        assertTrue(hasChild("debug/activities", "uuid", "uidUser2", "category", "liked", "id", "friendship_000002"));
        // The server records only the query up to its first space, so only the start of the title
        // parameter appears.
        assertEquals(Collections.singletonList("to=fcm-token-user1&title=Your"), requests);

        // A second click on the same star reverses the like: the counter goes back to 0 and both
        // yes markers are removed.
        click(root, "Friends are like", R.id.star_button);
        assertEquals(0L, TestSupport.read(FRIENDSHIP + "friendship_000002/likes"));
        assertNull(TestSupport.read(FRIENDSHIP + "friendship_000002/likedUsers/uidUser2"));
        assertNull(TestSupport.read("debug/users/uidUser2/likes/friendship_000002"));

        // Switching to New shows the same texts in another list; one click leaving 2 likes means
        // friendship_000001 started with 1.
        TestSupport.clickRow(root, "New");
        click(root, "A friend is", R.id.star_button);
        assertEquals(2L, TestSupport.read(FRIENDSHIP + "friendship_000001/likes"));
        assertEquals("yes", TestSupport.read("debug/users/uidUser2/likes/friendship_000001"));
    }

    @Test
    public void visitorTappingLikeGetsLoginPromptAndNothingIsWritten() throws Exception {
        // With a null uid no session is created, so the app treats the user as a visitor.
        TestSupport.sampleData(null);
        View root = openList("English", "Love");
        // Snapshot of the whole debug tree, compared after the click to prove that nothing at all
        // was written.
        Object before = TestSupport.read("debug");
        click(root, "Love is not", R.id.star_button);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.visibleTexts(prompt.getWindow().getDecorView()).contains("You are not logged in!"));
        assertFalse(((LikeButton) row(root, "Love is not").findViewById(R.id.star_button)).isLiked());
        assertEquals(before, TestSupport.read("debug"));
        // pressButton returns the next started activity, so the positive button must open Login.
        assertEquals(Login.class.getName(), pressButton(DialogInterface.BUTTON_POSITIVE).getComponent().getClassName());
        // The prompt is opened again so that the negative button is checked on a fresh dialog.
        click(root, "Love is not", R.id.star_button);
        assertEquals(Signup.class.getName(), pressButton(DialogInterface.BUTTON_NEGATIVE).getComponent().getClassName());
    }

    @Test
    public void administratorLikeKeepsTenMostLikedEntriesReplacingTheLeastLiked() throws Exception {
        TestSupport.sampleData("uidAdmin");
        View root = openList("English", "Friendship");
        click(root, "Friends are like", R.id.star_button);
        // The sample list already holds five entries (see the next test), so this new like adds a
        // sixth.
        assertEquals(6, ((Map<?, ?>) TestSupport.read(MOST_LIKED)).size());
        assertTrue(hasChild(MOST_LIKED, "id", "friendship_000002", "likes", 1L));

        // Four fillers with 0, 7, 8 and 9 likes fill the list to exactly ten entries.
        for (int likes : new int[]{0, 7, 8, 9})
            FirebaseDatabase.getInstance().getReference(MOST_LIKED + "/-filler" + likes).setValue(map("id", "x" + likes, "likes", likes));
        // An eleventh text enters the list, so the least-liked entry, the filler with 0 likes,
        // must be dropped.
        click(root, "A friend is", R.id.star_button);
        assertEquals(10, ((Map<?, ?>) TestSupport.read(MOST_LIKED)).size());
        assertFalse(hasChild(MOST_LIKED, "id", "x0"));
        assertTrue(hasChild(MOST_LIKED, "id", "friendship_000001", "likes", 2L) && hasChild(MOST_LIKED, "id", "love_000002"));

        // Raising love_000001 to 20 means the next like makes 21. Because it is already listed,
        // the count must stay at ten.
        FirebaseDatabase.getInstance().getReference(LOVE + "love_000001/likes").setValue(20);
        TestSupport.clickRow(root, "Love");
        click(root, "Love is not", R.id.star_button);
        assertEquals(10, ((Map<?, ?>) TestSupport.read(MOST_LIKED)).size());
        assertTrue(hasChild(MOST_LIKED, "id", "love_000001", "likes", 21L));
        assertTrue(hasChild(MOST_LIKED, "id", "x9") && hasChild(MOST_LIKED, "id", "love_000002"));
        // No entry for love_000001 keeps its old count of 2, so the listed entry was updated
        // rather than duplicated.
        assertFalse(hasChild(MOST_LIKED, "id", "love_000001", "likes", 2L));
    }

    @Test
    public void administratorLikeOfAListedTextUpdatesItsEntryInsteadOfAddingOne() throws Exception {
        TestSupport.sampleData("uidAdmin");
        View root = openList("English", "Love");
        click(root, "Love is not", R.id.star_button);
        // love_000001 is already in the list with 2 likes; liking it makes 3 while the count stays
        // at five.
        assertEquals(5, ((Map<?, ?>) TestSupport.read(MOST_LIKED)).size());
        assertTrue(hasChild(MOST_LIKED, "id", "love_000001", "likes", 3L));
    }

    @Test
    public void favouriteStarAddsToAndRemovesFromFavoritesList() throws Exception {
        TestSupport.sampleData("uidUser1");
        View root = openList("English", "Love");
        click(root, "Love is not", R.id.fav_button);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        // Removing is tested from the Favorites list itself, where the same star button acts.
        TestSupport.clickRow(root, "Favorites");
        click(root, "Love is not", R.id.fav_button);
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        // Leaving for New and coming back makes Favorites rebuild, so the empty message reflects
        // the removal.
        TestSupport.clickRow(root, "New");
        TestSupport.clickRow(root, "Favorites");
        assertTrue(TestSupport.visibleTexts(root).contains("No favorites found"));
    }

    @Test
    public void shareOpensChooserWithTextAndAppLink() throws Exception {
        TestSupport.sampleData("uidUser1");
        View root = openList("English", "Love");
        click(root, "Love is not", R.id.share);
        // The share click starts a chooser whose EXTRA_INTENT carries the actual send intent with
        // the text.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a signature line and the app link from AppData.sURL,
        // joined by line breaks.
        assertEquals("Love is not the loud promise made at dawn,\nit is the warm cup of tea left for you at night."
                + "\n\n-Elderex Bazar\n" + AppData.sURL, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportIsWrittenOncePerUser() throws Exception {
        TestSupport.sampleData("uidUser1");
        View root = openList("English", "Love");
        // The down control opens the options dialog that chooseOption reads.
        click(root, "Love is not", R.id.down);
        chooseOption("Report");
        // Report asks for confirmation; the positive button performs the write.
        pressButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Elderex reported", ShadowToast.getTextOfLatestToast());
        Object reported = TestSupport.read("debug/reported");
        // The reported map holds two entries after this first report.
        assertEquals(2, ((Map<?, ?>) reported).size());
        assertTrue(hasChild("debug/reported", "id", "love_000001", "reportedBy", "uidUser1", "category", "english", "subCategory", "love"));
        assertTrue(hasChild("debug/activities", "uuid", "uidUser1", "category", "reported", "id", "love_000001"));

        // Snapshot of the activities taken before the second attempt, so the test can prove that
        // attempt added none.
        Object activities = TestSupport.read("debug/activities");
        click(root, "Love is not", R.id.down);
        chooseOption("Report");
        assertEquals("You have already reported this Elderex", ShadowToast.getTextOfLatestToast());
        // On a repeat report no confirmation is shown, and the options dialog is already closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(reported, TestSupport.read("debug/reported"));
        assertEquals(activities, TestSupport.read("debug/activities"));
    }

    @Test
    public void administratorSeesApproverDetailsAndEditsTitleInBothModes() throws Exception {
        TestSupport.sampleData("uidAdmin");
        View root = openList("English", "Love");
        click(root, "Love is not", R.id.down);
        // The admin-only option shows the text's id, the approver's email and the approval date.
        chooseOption("Approver details");
        assertTrue(TestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .containsAll(Arrays.asList("love_000001", "admin@example.com", "12-Jan-2024")));

        click(root, "Love is not", R.id.down);
        chooseOption("Edit");
        String changed = "Love is a warm cup of tea left for you at night, and a light left on.";
        // saveEdit types into the edit dialog and saves; the title is written under verified.
        saveEdit(changed);
        assertEquals(changed, TestSupport.read(LOVE + "love_000001/title"));
        assertEquals("Elderex edited", ShadowToast.getTextOfLatestToast());

        // After this row is clicked, edits are expected under the unverified path.
        TestSupport.clickRow(root, "Verified");
        // In this mode the dialog opened by the down control is used straight away by saveEdit,
        // with no option chosen first.
        click(root, "I counted", R.id.down);
        saveEdit(changed);
        assertEquals(changed, TestSupport.read("debug/elderex/english/love/unverified/love_000004/title"));
    }

    @Test
    public void submitterPictureShowsSubmitterInLanguageAndNewListsAlsoWithoutPhoto() throws Exception {
        // uidUser2 views a text submitted by another sample user whose name and photo the dialog
        // shows.
        TestSupport.sampleData("uidUser2");
        View root = openList("English", "Love");
        click(root, "Two old hands", R.id.circularImageView);
        assertTrue(shownSubmitter());
        TestSupport.clickRow(root, "New");
        click(root, "Two old hands", R.id.circularImageView);
        assertTrue(shownSubmitter());
        // Removing the submitter's photo address checks the dialog path for a user without a
        // picture.
        FirebaseDatabase.getInstance().getReference("debug/users/uidUser1/purl").removeValue();
        // Leaving for another list and reopening New makes its rows bind again after the removal.
        TestSupport.clickRow(root, "Most liked");
        TestSupport.clickRow(root, "New");
        click(root, "Two old hands", R.id.circularImageView);
        assertTrue(shownSubmitter());
    }

    /**
     * Starts MainActivity fresh and clicks the language row then the subcategory row, returning
     * the decor view that all later lookups search.
     */
    private static View openList(String language, String subCategory) {
        MainActivity activity = TestSupport.startMain();
        View root = activity.getWindow().getDecorView();
        TestSupport.clickRow(root, language);
        TestSupport.clickRow(root, subCategory);
        return root;
    }

    /**
     * Clicks a button on the latest AlertDialog and returns the next started activity's intent,
     * taking it off Robolectric's queue, or null if none started.
     */
    private static Intent pressButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestSupport.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Fills the edit dialog's R.id.input_name_login field and presses save; the edit dialog must
     * be the latest one.
     */
    private static void saveEdit(String text) {
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.input_name_login)).setText(text);
        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.idle();
    }

    /** The dialog shows the submitter's name centred under the picture. */
    private static boolean shownSubmitter() {
        // If the name text is not in the dialog, findText returns null and the next line throws
        // instead of returning false.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = findText(dialog.getWindow().getDecorView(), "Ravi Kumar");
        // The photo is taken to be the first child of the name's parent.
        View photo = ((ViewGroup) name.getParent()).getChildAt(0);
        // Centre of the drawn text is view left plus padding plus line start plus half the line
        // width, e.g. 100 + 0 + 40 + 200/2 = 240. A photo at left 190 and width 100 also centres
        // at 240, inside the 2-pixel tolerance.
        float nameCentre = name.getLeft() + name.getTotalPaddingLeft() + name.getLayout().getLineLeft(0) + name.getLayout().getLineWidth(0) / 2;
        return dialog.isShowing() && TestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains("Submitted by")
                && Math.abs(nameCentre - (photo.getLeft() + photo.getWidth() / 2f)) < 2;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text; returns
     * null when none matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Clicks every item equal to the option; with no match nothing is clicked and the test
     * continues.
     */
    private static void chooseOption(String option) {
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.options_list);
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if (options.getAdapter().getItem(i).equals(option))
                options.performItemClick(null, i, i);
        TestSupport.idle();
    }

    /**
     * Builds a map from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Keys must be Strings or the cast throws.
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * True if any child map under the path holds all given pairs. Entry equality uses equals, so
     * 1L matches a stored Long but 1 (an Integer) does not. A missing path makes read return null
     * and this throws.
     */
    private static boolean hasChild(String path, Object... pairs) {
        for (Object child : ((Map<String, Object>) TestSupport.read(path)).values())
            if (((Map<String, Object>) child).entrySet().containsAll(map(pairs).entrySet()))
                return true;
        return false;
    }

    /**
     * A RecyclerView only has children for laid-out rows, so the list is scrolled one position at
     * a time. After each scroll the looper is drained and the current children are searched.
     */
    private static View row(View root, String start) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.allItems);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            TestSupport.idle();
            for (int c = 0; c < list.getChildCount(); c++)
                for (String text : TestSupport.visibleTexts(list.getChildAt(c)))
                    if (text.startsWith(start))
                        return list.getChildAt(c);
        }
        // Reached only after every position was scrolled to without any row text starting with the
        // prefix.
        throw new AssertionError("no row starts with " + start);
    }

    /**
     * Clicks the control with the given id inside the row, then drains the looper so writes,
     * toasts and dialogs exist before the caller checks them.
     */
    private static void click(View root, String start, int id) {
        row(root, start).findViewById(id).performClick();
        TestSupport.idle();
    }

}
