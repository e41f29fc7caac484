package com.elderex.shayaribazar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
            data = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            FirebaseDatabase.getInstance().getReference(entry.getKey()).setValue(entry.getValue());
        }
        return data;
    }

    /** Runs the main looper until no task is left, letting delayed ones come due (bounded). */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100; i++) {
            looper.idle();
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
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), texts);
        }
    }

    public static void printVisibleTexts(String heading, View view) {
        System.out.println("=== " + heading + " ===");
        for (String text : visibleTexts(view))
            System.out.println(text);
    }

    /** Draws the view (laid out at 1080x1920 when it has no size yet) into a PNG file. */
    public static void saveScreenshot(View view, File file) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
