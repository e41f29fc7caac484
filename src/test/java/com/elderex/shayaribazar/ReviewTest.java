/*
 * Covers the moderation and submission-history screens reached from the MainActivity drawer: the
 * Reported list with swipe-to-resolve and undo, My submissions with its status rows and
 * rewarded-ad gate, and the LikedUsers list the ad leads to. Each test seeds sample data for one
 * uid and may adjust the database through read and write, both relative to AppData.prefix. It then
 * opens a drawer entry and checks both the screen and the stored data. watchAdFor chains the row
 * tap, the ad dialog and the started LikedUsers activity, which several tests share.
 */
package com.elderex.shayaribazar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.recylers.LikedUsersItem;

import com.google.firebase.database.FirebaseDatabase;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;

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
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    /**
     * Texts the screens are expected to show; HANDS and TEA contain line breaks, and REMOVED is
     * the row text for a submission whose verified text no longer exists.
     */
    private static final String FRIENDS = "Friends are like umbrellas: you only notice the good ones when the rain has already started.";
    private static final String HANDS = "Two old hands still find each other on the bus,\nas if fifty years were one short ride home.";
    private static final String ROSES = "Roses are red, violets are blue, I wrote this in a hurry and it is not very new.";
    private static final String REMOVED = "This Elderex was reported and removed";
    private static final String TEA = "Love is not the loud promise made at dawn,\nit is the warm cup of tea left for you at night.";

    private static Object read(String path) {
        return TestSupport.read(AppData.prefix + "/" + path);
    }

    /**
     * setValue(null) deletes the node, which the tests use to remove entries.
     */
    private static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/" + path).setValue(value);
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static MainActivity openDrawerItem(String item) {
        MainActivity activity = TestSupport.startMain();
        TestSupport.clickRow(screen(activity), item);
        return activity;
    }

    /**
     * Casts the fragment in frame_container, so it is valid only while the Reported entry is open.
     */
    private static ReportedFragment reported(MainActivity activity) {
        return (ReportedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Taps the submission, answers "View Ad", and starts the screen the finished ad asked for. */
    private static LikedUsers watchAdFor(MainActivity activity, String title) {
        TestSupport.clickRow(screen(activity), title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LikedUsers.class.getName(), started.getComponent().getClassName());
        LikedUsers liked = Robolectric.buildActivity(LikedUsers.class, started).setup().get();
        TestSupport.idle();
        return liked;
    }

    @Test
    public void moderatorMenuShowsApproverAndReporterAndLeftSwipeRemovesTextAndReport() throws Exception {
        TestSupport.sampleData("uidModerator");
        MainActivity activity = openDrawerItem("Reported");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.allItems);
        assertTrue(TestSupport.visibleTexts(list).contains(FRIENDS));

        // The down button on the first row opens a menu dialog listing the text id with its
        // language, the approver, the approval date and the reporter.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.down).performClick();
        TestSupport.idle();
        List<String> menu = TestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("[friendship_000002 (english), Approved by: moderator@example.com, "
                + "Approved on: 22-Feb-2024, Reported by: user2@example.com]", menu.toString());
        ShadowDialog.getLatestDialog().dismiss();

        reported(activity).itemSwiped(0, ItemTouchHelper.LEFT);
        // Idling only the main looper runs what is due now, so the Removed row with UNDO shows
        // while the report is still stored. The deletion happens during the later full idle, after
        // which both the report and the verified text are gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.visibleTexts(list).containsAll(Arrays.asList("Removed", "UNDO")));
        assertNotNull(read("reported"));
        TestSupport.idle();
        assertNull(read("reported"));
        assertNull(read("elderex/english/friendship/verified/friendship_000002"));
        assertTrue(TestSupport.visibleTexts(screen(activity)).contains("No reported content found"));
    }

    @Test
    public void rightSwipeDropsOnlyTheReportAndUndoKeepsTextAndReport() throws Exception {
        TestSupport.sampleData("uidAdmin");
        // Copies the existing report into a second key that points at love_000001 and stores TEA
        // with br tags for its line breaks. The list shows this report first, with the breaks
        // turned back into newlines.
        Map<String, Object> report = new TreeMap<>((Map<String, Object>) read("reported/-NqRp2sUv5Pf8Kg4eM01"));
        report.put("id", "love_000001");
        report.put("subCategory", "love");
        report.put("title", TEA.replace("\n", "<br />"));
        write("reported/-NqRp2sUv5Pf8Kg4eM02", report);
        MainActivity activity = openDrawerItem("Reported");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.allItems);
        assertEquals(TEA, TestSupport.visibleTexts(list.findViewHolderForAdapterPosition(0).itemView).get(0));

        // A right swipe deletes only that report; the verified love text stays and one row is
        // left.
        reported(activity).itemSwiped(0, ItemTouchHelper.RIGHT);
        TestSupport.idle();
        assertNull(read("reported/-NqRp2sUv5Pf8Kg4eM02"));
        assertNotNull(read("elderex/english/love/verified/love_000001"));
        assertEquals(1, list.getAdapter().getItemCount());

        reported(activity).itemSwiped(0, ItemTouchHelper.LEFT);
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing UNDO in the swiped row before the deletion runs keeps both the remaining report
        // and its verified text, and the row comes back.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.swiped_action).performClick();
        TestSupport.idle();
        assertNotNull(read("reported/-NqRp2sUv5Pf8Kg4eM01"));
        assertNotNull(read("elderex/english/friendship/verified/friendship_000002"));
        assertTrue(TestSupport.visibleTexts(list).contains(FRIENDS));
    }

    @Test
    public void mySubmissionsShowStatusAndRewardedAdOpensWhoLikedIt() throws Exception {
        TestSupport.sampleData("uidUser1");
        MainActivity activity = openDrawerItem("My submissions");
        List<String> rows = TestSupport.visibleTexts(activity.findViewById(R.id.allItems));
        // A row holds its status, its text and a likes line that invites a tap.
        assertTrue(rows.containsAll(Arrays.asList("Status: Unverified", FRIENDS, "Likes: 0, Tap here to view")));

        LikedUsers liked = watchAdFor(activity, HANDS);
        List<String> names = TestSupport.visibleTexts(screen(liked));
        assertTrue(names.containsAll(Arrays.asList("Anita Sharma", "Meera Gill", "Sara Singh")));
        // The finished ad must be logged as a completed Rewarded Ad activity for this uid.
        boolean logged = false;
        for (Object entry : ((Map<String, Object>) read("activities")).values())
            logged |= ((Map<String, Object>) entry).get("category").equals("completed Rewarded Ad")
                    && ((Map<String, Object>) entry).get("uuid").equals("uidUser1");
        assertTrue(logged);
    }

    @Test
    public void everyRowKeepsItsTitleBesideARemovedOneAndOnlyShownVerifiedOnesOfferTheReloadedAd() throws Exception {
        TestSupport.sampleData("uidUser1");
        // Deleting the verified copy makes that submission show REMOVED, and clearing the love
        // likers leaves the HANDS submission with none.
        write("elderex/english/friendship/verified/friendship_000002", null);
        write("elderex/english/love/verified/love_000002/likedUsers", null);
        // Eight extra submissions, copied from an existing one and pointing at love_000001, make
        // the list longer than the screen, so rows are bound anew while scrolling.
        for (int i = 0; i < 8; i++) {
            Map<String, Object> older = new TreeMap<>((Map<String, Object>) read("users/uidUser1/submissions/-NpSb4uVw9Md6He2cK01"));
            older.put("id", "love_000001");
            write("users/uidUser1/submissions/-NpSa0" + i, older);
        }
        MainActivity activity = openDrawerItem("My submissions");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.allItems);
        List<String> all = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            TestSupport.idle();
            List<String> row = TestSupport.visibleTexts(list.findViewHolderForAdapterPosition(i).itemView);
            // Each row shows four texts, or three for a removed one, and must keep its own texts
            // after being bound during scrolling.
            assertEquals(row.toString(), row.contains(REMOVED) ? 3 : 4, row.size());
            all.addAll(row);
        }
        assertTrue(all.containsAll(Arrays.asList(REMOVED, "Rejected", ROSES, "Status: Unverified")));

        Dialog shown = ShadowDialog.getLatestDialog();
        TestSupport.clickRow(list, "Rejected");
        TestSupport.clickRow(list, REMOVED);
        // Tapping a rejected or removed row opens no dialog, so the latest dialog is still the one
        // from before.
        assertSame(shown, ShadowDialog.getLatestDialog());

        // The ad is watched twice, showing it can be offered again after the first LikedUsers
        // finishes. LikedUsers then reports No user found because the likers were cleared.
        watchAdFor(activity, HANDS).finish();
        LikedUsers liked = watchAdFor(activity, HANDS);
        assertTrue(TestSupport.visibleTexts(screen(liked)).contains("No user found"));
    }

    @Test
    public void likedUsersPagesThroughEveryLikerOnceNewestFirstAndOpensAProfile() throws Exception {
        TestSupport.sampleData("uidUser1");
        String likes = "elderex/english/love/verified/love_000002/likedUsers";
        // Adds 120 likers named liker000 to liker119, zero-padded so key order matches number
        // order.
        for (int i = 0; i < 120; i++)
            write(likes + "/liker" + String.format("%03d", i), "yes");
        // The expected order is every liker key in descending key order, including those already
        // in the sample data.
        List<String> expected = new ArrayList<>(new TreeMap<>((Map<String, Object>) read(likes)).keySet());
        Collections.reverse(expected);
        LikedUsers liked = watchAdFor(openDrawerItem("My submissions"), HANDS);

        RecyclerView list = (RecyclerView) liked.findViewById(R.id.allItems);
        FastAdapter adapter = ((IAdapter) list.getAdapter()).getFastAdapter();
        // The first load shows 51 rows; scrolling to the bottom loads more until a pass adds none.
        assertEquals(51, adapter.getItemCount());
        for (int shown = 0; shown != adapter.getItemCount(); ) {
            shown = adapter.getItemCount();
            list.scrollBy(0, 1000000);
            TestSupport.idle();
        }
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            ids.add(((LikedUsersItem) adapter.getItem(i)).id);
        // Each liker must appear exactly once, newest first, in descending key order.
        assertEquals(expected, ids);

        // Tapping a liker opens UserProfileActivity with that user's uid in the ID extra.
        TestSupport.clickRow(list, "Meera Gill");
        Intent profile = shadowOf(liked).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("uidModerator", profile.getStringExtra("ID"));
    }
}
