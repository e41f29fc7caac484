/*
 * Drives the profile screen of MainActivity as a signed-in ordinary user. setUp seeds sample data
 * for uidUser1, registers a matching FirebaseAuth account with the password secret1 and opens the
 * Profile drawer entry. Every test then presses profile controls through click and works with the
 * dialog they open. Results are checked in three places at once, because the screen updates all of
 * them: the database under AppData.prefix, the UserSessionManager details and what FirebaseAuth
 * accepts. Renaming, password and language changes, logout, the photo picker with its upload, and
 * the help list are covered.
 */
package com.elderex.shayaribazar;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.google.firebase.auth.FirebaseAuth;
import com.mikepenz.iconics.IconicsDrawable;

import com.mikepenz.aboutlibraries.ui.LibsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private MainActivity activity;
    // The drawer header's photo, looked up while the drawer list is at its top.
    private ImageView header;

    @Before
    public void openProfile() throws Exception {
        TestSupport.sampleData("uidUser1");
        // The account must exist before MainActivity starts, and its password secret1 is the old
        // password the password tests type.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("user1@example.com", "secret1");
        activity = TestSupport.startMain();
        // Looked up before Profile is opened, while the drawer header view is still attached.
        header = (ImageView) activity.findViewById(R.id.material_drawer_account_header_current);
        TestSupport.clickRow(activity.getWindow().getDecorView(), "Profile");
    }

    /**
     * Returns the most recently shown dialog. If the click opened none, that is an earlier dialog
     * or null, so callers assert on the contents they expect.
     */
    private Dialog click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * A fresh UserSessionManager each time, so the values come from stored session data rather
     * than from any instance the activity holds.
     */
    private Map<String, String> session() {
        return new UserSessionManager(activity).getUserDetails();
    }

    /**
     * Fills the three fields of the change-password dialog and presses update. The dialog is
     * returned so callers can check field errors, since invalid input keeps it open.
     */
    private Dialog changePassword(String old, String password, String confirm) {
        Dialog dialog = click(R.id.cPass);
        type(dialog, R.id.input_oldPass, old);
        type(dialog, R.id.input_newPass, password);
        type(dialog, R.id.input_cNewPass, confirm);
        dialog.findViewById(R.id.updatePassButton).performClick();
        TestSupport.idle();
        return dialog;
    }

    @Test
    public void profileRenamesChangesPasswordAndLanguageThenLogsOut() {
        Dialog dialog = click(R.id.edit1);
        type(dialog, R.id.input_name_login, "Ravi K");
        dialog.findViewById(R.id.saveButton).performClick();
        TestSupport.idle();
        // A rename is written to the user's database node, copied into the session and shown on
        // the profile screen.
        assertEquals("Ravi K", TestSupport.read(AppData.prefix + "/users/uidUser1/name"));
        assertEquals("Ravi K", session().get("name"));
        assertTrue(TestSupport.visibleTexts(activity.findViewById(R.id.frame_container)).contains("Ravi K"));

        changePassword("secret1", "newpass1", "newpass1");
        assertEquals("Password updated", ShadowToast.getTextOfLatestToast());
        // The session never holds the new password in plain form; the last test shows it keeps a
        // hash instead.
        assertFalse(session().containsValue("newpass1"));
        // A second change starting from the first new password proves the first change took
        // effect. Signing in with newpass2 then confirms FirebaseAuth holds the latest one.
        changePassword("newpass1", "newpass2", "newpass2");
        assertEquals("Password updated", ShadowToast.getTextOfLatestToast());
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("user1@example.com", "newpass2").isSuccessful());

        dialog = click(R.id.cLang);
        // English is the preselected language for this user.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButton)).isChecked());
        dialog.findViewById(R.id.radioButton2).performClick();
        TestSupport.idle();
        assertEquals("hindi", session().get("selectedLanguage"));
        // Offline pictures are kept under a key of their own
        new UserSessionManager(activity).createUserLoginSession("{}", true);
        // Choosing a language closes the dialog, and reopening it shows hindi still selected even
        // after the session was written again above.
        assertFalse(dialog.isShowing());
        dialog = click(R.id.cLang);
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButton2)).isChecked());
        dialog.findViewById(R.id.radioButton).performClick();
        TestSupport.idle();
        assertEquals("english", session().get("selectedLanguage"));
        assertEquals("Language preferences updated to English", ShadowToast.getTextOfLatestToast());

        click(R.id.lgout);
        // Logout stores out in place of the user's token, clears the session, signs out of
        // FirebaseAuth and finishes the activity.
        assertEquals("out", TestSupport.read(AppData.prefix + "/users/uidUser1/fcm"));
        assertFalse(new UserSessionManager(activity).isUserLoggedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedPhotoIsUploadedAndShown() throws Exception {
        // An 8 by 8 PNG written to the cache dir serves as the picked image; its file URI is
        // returned as the picker result below.
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Before any upload the drawer header shows the IconicsDrawable placeholder.
        assertTrue(header.getDrawable() instanceof IconicsDrawable);
        ImageView shown = (ImageView) activity.findViewById(R.id.circularImageProfileTab);
        Object before = shown.getDrawable();
        // The read permission is granted first so that the click reaches the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.circularImageProfileTab);
        // The click starts a chooser for result that wraps an ACTION_PICK intent; answering that
        // chooser with RESULT_OK delivers the file URI to the activity.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestSupport.idle();
        assertEquals("Image updated", ShadowToast.getTextOfLatestToast());
        // The upload is stored under the app's files dir at storage/profilePics/<uid>.png, and
        // purl becomes storage in both the database and the session.
        File stored = new File(activity.getFilesDir(), "storage/profilePics/uidUser1.png");
        assertTrue(stored.length() > 0);
        assertEquals("storage", TestSupport.read(AppData.prefix + "/users/uidUser1/purl"));
        assertEquals("storage", session().get("purl"));
        assertNotSame(before, shown.getDrawable());
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        assertTrue(showsPhoto(header));
        // A freshly started MainActivity must also show the photo in its header, so the photo is
        // read back from stored data and not only from the running screen.
        assertTrue(showsPhoto((ImageView) TestSupport.startMain().findViewById(R.id.material_drawer_account_header_current)));
    }

    /** Waits (bounded) for Glide to put the loaded picture in place of the placeholder icon. */
    private static boolean showsPhoto(ImageView view) throws InterruptedException {
        // Polls up to 100 times with 20 ms sleeps, about two seconds in all, idling each round so
        // Glide's result can be delivered to the view.
        for (int i = 0; i < 100 && view.getDrawable() instanceof IconicsDrawable; i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        return view.getDrawable() != null && !(view.getDrawable() instanceof IconicsDrawable);
    }

    @Test
    public void passwordRulesKeepTheOldPasswordOnBadInput() {
        // Each case below is refused. A wrong old password and mismatched new ones give toasts,
        // while lengths that break the rules set field errors: abc for the old password, pass5
        // with 5 characters and newpassword13 with 13, whereas newpass1 with 8 is accepted
        // elsewhere.
        changePassword("wrongpw1", "newpass1", "newpass1");
        assertEquals("old password is incorrect", ShadowToast.getTextOfLatestToast());

        Dialog dialog = changePassword("abc", "newpass1", "newpass1");
        assertNotNull(((EditText) dialog.findViewById(R.id.input_oldPass)).getError());

        changePassword("secret1", "newpass1", "newpass2");
        assertEquals("password do not match", ShadowToast.getTextOfLatestToast());

        dialog = changePassword("secret1", "pass5", "pass5");
        assertNotNull(((EditText) dialog.findViewById(R.id.input_newPass)).getError());
        assertNotNull(((EditText) dialog.findViewById(R.id.input_cNewPass)).getError());

        dialog = changePassword("secret1", "newpassword13", "newpassword13");
        assertNotNull(((EditText) dialog.findViewById(R.id.input_newPass)).getError());
        // A rejected length keeps the dialog open.
        assertTrue(dialog.isShowing());

        // After all the failures the session still holds hashPassword of secret1 with uidUser1,
        // and FirebaseAuth still accepts secret1.
        assertEquals(UserSessionManager.hashPassword("secret1", "uidUser1"), session().get("pwd"));
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("user1@example.com", "secret1").isSuccessful());
    }

    private Intent helpEntry(String entry) {
        // Opens the help list and clicks every row whose text equals entry. The returned intent is
        // the next activity started, which is null for entries that only open a dialog.
        ListView list = (ListView) click(R.id.help).findViewById(R.id.options_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i)))
                shadowOf(list).performItemClick(i);
        }
        TestSupport.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void helpListSendsFeedbackAndOpensEachEntry() throws Exception {
        // Collects outgoing notification request bodies so the feedback push can be awaited and
        // inspected.
        List<String> requests = TestSupport.notificationRequests();
        assertNull(helpEntry("Feedback"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.input_name_login, "Please add Marathi");
        dialog.findViewById(R.id.saveButton).performClick();
        // Waits until one request has been sent; the feedback and activity-log writes are read
        // only after that.
        TestSupport.awaitRequests(requests, 1);
        Map<String, Map<String, Object>> feedback = (Map<String, Map<String, Object>>) TestSupport.read(AppData.prefix + "/feedback");
        // Takes the first key, so the test expects this submission to be the only entry under
        // feedback.
        String key = feedback.keySet().iterator().next();
        assertEquals("Please add Marathi", feedback.get(key).get("title"));
        assertEquals("uidUser1", feedback.get(key).get("by"));
        boolean logged = false;
        for (Object row : ((Map<String, Object>) TestSupport.read(AppData.prefix + "/activities")).values())
            logged |= key.equals(((Map<String, Object>) row).get("id")) && "submitted feedback".equals(((Map<String, Object>) row).get("category"));
        assertTrue(logged);
        assertEquals(1, requests.size());
        // The request is form-encoded with %20 for spaces: the admin token as recipient, a title
        // naming the submitting user and the feedback text as body.
        assertTrue(requests.get(0).startsWith("to=fcm-token-admin&title=Ravi%20Kumar%20has%20submitted%20a%20feedback&body=Please%20add%20Marathi"));

        // Email, Invite friend and Legal each start a chooser or activity whose target is checked,
        // while Rate us, Privacy policy and Terms open view intents checked by data string.
        Intent email = helpEntry("Email").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("help@app-site.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent invite = helpEntry("Invite friend").getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.elderex.shayaribazar"));
        assertEquals("market://details?id=com.elderex.shayaribazar", helpEntry("Rate us").getDataString());
        Intent legal = helpEntry("Legal");
        assertEquals(LibsActivity.class.getName(), legal.getComponent().getClassName());
        LibsActivity libs = Robolectric.buildActivity(LibsActivity.class, legal).setup().get();
        assertEquals("Legal", libs.getSupportActionBar().getTitle());
        assertEquals("http://www.app-site.example/privacy-policy", helpEntry("Privacy policy").getDataString());
        assertEquals("http://www.app-site.example/terms-and-condtions", helpEntry("Terms and conditions").getDataString());
    }
}
