/*
 * Checks that a row holder rebound from one item to another shows only the later item, even when
 * reads started for the earlier item finish afterwards. rebind drives the adapter by hand as
 * RecyclerView does: create a holder, bind the first item, recycle it, bind the second, then drain
 * the looper. Each test then changes the first item's data or waits for images, and inspects the
 * holder's texts, like counter, star or photo. Text rows, submission rows and user rows are
 * covered on several screens.
 */
package com.elderex.shayaribazar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elderex.shayaribazar.managers.AppData;

import com.google.firebase.database.FirebaseDatabase;

import com.like.LikeButton;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A holder that a quick scroll recycles for another row shows that row only, whatever the earlier row's reads do later. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RowActionsTest.RealViewAnimator.class)
public class RowReuseTest {

    /**
     * Full title of love_000002, the item that most rebinds end on.
     */
    private static final String HANDS = "Two old hands still find each other on the bus,\nas if fifty years were one short ride home.";

    /**
     * Casts without checking, so the id must belong to a RecyclerView on that activity.
     */
    private static RecyclerView list(Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    /**
     * Reads each FastAdapter item's public field named id by reflection and returns the first
     * matching position. An item class without that field throws NoSuchFieldException.
     */
    private static int position(RecyclerView list, String id) throws Exception {
        FastAdapter adapter = ((IAdapter) list.getAdapter()).getFastAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            IItem item = adapter.getItem(i);
            if (id.equals(item.getClass().getField("id").get(item)))
                return i;
        }
        throw new AssertionError("no row for " + id);
    }

    /** Binds one holder to the row of first, recycles it and binds it to the row of second, as RecyclerView does. */
    private static View rebind(RecyclerView list, String first, String second) throws Exception {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is created for the first item's view type, so both items must share a view
        // type.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position(list, first)));
        adapter.bindViewHolder(holder, position(list, first));
        // Recycling between the two binds mirrors RecyclerView and gives the adapter its chance to
        // detach the first item's work.
        adapter.onViewRecycled(holder);
        adapter.bindViewHolder(holder, position(list, second));
        TestSupport.idle();
        return holder.itemView;
    }

    /** love_000001 (2 likes, liked by the user) then love_000002 (3 likes, not liked); love_000001 then gets more likes. */
    private static void assertShowsSecondTextOnly(Activity activity, int laterLikes) throws Exception {
        View row = rebind(list(activity, R.id.allItems), "love_000001", "love_000002");
        // This write fires only on love_000001, so any listener still tied to the old binding
        // would overwrite the holder here.
        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/english/love/verified/love_000001/likes").setValue(laterLikes);
        TestSupport.idle();
        assertTrue(TestSupport.visibleTexts(row).contains(HANDS));
        // The counter is a TextSwitcher, which is why the real ViewAnimator shadow from
        // RowActionsTest is registered.
        assertEquals("3", ((TextView) ((TextSwitcher) row.findViewById(R.id.counter)).getCurrentView()).getText().toString());
        assertFalse(((LikeButton) row.findViewById(R.id.star_button)).isLiked());
    }

    @Test
    public void newAndCategoryRowsKeepCounterAndStarOfTheTextBoundLast() throws Exception {
        TestSupport.sampleData("uidUser1");
        MainActivity main = TestSupport.startMain();
        View root = main.getWindow().getDecorView();
        TestSupport.clickRow(root, "New");
        // The second call writes a different value from the first, so the later data change is not
        // the same one again.
        assertShowsSecondTextOnly(main, 7);
        TestSupport.clickRow(root, "English");
        TestSupport.clickRow(root, "Love");
        assertShowsSecondTextOnly(main, 8);
    }

    /** love_000003 is found only among the deleted texts, by a second read that comes after love_000002's. */
    @Test
    public void submissionRowsKeepTitleAndStatusOfTheSubmissionBoundLast() throws Exception {
        TestSupport.sampleData("uidUser1");
        MainActivity main = TestSupport.startMain();
        TestSupport.clickRow(main.getWindow().getDecorView(), "My submissions");
        // Passing texts.toString() as the message prints the holder's actual texts if the check
        // fails.
        List<String> texts = TestSupport.visibleTexts(rebind(list(main, R.id.allItems), "love_000003", "love_000002"));
        // The owner's own list shows the likes line with a tap hint.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(HANDS, "Likes: 3, Tap here to view")));

        // Reloading as the admin resets the session before the admin views uidUser1's profile.
        TestSupport.sampleData("uidAdmin");
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, new Intent().putExtra("ID", "uidUser1")).setup().get();
        TestSupport.idle();
        texts = TestSupport.visibleTexts(rebind(list(profile, R.id.allSubs), "love_000003", "love_000002"));
        // On someone else's profile the likes line has no tap hint.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(HANDS, "Likes: 3")));
    }

    /** Waits (bounded) for Glide to show a loaded picture and tells whether it is the red one stored for uidUser2. */
    private static boolean showsRed(View row) throws InterruptedException {
        ImageView photo = (ImageView) row.findViewById(R.id.photo);
        // Polls at most 100 times, with 20 ms sleeps plus looper drains, for Glide's drawable to
        // appear.
        for (int i = 0; i < 100 && !(photo.getDrawable() instanceof GlideBitmapDrawable); i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        // If no Glide drawable arrived, the cast or getBitmap throws instead of returning false.
        Bitmap shown = ((GlideBitmapDrawable) photo.getDrawable()).getBitmap();
        // Only the centre pixel is compared, so scaling of the 8x8 picture does not matter.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.RED;
    }

    /** uidUser2's picture is in storage, so its address arrives later than uidAdmin's row is bound; uidAdmin has none. */
    @Test
    public void userRowsShowThePictureOfTheUserBoundLast() throws Exception {
        TestSupport.sampleData("uidAdmin");
        // A red PNG is written where uidUser2's picture is expected, so that user's picture loads
        // through a later read.
        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage/profilePics/uidUser2.png");
        stored.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(stored)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = TestSupport.startMain();
        TestSupport.clickRow(main.getWindow().getDecorView(), "Users");
        // Bound last to uidUser2, the row must end up showing the red picture.
        assertTrue(showsRed(rebind(list(main, R.id.allItems), "uidAdmin", "uidUser2")));
        // Bound last to uidAdmin, the late arrival of uidUser2's picture must not replace what the
        // row shows.
        assertFalse(showsRed(rebind(list(main, R.id.allItems), "uidUser2", "uidAdmin")));

        // AppData.urlLikes is a shared static, so it is set before LikedUsers is built; it points
        // at love_000002's likedUsers.
        AppData.urlLikes = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/elderex/english/love/verified/love_000002/likedUsers");
        LikedUsers liked = Robolectric.buildActivity(LikedUsers.class, new Intent().putExtra("ID", "uidUser1")).setup().get();
        TestSupport.idle();
        assertFalse(showsRed(rebind(list(liked, R.id.allItems), "uidUser2", "uidAdmin")));
    }
}
