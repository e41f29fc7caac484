/*
 * Launches MainActivity on the sample data, prints the visible texts and writes a screenshot so
 * the start screen can be inspected by hand. It then checks that the list holds as many items as
 * the sample's home/new map and that the title of its smallest key appears on screen.
 */
package com.elderex.shayaribazar;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;

import com.elderex.shayaribazar.managers.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app on the sample data, prints what the start screen shows and saves it to
 * target/start.png (run with: mvn -q test -Dtest=StartTest). The start screen lists home/new.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTest {

    @Test
    public void startShowsNewestTexts() throws Exception {
        // Only the data is loaded: no user is logged in and AppData's shared settings are not
        // reset.
        Map<String, Object> data = TestSupport.loadDatabase("stubs/sample-data.json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();

        View screen = activity.getWindow().getDecorView();
        TestSupport.printVisibleTexts("Start screen", screen);
        TestSupport.saveScreenshot(screen, new File("target/start.png"));

        Map<String, Object> home = (Map<String, Object>) ((Map<String, Object>) data.get(AppData.prefix)).get("home");
        // The sample's keys are push ids, so their string order is the database's order.
        TreeMap<String, Object> newest = new TreeMap<>((Map<String, Object>) home.get("new"));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.allItems);
        // getItemCount counts all adapter items, including rows not laid out on screen.
        assertEquals(newest.size(), list.getAdapter().getItemCount());
        // The stored title may hold HTML, so it is rendered with Html.fromHtml before being
        // compared with the shown text.
        String firstTitle = (String) ((Map<String, Object>) newest.firstEntry().getValue()).get("title");
        assertTrue(TestSupport.visibleTexts(screen).contains(Html.fromHtml(firstTitle).toString()));
    }
}
