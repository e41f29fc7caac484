/*
 * Exercises the push-message path end to end under Robolectric. Each test hands a RemoteMessage to
 * a freshly created MyFirebaseMessagingService and inspects the notifications posted to the shadow
 * NotificationManager. It then fires their action PendingIntents and checks the database paths,
 * clipboard, toasts and started activities those actions change. setUp seeds sample data signed in
 * as the admin uid and must run first, because push relies on the notification shadow it captures.
 * The last two tests cover token refresh and the home-screen widget.
 */
package com.elderex.shayaribazar;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.ElderexEditNotification;
import com.elderex.shayaribazar.managers.ExampleAppWidgetProvider;
import com.elderex.shayaribazar.managers.FirebaseInstanceID;
import com.elderex.shayaribazar.managers.MyFirebaseMessagingService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Body text shared by the pushes; the edit test appends to it, and the copy, share and accept
     * checks compare against it verbatim.
     */
    private static final String TEXT = "Dil ki baat zubaan tak aayi, phir bhi woh samajh na paaye kabhi";
    private Context app;
    /**
     * Shadow of the real NotificationManager, so counts and lookups see everything the service
     * posts during a test.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Seeds data for uidAdmin; the token test later reads that user's fcm path.
        TestSupport.sampleData("uidAdmin");
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Delivers one data message and returns the notification it produced, found by its title
     * extra. When several notifications share a title, whichever the shadow lists first is
     * returned, so callers keep the returned object instead of looking it up again.
     */
    private Notification push(String title, String body) {
        int before = notifications.size();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").addData("title", title).addData("body", body).build());
        // Every call must add exactly one notification; a message that posts nothing or replaces
        // an existing notification fails here.
        assertEquals(before + 1, notifications.size());
        List<Notification> all = notifications.getAllNotifications();
        for (Notification n : all) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE)))
                return n;
        }
        throw new AssertionError("no notification " + title);
    }

    private static String[] actionTitles(Notification n) {
        // A notification without actions gives an empty array rather than null, so general
        // notifications compare as length 0.
        String[] titles = new String[n.actions == null ? 0 : n.actions.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = n.actions[i].title.toString();
        return titles;
    }

    /** Fires the action's PendingIntent the way the notification shade does. */
    private static void fire(Notification n, int action) throws Exception {
        // send() only dispatches the intent; the idle afterwards runs the receiver or activity
        // start so its effects are visible to the caller.
        n.actions[action].actionIntent.send();
        TestSupport.idle();
    }

    @Test
    public void pushMessagesPostVerifyTopPicksAndGeneralNotifications() {
        Notification verify = push("Verify today's elderex", TEXT);
        assertEquals(TEXT, verify.extras.getString(Notification.EXTRA_TEXT));
        // The verify notification carries Accept, Reject and Edit in that order, and the index
        // passed to fire relies on this order. It is posted under id 55667, which the accept and
        // reject actions later cancel.
        assertEquals("[Accept, Reject, Edit]", Arrays.toString(actionTitles(verify)));
        assertNotNull(notifications.getNotification(55667));

        Notification picks = push("Today's Top Picks", TEXT);
        assertEquals("[Copy, Share]", Arrays.toString(actionTitles(picks)));

        Notification general = push("Ravi Kumar liked your elderex", "Line one\\nLine two");
        // The body holds a literal backslash followed by n, not a line break; the service shows
        // that pair as two dots and a space.
        assertEquals("Line one.. Line two", general.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, actionTitles(general).length);

        // A message without a body posts nothing
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").addData("title", "Hello").build());
        // Still three, the count left by the three pushes above.
        assertEquals(3, notifications.size());
    }

    @Test
    public void approvedMessageOpensMySubmissionsNextTime() {
        Notification approved = push("Your elderex has been approved", TEXT);
        // The content intent's saved Intent is replayed into a new MainActivity, as tapping the
        // notification would do.
        Intent open = shadowOf(approved.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        TestSupport.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SubmissionsFragment);
        assertEquals("My submissions", main.getSupportActionBar().getTitle());
    }

    @Test
    public void notificationActionsAcceptRejectCopyShareAndEdit() throws Exception {
        Notification verify = push("Verify today's elderex", TEXT);
        // Index 0 is Accept: it writes yes and the text under readByWeb, shows a toast and cancels
        // notification 55667.
        fire(verify, 0);
        assertEquals("yes", TestSupport.read("release/home/readByWeb/todayStatus"));
        assertEquals(TEXT, TestSupport.read("release/home/readByWeb/elderex"));
        assertEquals("Accepted", ShadowToast.getTextOfLatestToast());
        assertNull(notifications.getNotification(55667));

        // A new verify push is needed because accepting cancelled the previous one; index 1 is
        // Reject and stores no.
        verify = push("Verify today's elderex", TEXT);
        fire(verify, 1);
        assertEquals("no", TestSupport.read("release/home/readByWeb/todayStatus"));
        assertNull(notifications.getNotification(55667));

        Notification picks = push("Today's Top Picks", TEXT);
        fire(picks, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy (index 0) places the body on the primary clip.
        assertEquals(TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        fire(picks, 1);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Share starts a chooser wrapping the send intent, whose text is the body, a blank line,
        // the signature line and AppData.sURL.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(TEXT + "\n\n-Elderex Bazar\n" + AppData.sURL,
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        verify = push("Verify today's elderex", TEXT);
        // Edit (index 2) starts ElderexEditNotification, which shows the body in a dialog for
        // correction.
        fire(verify, 2);
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ElderexEditNotification.class.getName(), edit.getComponent().getClassName());
        ElderexEditNotification editor = Robolectric.buildActivity(ElderexEditNotification.class, edit).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = (EditText) dialog.findViewById(R.id.input_name_login);
        assertEquals(TEXT, text.getText().toString());
        // A short entry like this one and the 251-character one below are both refused with a
        // field error and leave the stored text unchanged. Only the edited full text is saved,
        // which also sets todayStatus to yes and finishes the editor.
        text.setText("Too short");
        dialog.findViewById(R.id.saveButton).performClick();
        assertNotNull(text.getError());
        text.setText(new String(new char[251]).replace('\0', 'a'));
        dialog.findViewById(R.id.saveButton).performClick();
        assertNotNull(text.getError());
        assertEquals(TEXT, TestSupport.read("release/home/readByWeb/elderex"));
        text.setText(TEXT + ", edited");
        dialog.findViewById(R.id.saveButton).performClick();
        TestSupport.idle();
        assertEquals(TEXT + ", edited", TestSupport.read("release/home/readByWeb/elderex"));
        assertEquals("yes", TestSupport.read("release/home/readByWeb/todayStatus"));
        assertTrue(editor.isFinishing());
        // A second editor is opened to show that cancelling its dialog also finishes the activity.
        editor = Robolectric.buildActivity(ElderexEditNotification.class, edit).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        TestSupport.idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void actionsKeepTheirTextAfterLaterNotificationsArrive() throws Exception {
        Notification verify = push("Verify today's elderex", TEXT);
        Notification older = push("Today's Top Picks", "Another text for the top picks of the day, long enough");
        // Pauses so the second Top Picks push is posted at a distinct moment after the first. The
        // actions fired afterwards must still act on the text their own notification was built
        // with, not on the latest push.
        Thread.sleep(5);
        push("Today's Top Picks", TEXT);
        fire(verify, 0);
        assertEquals("yes", TestSupport.read("release/home/readByWeb/todayStatus"));
        assertEquals(TEXT, TestSupport.read("release/home/readByWeb/elderex"));
        fire(older, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Another text for the top picks of the day, long enough", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void refreshedTokenIsStoredWhereTheAppReadsIt() {
        Robolectric.buildService(FirebaseInstanceID.class).create().get().onTokenRefresh();
        TestSupport.idle();
        // The refreshed token must land at prefix/users/<uid>/fcm for the uid seeded in setUp.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), TestSupport.read(AppData.prefix + "/users/uidAdmin/fcm"));
    }

    @Test
    public void everyWidgetShowsANumber() {
        // Creates two widget instances; each one's txt view must hold an integer with an optional
        // minus sign.
        for (int id : shadowOf(AppWidgetManager.getInstance(app)).createWidgets(ExampleAppWidgetProvider.class, R.layout.widget, 2)) {
            TextView text = (TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.txt);
            assertTrue(text.getText().toString().matches("-?\\d+"));
        }
    }
}
