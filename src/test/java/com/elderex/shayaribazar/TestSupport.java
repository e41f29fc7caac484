/*
 * Helpers shared by the Robolectric tests: loading the JSON sample into the database, resetting
 * shared AppData and logging a user in, reading values back, driving the UI by visible text,
 * draining the main looper, saving screenshots, and a local HTTP server that records notification
 * requests. Most helpers end with idle() so listener callbacks and posted UI work run before the
 * caller asserts. read depends on that, because its value is filled in by a callback. The server
 * and its request list are created once and shared by every test in the JVM.
 */
package com.elderex.shayaribazar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Small helpers shared by the Robolectric tests. */
public class TestSupport {

    /**
     * Reads a JSON file whose root object is the database root and writes each top-level key
     * into the database stand-in. Whole numbers stay Long, as the database hands them out.
     */
    public static Map<String, Object> loadDatabase(String path) throws IOException {
        Map<String, Object> data;
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            // LONG_OR_DOUBLE turns 3 into a Long and 2.5 into a Double. Plain Gson would give 3.0,
            // which would not equal the Long values the tests assert.
            data = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Each top-level key is written whole, replacing that subtree; paths missing from the
            // JSON are left as they are.
            FirebaseDatabase.getInstance().getReference(entry.getKey()).setValue(entry.getValue());
        }
        return data;
    }

    /**
     * Puts back the shared settings the screens change (they outlive a test), points the
     * notifications at this machine's server, loads the sample
     * data and, with a uid, logs that sample user in as Login does: session, then name and role.
     */
    public static Map<String, Object> sampleData(String uid) throws IOException {
        // These statics survive from one test to the next in the same JVM, so each test starts
        // from the same values.
        AppData.selectedCategory = null;
        AppData.selectedSubCategory = null;
        AppData.verificationMode = "verified";
        AppData.selectedSortMethod = "1";
        AppData.openSubmissions = false;
        AppData.editedTitles = null;
        // Clears any recorded requests and points AppData.NotiURL at the local server before the
        // screens read it.
        notificationRequests();
        Map<String, Object> data = loadDatabase("stubs/sample-data.json");
        if (uid != null) {
            // The uid must exist under users in the sample, or the next lookups throw a
            // NullPointerException.
            Map<String, Object> users = (Map<String, Object>) ((Map<String, Object>) data.get(AppData.prefix)).get("users");
            Map<String, Object> user = (Map<String, Object>) users.get(uid);
            UserSessionManager session = new UserSessionManager(RuntimeEnvironment.getApplication());
            // The three overloads run in this order: credentials first, then name and role, then
            // the language setting.
            session.createUserLoginSession(uid, (String) user.get("name"), (String) user.get("email"), "secret1", "email", "");
            session.createUserLoginSession((String) user.get("name"), (String) user.get("role"), 0);
            session.createUserLoginSession("english", 1);
        }
        return data;
    }

    /** Reads the value at a database path through the app's own API. */
    public static Object read(String path) {
        // A one-element array lets the anonymous listener hand its value back to this method.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The single-value listener fires during idle(); on cancellation or an empty path the
        // result stays null.
        idle();
        return value[0];
    }

    /** Starts the launcher as Android does and lets its first reads arrive. */
    public static MainActivity startMain() {
        // setup() runs the activity through create, start and resume before the looper is drained.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Clicks the list row (a drawer item too) that shows this text, as a finger would, scrolling lists to it. */
    public static void clickRow(View root, String text) {
        // Looks first among rows already laid out; the scrolling loop runs only while nothing has
        // been found.
        View row = findRow(root, text);
        for (RecyclerView list : lists(root, new ArrayList<RecyclerView>())) {
            // Each list is scrolled position by position, draining the looper each time so new
            // rows are laid out before the next search.
            for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                idle();
                row = findRow(list, text);
            }
        }
        // Fails the test with the missing text if no list row shows it even after scrolling.
        assertNotNull("no row shows " + text, row);
        row.performClick();
        idle();
    }

    private static List<RecyclerView> lists(View view, List<RecyclerView> found) {
        // Lists without an adapter are skipped, since scrolling them would fail on getItemCount.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null)
            found.add((RecyclerView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                lists(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static View findRow(View view, String text) {
        // A row is a direct child of a RecyclerView with one visible text exactly equal to the
        // given text; prefixes do not match.
        if (view.getParent() instanceof RecyclerView && visibleTexts(view).contains(text))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = findRow(((ViewGroup) view).getChildAt(i), text);
                if (row != null)
                    return row;
            }
        }
        return null;
    }

    /** Runs the main looper until no task is left, letting delayed ones come due (bounded). */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 100 rounds, each idling pending tasks and then moving the clock 100 ms so
        // delayed tasks come due, about 10 s of looper time in all.
        for (int i = 0; i < 100; i++) {
            looper.idle();
            // A zero next-task time means nothing is scheduled, so the looper is drained.
            if (looper.getNextScheduledTaskTime().isZero())
                return;
            looper.idleFor(Duration.ofMillis(100));
        }
    }

    /** The non-empty texts of the visible TextViews under the view, in drawing order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so none of its texts are collected.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are skipped, so an empty label never shows up in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), texts);
        }
    }

    /**
     * Prints a heading followed by one visible text per line to standard output.
     */
    public static void printVisibleTexts(String heading, View view) {
        System.out.println("=== " + heading + " ===");
        for (String text : visibleTexts(view))
            System.out.println(text);
    }

    /** Draws the view (laid out at 1080x1920 when it has no size yet) into a PNG file. */
    public static void saveScreenshot(View view, File file) throws IOException {
        // A view that has never been laid out is measured and placed at exactly 1080x1920 first,
        // since a bitmap cannot have zero size.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The file must have a parent directory in its path, or getParentFile returns null and
        // this throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Created on the first call and never stopped, so every test in the JVM reuses the same port.
     */
    private static HttpServer server;
    /**
     * Synchronized because the server's handler thread adds to the list while the test thread
     * reads it.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Points AppData.NotiURL at a server on this machine and returns the queries it receives
     * (cleared on each call). The JVM sends the URL's spaces raw, so a query ends at its first space.
     */
    public static List<String> notificationRequests() throws IOException {
        if (server == null) {
            // Port 0 lets the OS pick a free port, which is read back when building the URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestURI().getRawQuery());
                // Status 200 with length -1 sends a reply with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }
        // The same list object is cleared rather than replaced, so a list returned by an earlier
        // call also sees new requests.
        requests.clear();
        // The URL ends in "to=", so the app appends the recipient token and the rest of the query.
        AppData.NotiURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/sendNotification?to=";
        return requests;
    }

    /** Lets the main looper and the network run until the server has seen count requests (at most 10 s). */
    public static void awaitRequests(List<String> received, int count) throws InterruptedException {
        // At most 200 rounds of idle and a 50 ms sleep, so the wait is capped at about 10 s; it
        // ends early once enough requests have arrived.
        for (int i = 0; i < 200 && received.size() < count; i++) {
            idle();
            Thread.sleep(50);
        }
        // A last drain runs any looper work the final request triggered, even when the wait timed
        // out.
        idle();
    }
}
