/*
 * Robolectric tests for the category screen of MainActivity: sorting, paging, the submit dialog,
 * swipe moderation with undo, and the database writes that an approval makes. open(uid) seeds
 * data, captures notification requests, starts the activity and opens "English"; it fills the
 * fields that every helper reads, so it must run first, and a second call replaces them. Swipes
 * are built from raw MotionEvents dispatched to the list. shown scrolls to the end before reading
 * the adapter, so paged lists are checked whole.
 */
package com.elderex.shayaribazar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.elderex.shayaribazar.recylers.CategorySwipeableItem;

import com.google.firebase.database.FirebaseDatabase;

import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.FastAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fixed 360x640dp xxhdpi screen makes row positions and swipe distances repeatable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CategoryTest {
    /**
     * LOVE1 to LOVE3 are the verified English/Love texts; LOVE4 and LOVE5 are stored as unverified
     * love_000004 and love_000005, and the moderator's list shows them LOVE5 first.
     */
    private static final String LOVE1 = "Love is not the loud promise made at dawn,\nit is the warm cup of tea left for you at night.";
    private static final String LOVE2 = "Two old hands still find each other on the bus,\nas if fifty years were one short ride home.";
    private static final String LOVE3 = "Some hearts speak in letters never sent; mine kept every one, folded in the pages of your favourite book.";
    private static final String LOVE4 = "I counted the stars to fall asleep, but every star I counted wore the colour of your eyes.";
    private static final String LOVE5 = "If love had a sound it would be the creak of the gate at six, and your voice saying I am home.";

    /**
     * Set by open and shared by the helpers.
     */
    private MainActivity activity;
    private View root;
    private RecyclerView list;
    private List<String> requests;

    private void open(String uid) throws Exception {
        TestSupport.sampleData(uid);
        // Captured after seeding and before the activity starts, so only requests sent by this
        // activity are recorded.
        requests = TestSupport.notificationRequests();
        activity = TestSupport.startMain();
        root = activity.getWindow().getDecorView();
        // Opening "English" shows its Love sub-category in the default sort.
        TestSupport.clickRow(root, "English");
        list = activity.findViewById(R.id.allItems);
    }

    @Test
    public void englishFillsRightDrawerAndListsSubCategoryInEachSort() throws Exception {
        open("uidUser1");
        // Newest first gives LOVE3, LOVE2, LOVE1; sorting by likes gives LOVE2, LOVE1, LOVE3;
        // sorting by title goes alphabetically ascending.
        assertEquals(Arrays.asList(LOVE3, LOVE2, LOVE1), titles());
        TestSupport.clickRow(root, "Likes");
        assertEquals(Arrays.asList(LOVE2, LOVE1, LOVE3), titles());
        TestSupport.clickRow(root, "Title");
        assertEquals(Arrays.asList(LOVE1, LOVE3, LOVE2), titles());
        TestSupport.clickRow(root, "Friendship");
        assertEquals(Arrays.asList("A friend is the one who remembers the song you hummed at twelve and sings it back to you at sixty.",
                "Friends are like umbrellas: you only notice the good ones when the rain has already started."), titles());
        // The first title is also drawn on screen, not only held in the adapter.
        assertTrue(TestSupport.visibleTexts(list).contains(titles().get(0)));
    }

    @Test
    public void visitorWithoutLanguageChoosesOneAndIsAskedToLogInToSubmit() throws Exception {
        // With no user and no language stored, the language dialog opens first.
        open(null);
        Dialog languages = dialogWith(R.id.radioGroup);
        languages.findViewById(R.id.radioButton2).performClick();
        TestSupport.idle();
        assertFalse(languages.isShowing());
        // The second radio button stores "hindi" as the selected language in the session.
        assertEquals("hindi", new UserSessionManager(activity).getUserDetails().get("selectedLanguage"));
        activity.findViewById(R.id.fab).performClick();
        TestSupport.idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.visibleTexts(prompt.getWindow().getDecorView()).contains("You are not logged in!"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerShowsWhenAdsAreOnForAllButAnAdministrator() throws Exception {
        open("uidUser1");
        // A regular user's banner gets laid out with height; an administrator's stays at zero
        // height.
        assertTrue(activity.findViewById(R.id.adView).getHeight() > 0);
        open("uidAdmin");
        assertEquals(0, activity.findViewById(R.id.adView).getHeight());
    }

    @Test
    public void newestLikesAndTitlePagesShowEveryTextOnceOnScroll() throws Exception {
        open("uidUser1");
        Map<String, Object> texts = new HashMap<>();
        List<String> ids = new ArrayList<>(), titles = new ArrayList<>();
        List<Integer> likes = new ArrayList<>();
        // Texts are added from life_000050 down to life_000001, so the ids list is already in
        // newest-first key order.
        for (int n = 50; n >= 1; n--) {
            // 20 liked texts, 30 with no like yet: the pages by likes must step past equal counts.
            int like = n <= 20 ? (n * 7) % 50 : 0;
            texts.put(String.format("life_%06d", n), text(String.format("Life text %02d", n), like));
            ids.add(String.format("life_%06d", n));
            likes.add(like);
            // Titles are collected as "Life text 01" up to "Life text 50", the order that the
            // Title sort must give.
            titles.add(String.format("Life text %02d", 51 - n));
        }
        // Liked values such as n=3 giving 21 and n=20 giving 40 are all distinct, then 30 zeros
        // follow; sorted descending they form the expected Likes order.
        likes.sort(Collections.reverseOrder());
        // Replaces the whole Life verified node before the sub-category is opened, so only these
        // 50 texts exist.
        write("elderex/english/life/verified", texts);
        TestSupport.clickRow(root, "Life");
        assertEquals(ids, shown(item -> item.id));
        TestSupport.clickRow(root, "Likes");
        assertEquals(likes.stream().map(String::valueOf).collect(Collectors.toList()), shown(item -> item.counter));
        // With 30 texts tied at zero likes, this catches pages that repeat a text at a boundary.
        assertEquals(50, new HashSet<>(shown(item -> item.id)).size());
        TestSupport.clickRow(root, "Title");
        assertEquals(titles, shown(item -> item.title));
    }

    @Test
    public void userSubmitsTextAsUnverifiedAndAdminsAreNotified() throws Exception {
        open("uidUser1");
        String text = "My grandson wrote me a letter today,\nI read it twice over my evening tea.";
        // A null error on the field means the dialog accepted the text.
        assertNull(submit(text).getError());
        TestSupport.awaitRequests(requests, 1);
        // The unverified counter goes from 5 to 6, and the new text is keyed love_000006.
        assertEquals("6", read("elderex/english/love/unverified/counter"));
        Map<String, Object> stored = (Map<String, Object>) read("elderex/english/love/unverified/love_000006");
        // Line breaks are stored as HTML breaks.
        assertEquals(text.replace("\n", "<br />"), stored.get("title"));
        assertEquals("uidUser1", stored.get("submittedBy"));
        Map<String, Object> submission = find("users/uidUser1/submissions", "id", "love_000006");
        assertEquals("unverified", submission.get("status"));
        assertEquals("English, Love", submission.get("category"));
        assertEquals("submitted", find("activities", "id", "love_000006").get("category"));
        // The administrator's token receives a URL-encoded title naming the submitter, and a body
        // naming the language and sub-category.
        assertTrue(requests.toString(), requests.contains("to=fcm-token-admin&title=Ravi%20Kumar%20has%20submitted%20a%20new%20Elderex&body=Category%20english%2C%20love"));
        assertTrue(TestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Elderex submitted"));
    }

    @Test
    public void submitDialogAcceptsOnlyFortyToTwoHundredFiftyCharacters() throws Exception {
        open("uidAdmin");
        // Lengths 0, 39 and 251 each leave an error on the field; the open dialog is dismissed so
        // the next submit gets a fresh one.
        for (int length : new int[]{0, 39, 251}) {
            EditText field = submit(repeat(length));
            assertNotNull("length " + length, field.getError());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The rejected texts did not touch the counter or write any node.
        assertEquals("5", read("elderex/english/love/unverified/counter"));
        assertNull(read("elderex/english/love/unverified/love_000006"));
        // The bounds 40 and 250 are both accepted and take the next keys, 6 and 7.
        assertNull(submit(repeat(40)).getError());
        assertNull(submit(repeat(250)).getError());
        assertEquals(repeat(40), read("elderex/english/love/unverified/love_000006/title"));
        assertEquals(repeat(250), read("elderex/english/love/unverified/love_000007/title"));
    }

    @Test
    public void moderatorUndoesThenApprovesRightAndRejectsLeft() throws Exception {
        open("uidModerator");
        TestSupport.clickRow(root, "Verified");
        swipe(LOVE5, ItemTouchHelper.RIGHT);
        // One second is shorter than the undo delay, so the swiped row still shows UNDO and
        // nothing has been written yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row("UNDO").findViewById(R.id.swiped_action).performClick();
        TestSupport.idle();
        assertEquals(Arrays.asList(LOVE5, LOVE4), titles());
        assertNull(read("elderex/english/love/verified/love_000004"));

        // This time idle() runs out the undo delay, so the approval goes through.
        swipe(LOVE5, ItemTouchHelper.RIGHT);
        TestSupport.idle();
        TestSupport.awaitRequests(requests, 1);
        // The approved text takes the next verified key, love_000004, not its unverified key,
        // love_000005.
        Map<String, Object> approved = (Map<String, Object>) read("elderex/english/love/verified/love_000004");
        assertEquals(LOVE5, approved.get("title"));
        assertEquals("moderator@example.com", approved.get("approvedBy"));
        assertEquals("uidUser1", approved.get("submittedBy"));
        assertNull(read("elderex/english/love/unverified/love_000005"));
        assertEquals("verified", find("users/uidUser1/submissions", "id", "love_000004").get("status"));
        // The approval adds the text to home/new, which then holds 7 entries.
        assertEquals(7, ((Map<?, ?>) read("home/new")).size());
        assertEquals(LOVE5, find("home/new", "id", "love_000004").get("title"));
        assertEquals("approved", find("activities", "id", "love_000004").get("category"));
        assertTrue(requests.toString(), requests.contains("to=fcm-token-user1&title=Your"));

        // A left swipe rejects: the text moves to deleted under its own key and leaves unverified.
        swipe(LOVE4, ItemTouchHelper.LEFT);
        TestSupport.idle();
        assertEquals(LOVE4, read("elderex/english/love/deleted/love_000004/title"));
        assertNull(read("elderex/english/love/unverified/love_000004"));
        // find throws when nothing matches, so this call alone asserts that a rejection activity
        // by uidModerator exists.
        find("activities", "category", "rejected", "uuid", "uidModerator");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noItemFound).getVisibility());
    }

    @Test
    public void approvalKeysFollowPaddedCounterAndHomeNewKeepsTenSlots() throws Exception {
        open("uidModerator");
        // The verified counter is a six-digit padded string.
        write("elderex/english/love/counter", "000009");
        for (int slot = 7; slot <= 9; slot++)
            write("home/new/slot" + slot, text("Older text " + slot, 0));
        // With the sample entries plus slots 7 to 9, home/new holds nine entries, and replacedNew
        // starts at 9.
        write("home/replacedNew", 9);
        TestSupport.clickRow(root, "Verified");
        swipe(LOVE5, ItemTouchHelper.RIGHT);
        TestSupport.idle();
        assertEquals(LOVE5, read("elderex/english/love/verified/love_000010/title"));
        assertEquals("000010", read("elderex/english/love/counter"));
        // Nine entries plus the new one make ten; replacedNew does not change while there is room.
        assertEquals(10, ((Map<?, ?>) read("home/new")).size());
        assertEquals(9L, read("home/replacedNew"));

        // At "099999" the next key is love_100000 and the counter becomes "100000", still six
        // digits.
        write("elderex/english/love/counter", "099999");
        swipe(LOVE4, ItemTouchHelper.RIGHT);
        TestSupport.idle();
        assertEquals(LOVE4, read("elderex/english/love/verified/love_100000/title"));
        assertEquals("100000", read("elderex/english/love/counter"));
        assertEquals(10, ((Map<?, ?>) read("home/new")).size());
        // home/new is full, so the entry at position replacedNew (9, slot9) is overwritten and the
        // index wraps to 0.
        assertEquals("love_100000", read("home/new/slot9/id"));
        assertEquals(0L, read("home/replacedNew"));
    }

    @Test
    public void missingCountersStartAtOneAndAFullNewestListReplacesItsFirstSlot() throws Exception {
        open("uidModerator");
        // Deleting the whole Love node removes both the verified and the unverified counters.
        write("elderex/english/love", null);
        write("home/replacedNew", null);
        for (int slot = 6; slot <= 9; slot++)
            write("home/new/slot" + slot, text("Older text " + slot, 0));
        assertNull(submit(LOVE4).getError());
        // A missing unverified counter starts at "1", stored unpadded, while the key is still
        // padded to love_000001.
        assertEquals("1", read("elderex/english/love/unverified/counter"));
        assertEquals(LOVE4, read("elderex/english/love/unverified/love_000001/title"));
        TestSupport.clickRow(root, "Verified");
        swipe(LOVE4, ItemTouchHelper.RIGHT);
        TestSupport.idle();
        // A missing verified counter also starts at one, stored as "000001".
        assertEquals("000001", read("elderex/english/love/counter"));
        assertEquals(LOVE4, read("elderex/english/love/verified/love_000001/title"));
        // home/new was full and replacedNew was missing, so the first sample key is replaced and
        // the index becomes 1.
        assertEquals(LOVE4, read("home/new/-NpNw3kQx7Lb2Fz0aH01/title"));
        assertEquals(1L, read("home/replacedNew"));
    }

    @Test
    public void listReloadedWithinTheUndoDelayLeavesTheSwipedTextUnverified() throws Exception {
        open("uidModerator");
        TestSupport.clickRow(root, "Verified");
        swipe(LOVE5, ItemTouchHelper.RIGHT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Reopening the list within the one-second window drops the pending swipe; the
        // three-second wait then shows that no approval runs afterwards.
        TestSupport.clickRow(root, "Verified");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(LOVE3, LOVE2, LOVE1), titles());
        assertNull(read("elderex/english/love/verified/love_000004"));
        assertEquals(LOVE5, read("elderex/english/love/unverified/love_000005/title"));
    }

    /**
     * Opens the submit dialog from the fab, enters the text and saves; the field is returned so
     * callers can check its error, and a rejected text leaves the dialog open.
     */
    private EditText submit(String text) {
        activity.findViewById(R.id.fab).performClick();
        TestSupport.idle();
        Dialog dialog = dialogWith(R.id.input_name_login);
        EditText field = dialog.findViewById(R.id.input_name_login);
        field.setText(text);
        dialog.findViewById(R.id.saveButton).performClick();
        TestSupport.idle();
        return field;
    }

    /**
     * Walks the shown dialogs from newest to oldest and takes the first still showing that holds
     * the view, because the latest dialog may already be dismissed or be a different one.
     */
    private static Dialog dialogWith(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null)
                return dialogs.get(i);
        throw new AssertionError("no dialog");
    }

    /**
     * Presses at the row's centre, makes 10 moves of 1/20 of the width every 20 ms, then lifts
     * after 220 ms at half the width; at 360dp xxhdpi the list is 1080 px wide, so each move is 54
     * px and the swipe ends 540 px from its start.
     */
    private void swipe(String text, int direction) {
        View row = row(text);
        int sign = direction == ItemTouchHelper.RIGHT ? 1 : -1;
        float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + sign * i * list.getWidth() / 20f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + sign * list.getWidth() / 2f, y, 0));
    }

    /**
     * Only children that are laid out are searched, so the text must be on screen.
     */
    private View row(String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (TestSupport.visibleTexts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }

    /** Scrolls the list to its end until no more pages come, then maps its texts. */
    private List<String> shown(Function<CategorySwipeableItem, String> field) {
        // Six scrolls of 100000 px, each followed by idle(), let every page load in turn.
        for (int i = 0; i < 6; i++) {
            list.scrollBy(0, 100000);
            TestSupport.idle();
        }
        List<String> values = new ArrayList<>();
        FastAdapter<?> adapter = ((AbstractAdapter<?>) list.getAdapter()).getFastAdapter();
        // Rows of other item types are skipped, so only texts are mapped.
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItem(i) instanceof CategorySwipeableItem)
                values.add(field.apply((CategorySwipeableItem) adapter.getItem(i)));
        return values;
    }

    private List<String> titles() {
        return shown(item -> item.title);
    }

    private static Map<String, Object> text(String title, int likes) {
        Map<String, Object> text = new HashMap<>();
        text.put("title", title);
        text.put("likes", likes);
        return text;
    }

    private static String repeat(int length) {
        // The new char array holds only '\0', so replacing it yields length copies of 'a', for
        // example repeat(3) gives "aaa".
        return new String(new char[length]).replace('\0', 'a');
    }

    private static void write(String path, Object value) {
        // setValue(null) deletes the node; idle() lets listeners see the change before the next
        // step.
        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/" + path).setValue(value);
        TestSupport.idle();
    }

    private static Object read(String path) {
        return TestSupport.read(AppData.prefix + "/" + path);
    }

    /** The child of the node at path whose fields have these values (field, value, field, value...). */
    private static Map<String, Object> find(String path, String... fieldValues) {
        // Returns the first match in the map's iteration order; a child that is not a map fails
        // the cast, and an odd number of fieldValues runs past the array.
        for (Object child : ((Map<String, Object>) read(path)).values()) {
            boolean matches = true;
            for (int i = 0; i < fieldValues.length; i += 2)
                matches &= fieldValues[i + 1].equals(((Map<String, Object>) child).get(fieldValues[i]));
            if (matches)
                return (Map<String, Object>) child;
        }
        throw new AssertionError("nothing like " + Arrays.toString(fieldValues) + " under " + path);
    }
}
